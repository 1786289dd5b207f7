/*
 * Stand-in for the Simple Facebook sign-in and sharing library (not served): nothing goes over
 * the network. login signs in at once; publish reports thinking, then completes with a new id.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Video;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

public class SimpleFacebook {
    private static SimpleFacebookConfiguration configuration;
    private static SimpleFacebook instance;
    private static int lastPostId;

    public static void setConfiguration(SimpleFacebookConfiguration simpleFacebookConfiguration) {
        configuration = simpleFacebookConfiguration;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        return instance;
    }

    public void login(OnLoginListener listener) {
        listener.onLogin();
    }

    public void publish(Feed feed, boolean withDialog, OnPublishListener listener) {
        complete(listener);
    }

    public void publish(Video video, OnPublishListener listener) {
        complete(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    private void complete(OnPublishListener listener) {
        listener.onThinking();
        listener.onComplete(configuration.appId + "_" + (++lastPostId));
    }
}
