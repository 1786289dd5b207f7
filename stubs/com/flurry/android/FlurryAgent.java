/*
 * Stand-in for Flurry analytics (not served): sessions are only logged.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        Log.d("FlurryAgent", "session start");
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "session end");
    }
}
