/*
 * Wraps a CountDownLatch with a count of one, so the first signal releases every waiter and later
 * signals change nothing.
 */
package com.jalreza.de.units;

import java.util.concurrent.CountDownLatch;

/**
 * A one-time signal that one thread waits for and another gives.
 */
public class SignalLatch {
	private final CountDownLatch latch = new CountDownLatch(1);

	public void signal() {
		latch.countDown();
	}

	/**
	 * Waits until the signal is given, also through interrupts.
	 */
	public void awaitSignal() {
		boolean interrupted = false;
		while (latch.getCount() > 0) {
			try {
				latch.await();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		// The interrupt is set again after waiting, so callers still see it.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
