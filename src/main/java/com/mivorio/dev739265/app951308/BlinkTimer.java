/*
 * Repeats a callback on the main thread: task runs the wrapped Runnable and re-posts itself after
 * delay ms until it finds running false.
 */
package com.mivorio.dev739265.app951308;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every delay ms on the main thread while running is set. The owner posts task
 * once and sets running; clearing running or removing task stops it.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delay = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    // delay is read at each run, so changing it affects the next post.
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
