/*
 * Saves and restores the one session as the marshalled bytes of a Parcel in session.bin, with the
 * type name first and then the subclass's fields. Saving replaces the file, loading gives null on
 * any failure, and clearSession removes the file.
 */
package com.jalreza.de.units.session;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps the one current session in a file of the app, so it outlives the process.
 */
public final class SessionManager {
	private static final String FILE_NAME = "session.bin";

	private SessionManager() {
	}

	private static File file(Context context) {
		return new File(context.getFilesDir(), FILE_NAME);
	}

	/**
	 * @return the saved session, or null when there is none or it can't be read
	 */
	public static Session loadSession(Context context) {
		File file = file(context);
		if (!file.exists()) {
			return null;
		}
		Parcel in = Parcel.obtain();
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			in.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end, so it is set back to 0 before reading.
			in.setDataPosition(0);
			// An unknown name makes valueOf throw, which the catch turns into null.
			switch (SessionType.valueOf(in.readString())) {
				case QUESTION_LEARNING:
					return new LearningSession(in);
				case TEST_SIMULATION:
					return new TestSimulationState(in);
				default:
					return null;
			}
		} catch (IOException | RuntimeException e) {
			Log.w("SessionManager", "session not readable", e);
			return null;
		} finally {
			// The Parcel goes back to the pool on every path, including the early returns.
			in.recycle();
		}
	}

	public static void saveSession(Context context, Session session) {
		Parcel out = Parcel.obtain();
		try (FileOutputStream file = new FileOutputStream(file(context))) {
			out.writeString(session.getType().name());
			session.writeTo(out);
			file.write(out.marshall());
		} catch (IOException e) {
			Log.w("SessionManager", "session not saved", e);
		} finally {
			out.recycle();
		}
	}

	public static void clearSession(Context context) {
		file(context).delete();
	}
}
