/*
 * Stand-in for the Simple Facebook library: the outcome of a post.
 */
package com.sromku.simple.fb.listeners;

public interface OnPublishListener {
    void onComplete(String response);
    void onException(Throwable throwable);
    void onFail(String reason);
    void onThinking();
}
