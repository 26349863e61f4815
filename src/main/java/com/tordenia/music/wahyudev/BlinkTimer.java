package com.tordenia.music.wahyudev;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every interval while running; callers post task to start and remove it to stop. */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
