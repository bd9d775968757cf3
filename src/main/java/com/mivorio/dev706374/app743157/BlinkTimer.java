/*
 * Repeats a Runnable on the main looper by having it repost itself. The running flag makes a
 * second start do nothing, and stop removes whatever post is pending, so the first run comes half
 * a second after start.
 */
package com.mivorio.dev706374.app743157;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			// Reposts after the action returns, so each half-second delay counts from the end of
			// the action.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable action) {
		this.action = action;
	}

	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
