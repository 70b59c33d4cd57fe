/*
 * Repeats an action on the handler's thread: runnable runs the action, then re-posts itself after
 * interval while running is set, so clearing running ends the chain after the current run.
 */
package com.prilezo.spanish.audio;

import android.os.Handler;

/**
 * Runs an action every interval on the main thread while running. The caller starts it by posting
 * runnable to handler and setting running, and stops it by removing runnable and clearing running.
 */
final class Blinker {

    final Handler handler = new Handler();
    /**
     * Milliseconds between two runs of the action.
     */
    final long interval = 500;
    volatile boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so the action itself may clear running to stop.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
