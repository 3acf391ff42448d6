package com.jalreza.de.units;

import android.os.CountDownTimer;

public abstract class RepeatingCountdown {

	/** Logger tag for this class */
	private static final String TAG = "f1";

	private CountDownTimer timer;
	private long millisInFuture;
	private long countDownInterval;

	/**
	 * @param millisInFuture The number of millis in the future from the call to
	 *                       #startTimer() until the countdown is done and onFinish2() is called.
	 */
	public RepeatingCountdown(long millisInFuture) {
		// The default tick interval is 100 ms.
		this(millisInFuture, 100);
	}

	/**
	 * @param millisInFuture    The number of millis in the future from the call
	 *                          to #startTimer() until the countdown is done and onFinish2() is
	 *                          called.
	 * @param countDownInterval The interval along the way to receive onTick2(long)
	 *                          callbacks.
	 */
	public RepeatingCountdown(long millisInFuture, long countDownInterval) {
		// Zero is accepted; only negative delays are rejected.
		if (millisInFuture < 0) {
			throw new IllegalArgumentException(
					"Delay time must not be negative.");
		}
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	/**
	 * Cancels the running timer, if any
	 */
	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Creates a new timer and starts it
	 */
	public void startTimer() {
		// Create timer
		timer = new CountDownTimer(millisInFuture, countDownInterval) {
			@Override
			public void onFinish() {
				// Execute finish code
				DebugLog.logWarning(TAG, "Finished, executing code!");
				// onFinish2 is called from the platform timer's onFinish; onTick2 receives the
				// remaining milliseconds on each tick.
				onFinish2();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				onTick2(millisUntilFinished);
			}
		};
		timer.start();
	}

	/**
	 * Callback fired on regular interval.
	 *
	 * @param millisUntilFinished
	 *            The amount of time until finished.
	 */
	protected abstract void onTick2(long millisUntilFinished);

	/**
	 * Callback fired when countdown is finished. This needs to be implemented
	 * in the extending class.
	 */
	protected abstract void onFinish2();

}
