package za.co.norberex.kophou.model;

/**
 * The text shown on screen from a moment of the recording on, in milliseconds since it started.
 */
public class GameHistorySync {
    public long timestamp;
    public String historyText;
    public int textGravity;

    public GameHistorySync(long timestamp, String historyText, int textGravity) {
        this.timestamp = timestamp;
        this.historyText = historyText;
        this.textGravity = textGravity;
    }
}
