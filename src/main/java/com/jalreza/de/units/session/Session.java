/*
 * Base for saved screen states; SessionManager writes getType's name first and uses it to pick the
 * subclass when reading.
 */
package com.jalreza.de.units.session;

import android.os.Parcel;

/**
 * A screen's state that is kept when the app is left, so that the screen opens again where it was.
 */
public abstract class Session {

	public abstract SessionType getType();

	/** Writes the state; the subclass's constructor from a Parcel reads it back in this order. */
	abstract void writeTo(Parcel out);
}
