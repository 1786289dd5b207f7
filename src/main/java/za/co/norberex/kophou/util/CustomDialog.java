/*
 * Static factories for the app's dialogs; each returns a dialog that the caller must show.
 */
package za.co.norberex.kophou.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import za.co.norberex.kophou.R;

public class CustomDialog {

    /**
     * A spinner with the message; the caller shows and hides it.
     */
    public static Dialog waitingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Back cannot dismiss it, so only the caller's dismiss closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The title comes from a string resource, and the message is passed in as text.
     */
    public static Dialog infoDialog(Context context, String message) {
        return messageDialog(context, R.string.dialog_info_title, message);
    }

    public static Dialog errorDialog(Context context, String message) {
        return messageDialog(context, R.string.dialog_error_title, message);
    }

    /**
     * Item 0 keeps the video on the device, item 1 shares it to Facebook; cancel passes
     * DialogInterface.BUTTON_NEGATIVE.
     */
    public static Dialog shareVideoDialog(Context context, DialogInterface.OnClickListener listener) {
        // One listener receives both the item taps, with the item's position, and the cancel
        // button.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.share_video_title)
                .setItems(R.array.share_video_options, listener)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .create();
    }

    private static Dialog messageDialog(Context context, int titleId, String message) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
