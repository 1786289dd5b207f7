/*
 * Wraps ImageButton so its owner hears about touch down, up and cancel while normal button
 * handling still runs.
 */
package za.co.norberex.kophou.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An image button that reports touch down, up and cancel to its listener.
 */
public class HighlightImageButton extends ImageButton {
    private HighlightButtonEventListener listener;

    public HighlightImageButton(Context context) {
        super(context);
    }

    public HighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHighlightButtonEventListener(HighlightButtonEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            // getActionMasked drops the pointer index bits; moves and extra pointers are not
            // reported.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onEventTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onEventTouchUp();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    listener.onEventTouchCancel();
                    break;
            }
        }
        // The listener is told first, and the event then still goes to ImageButton, so clicks
        // behave as usual.
        return super.onTouchEvent(event);
    }
}
