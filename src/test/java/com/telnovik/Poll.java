package com.telnovik;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import android.os.Looper;

/**
 * Waits for what the app does on its own threads: runs the main looper's due work, checks the
 * condition, and sleeps between checks, a bounded number of times; then fails.
 */
public final class Poll {

	private Poll() {
	}

	public static void until(BooleanSupplier done, int polls, long sleepMillis) throws InterruptedException {
		for (int i = 0; i < polls; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(sleepMillis);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	public static void until(Callable<Boolean> done, int polls, long sleepMillis) throws Exception {
		BooleanSupplier check = () -> {
			try {
				return done.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
		until(check, polls, sleepMillis);
	}
}
