package za.co.norberex.kophou.ui;

/**
 * Touch events of a HighlightImageButton, so its owner can swap the highlighted image.
 */
public interface HighlightButtonEventListener {
    public void onEvenTouchDown();
    public void onEvenTouchUp();
    public void onEvenTouchCancel();
}
