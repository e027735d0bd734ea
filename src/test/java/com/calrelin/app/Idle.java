/*
 * Polling wait shared by the tests, for work that runs on real threads, which a paused executor
 * cannot hold back.
 */
package com.calrelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until background work (downloads, AQuery, AsyncTasks) has come back. */
final class Idle {
    private Idle() {
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked before each round, so a condition that never holds fails with
        // "timed out" after about 10 s; one sleep and idle always run before the first check.
        long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean());
    }
}
