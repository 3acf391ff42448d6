/*
 * Alternates an ImageView between two drawables. The background thread only sleeps and publishes,
 * and each swap happens in onProgressUpdate on the UI thread. Whether the task ends normally or is
 * cancelled, the view is left showing background.
 */
package com.jalreza.de.units;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Makes a button blink between two images to draw the eye to it, until cancelled; then the first
 * image stays.
 */
public class BlinkImageTask extends AsyncTask<Void, Boolean, Void> {
	/**
	 * Six steps of 400 ms give about 2.4 seconds of blinking.
	 */
	private static final int BLINKS = 6;
	private static final long INTERVAL_MS = 400;

	private final ImageView view;
	private final Drawable background;
	private final Drawable foreground;

	public BlinkImageTask(ImageView view, Drawable background, Drawable foreground) {
		this.view = view;
		this.background = background;
		this.foreground = foreground;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		for (int i = 0; i < BLINKS && !isCancelled(); i++) {
			// Even steps show foreground and odd ones show background, so steps 0, 2 and 4
			// highlight.
			publishProgress(i % 2 == 0);
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				// cancel(true) interrupts the sleep, which ends the loop at once.
				break;
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Boolean... highlighted) {
		view.setImageDrawable(highlighted[0] ? foreground : background);
	}

	@Override
	protected void onPostExecute(Void result) {
		view.setImageDrawable(background);
	}

	@Override
	protected void onCancelled() {
		view.setImageDrawable(background);
	}
}
