/*
 * A state machine driven by the accelerometer. start registers the listener in the idle state, and
 * an upright reading starts the countdown; posted runnables then start the game and tick the timer
 * once a second. During play a tilt records the card in gameHistory and moves to the correct or
 * pass state, and only a return to upright deals the next card. Every step reports to the
 * delegate, which must be set before start because it is called without a check. start resets the
 * state but clears neither gameHistory nor the deck's dealt cards.
 */
package za.co.norberex.kophou.game;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import za.co.norberex.kophou.model.Deck;
import za.co.norberex.kophou.model.GameHistoryItem;

/**
 * One game of a deck: the phone held to the forehead starts a countdown, then cards are dealt
 * against a 60 second timer. Tilting the screen down marks a card correct, up marks it passed,
 * and back upright draws the next card. Time runs on the main looper.
 */
public class GameSession implements SensorEventListener {

    public enum GameState {
        GAME_STATE_IDLE,
        GAME_STATE_COUNTDOWN,
        GAME_STATE_PLAYING,
        GAME_STATE_CORRECT,
        GAME_STATE_PASS,
        GAME_STATE_ENDED
    }

    static final int COUNTDOWN_SECONDS = 3;
    static final int GAME_SECONDS = 60;
    static final int PANIC_SECONDS = 10;
    /**
     * Gravity along the screen's normal (m/s^2): beyond TILT the screen faces the floor or the
     * ceiling; within UPRIGHT, with gravity along the long side, the phone stands upright.
     */
    static final float TILT = 6.5f;
    static final float UPRIGHT = 3.5f;

    public IGameSessionDelegate delegate;
    /**
     * Nothing in this class sets it; while a caller holds it true, every sensor event is ignored.
     */
    public boolean isTransitioning;
    public GameState state = GameState.GAME_STATE_IDLE;
    public ArrayList<GameHistoryItem> gameHistory = new ArrayList<GameHistoryItem>();

    private final Deck deck;
    private final SensorManager sensorManager;
    /**
     * All countdown and timer runnables run here, and stop removes every one still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentCard = "";
    private int timeRemaining;
    /**
     * Cleared by stop, so events that still arrive after stop are dropped.
     */
    private boolean running;

    public GameSession(Context context, Deck deck) {
        this.deck = deck;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        running = true;
        state = GameState.GAME_STATE_IDLE;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        running = false;
        sensorManager.unregisterListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    public String getCurrentCard() {
        return currentCard;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!running || isTransitioning) {
            return;
        }
        // With the usual Android axes this is positive when the screen faces up; lying face down
        // gives about -9.8, which is below -6.5 and counts as correct.
        float normal = event.values[2];
        // For example, values[1] = 9.5 and values[2] = 1.0 count as upright, since 1.0 < 3.5 and
        // 9.5 > 6.5.
        boolean upright = Math.abs(normal) < UPRIGHT && event.values[1] > TILT;

        if (state == GameState.GAME_STATE_IDLE && upright) {
            startCountDown();
        } else if (state == GameState.GAME_STATE_PLAYING && normal < -TILT) {
            markCard(GameState.GAME_STATE_CORRECT);
            delegate.gameSessionPlayerDidMotionCorrect();
        } else if (state == GameState.GAME_STATE_PLAYING && normal > TILT) {
            markCard(GameState.GAME_STATE_PASS);
            delegate.gameSessionPlayerDidMotionPass();
        } else if ((state == GameState.GAME_STATE_CORRECT || state == GameState.GAME_STATE_PASS) && upright) {
            drawCard();
            delegate.gameSessionPlayerDidMotionPlaying();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void startCountDown() {
        state = GameState.GAME_STATE_COUNTDOWN;
        delegate.gameSessionCountDownDidStart();
        // Counts 3, 2 and 1 are posted for 1, 2 and 3 seconds; for example i = 3 gives (3 - 3 + 1)
        // * 1000 = 1000 ms. The game starts at 4 seconds.
        for (int i = COUNTDOWN_SECONDS; i > 0; i--) {
            final int count = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    delegate.gameSessionCountDownTimerTicked(count);
                }
            }, (COUNTDOWN_SECONDS - i + 1) * 1000L);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startGame();
            }
        }, (COUNTDOWN_SECONDS + 1) * 1000L);
    }

    private void startGame() {
        timeRemaining = GAME_SECONDS;
        drawCard();
        delegate.gameSessionGameDidStart();
        handler.postDelayed(timerTick, 1000);
    }

    /**
     * Reposts itself while time is left. From 60 it reaches 10 after 50 ticks, raising the panic
     * call once, and reaches 0 after 60 ticks, which ends the game without another post.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            timeRemaining--;
            delegate.gameSessionGameTimerTicked(timeRemaining);
            if (timeRemaining == PANIC_SECONDS) {
                delegate.gameSessionGameTimerHitPanicThreshold();
            }
            if (timeRemaining > 0) {
                handler.postDelayed(this, 1000);
            } else {
                endGame();
            }
        }
    };

    private void endGame() {
        // A card still showing when time runs out is recorded as unanswered; a card that was
        // tilted was already recorded by markCard.
        if (state == GameState.GAME_STATE_PLAYING) {
            gameHistory.add(new GameHistoryItem(currentCard, GameState.GAME_STATE_PLAYING));
        }
        state = GameState.GAME_STATE_ENDED;
        // Only the listener is removed; running stays true, and no timer runnable is pending
        // because the last tick did not repost.
        sensorManager.unregisterListener(this);
        delegate.gameSessionGameDidEnd();
    }

    private void drawCard() {
        // Dealing changes the deck's dealtCards, and that carries over into the next game played
        // on the same Deck.
        currentCard = deck.dealCard();
        state = GameState.GAME_STATE_PLAYING;
        delegate.gameSessionGameDidDrawCard(currentCard);
    }

    private void markCard(GameState result) {
        state = result;
        gameHistory.add(new GameHistoryItem(currentCard, result));
    }

    /**
     * Receives the events of a game, on the main looper.
     */
    public interface IGameSessionDelegate {
        public void gameSessionCountDownDidStart();
        public void gameSessionCountDownTimerTicked(int timeRemaining);
        public void gameSessionGameDidStart();
        public void gameSessionPlayerDidMotionPass();
        public void gameSessionPlayerDidMotionCorrect();
        public void gameSessionPlayerDidMotionPlaying();
        public void gameSessionGameTimerTicked(float timeRemaining);
        public void gameSessionGameDidEnd();
        public void gameSessionGameTimerHitPanicThreshold();
        public void gameSessionResumeTimerTicked(float timeRemaining);
        public void gameSessionGameDidPause();
        public void gameSessionGameDidResume();
        public void gameSessionGameDidDrawCard(String card);
    }
}
