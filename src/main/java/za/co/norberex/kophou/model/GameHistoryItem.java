package za.co.norberex.kophou.model;

import za.co.norberex.kophou.game.GameSession;

/**
 * One card played in a game, and how it ended.
 */
public class GameHistoryItem {
    public String cardText;
    public GameSession.GameState gameState;

    public GameHistoryItem(String cardText, GameSession.GameState gameState) {
        this.cardText = cardText;
        this.gameState = gameState;
    }
}
