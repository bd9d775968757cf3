/*
 * Keeps one counter for the whole process; getAndIncrement gives each call a distinct code, even
 * across threads, until the int wraps around.
 */
package com.mivorio.dev706374.app743157;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on every call, since PendingIntents that differ
 * only in their extras would otherwise be the same one.
 */
public class RequestCodeGenerator {
	// Seeded from the clock so a new process does not repeat the codes of the last one.
	private static final AtomicInteger nextCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int next() {
		return nextCode.getAndIncrement();
	}
}
