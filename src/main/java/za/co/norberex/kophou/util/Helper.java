/*
 * Stateless static helpers; deviceId needs the application context to have been set already.
 */
package za.co.norberex.kophou.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import za.co.norberex.kophou.KopHouApplication;

public class Helper {

    /**
     * A stable id of this device.
     */
    public static String deviceId() {
        return Settings.Secure.getString(KopHouApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Works depth first: matches inside a nested group come before the group itself, and root
     * itself is never checked. Tags are compared with equals against the given string.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // For example, a density of 1.5 turns 10 dp into 15 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Minutes and two-digit seconds, e.g. 60 gives "1:00" and 9 gives "0:09".
     */
    public static String stringFromTimeInterval(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
