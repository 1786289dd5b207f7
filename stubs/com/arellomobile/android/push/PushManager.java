/*
 * Stand-in for the Pushwoosh push service (its artifacts of this API are not served): no server
 * and no messages of its own. Messages and registration events arrive as broadcasts with the
 * actions below, prefixed by the app's package name.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

public class PushManager {
    public static final String MESSAGE_ACTION = ".action.PUSH_MESSAGE_RECEIVE";
    public static final String REGISTER_ACTION = ".action.PUSH_REGISTER";

    private static PushManager instance;

    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void onStartup(Context context) throws Exception {
        Log.d("PushManager", "push stand-in started");
    }

    public void registerForPushNotifications() {
        Log.d("PushManager", "push stand-in: no server to register with");
    }
}
