/*
 * Advances ChatbotActivity's progress bar one step each time the handler runs it, through
 * updatePlayMaxProgress.
 */
package com.talvilor.activity;

public class PlayMaxProgressRunnable implements Runnable {
    private final ChatbotActivity activity;

    public PlayMaxProgressRunnable(ChatbotActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity != null) activity.updatePlayMaxProgress();
    }
}
