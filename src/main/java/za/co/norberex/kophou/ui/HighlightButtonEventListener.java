package za.co.norberex.kophou.ui;

/**
 * Touch events of a HighlightImageButton, so its owner can swap the highlighted image.
 */
public interface HighlightButtonEventListener {
    public void onEventTouchDown();
    public void onEventTouchUp();
    public void onEventTouchCancel();
}
