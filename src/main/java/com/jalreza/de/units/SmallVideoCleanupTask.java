/*
 * Runs once in the background and empties the folder video/WVGA below the given base folder.
 */
package com.jalreza.de.units;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the downloaded low-quality (WVGA) videos: those play from the expansion file, so the
 * copies only take space.
 */
public class SmallVideoCleanupTask extends AsyncTask<Void, Void, Void> {
	private final File baseDir;

	public SmallVideoCleanupTask(File baseDir) {
		this.baseDir = baseDir;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// listFiles gives null when the folder is missing, and then nothing happens; a failed
		// delete is ignored.
		File[] videos = new File(baseDir, "video/WVGA").listFiles();
		if (videos != null) {
			for (File video : videos) {
				video.delete();
			}
		}
		return null;
	}
}
