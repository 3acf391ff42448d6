/*
 * Callback with a single no-argument method, called when some work finishes.
 */
package com.jalreza.de.units;

public interface CompletionCallback {

	public void onComplete();

}
