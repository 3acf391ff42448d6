/*
 * Decodes images from input streams into bitmaps. Each public decode entry point fills in defaults
 * and ends in decodeWithFallback, which marks the stream, builds BitmapFactory options through
 * buildOptions and retries in RGB_565 at coarser sampling when memory runs out. buildOptions can
 * ask estimateSampleSize for a bounds-only pass that compares the image size with free heap
 * memory. The static defaults are shared by all callers, so changing them affects every later
 * decode.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps from streams, falling back to RGB_565 and larger
 * sample sizes when memory runs out.
 */
public class BitmapLoader {
	// scale mode 1 keeps the screen density, 2 applies the sample size
	public static int defaultScaleMode = 1, defaultSampleSize = 2;
	/**
	 * Passed as optimizeScale by decodeWithSampleSize, so decode and decodeWithSampleSize run the
	 * memory estimate only when this is true.
	 */
	public static boolean defaultScale = false;

	public static int bytesPerKb = 1024, bytesPerMb = bytesPerKb * bytesPerKb;

	public static int maxMemoryKb() {
		Runtime runtime = Runtime.getRuntime();
		return (int) runtime.maxMemory() / bytesPerKb;
	}

	public static int usedMemoryKb() {
		Runtime runtime = Runtime.getRuntime();
		return (int) (runtime.totalMemory() - runtime.freeMemory()) / bytesPerKb;
	}

	/**
	 * Sample size -1 selects defaultScaleMode, so with the defaults the bitmap keeps the screen
	 * density without subsampling.
	 */
	public static Bitmap decode(Context context, InputStream is) {
		return decodeWithSampleSize(context, is, -1);
	}

	public static Bitmap decodeWithSampleSize(Context context, InputStream is, int sampleSize) {
		return decodeScaled(context, is, sampleSize, defaultScale);
	}

	public static Bitmap decodeScaled(Context context, InputStream is, int sampleSize, boolean optimizeScale) {
		return decodeWithConfig(context, is, sampleSize, optimizeScale, defaultConfig);
	}

	public static Bitmap decodeWithConfig(Context context, InputStream is, int sampleSize, boolean optimizeScale, Bitmap.Config bitmapConfig) {
		return decodeWithFallback(context, is, sampleSize, optimizeScale, bitmapConfig, -1);
	}

	public static Bitmap decodeWithFallback(Context context, InputStream is, int sampleSize, boolean optimizeScale, Bitmap.Config bitmapConfig, int fallbackSampleSize) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		OutOfMemoryError ofme = null;
		Bitmap bitmap = null;
		// Decodes with the requested config, then retries in RGB_565 with larger sampling after
		// each OutOfMemoryError. If RGB_565 was requested, the retries use sample 2 and then 4.
		// Otherwise they use the caller's fallback, then 2, then 4. Each retry reads the stream
		// again from its start.
		if (is != null) {
			// Marking with Integer.MAX_VALUE lets reset return to the start however many bytes a
			// failed decode or the bounds pass consumed; streams without mark support are wrapped
			// first.
			if (!is.markSupported())
				is = new BufferedInputStream(is);
			is.mark(Integer.MAX_VALUE);
		}
		try {
			bitmap = BitmapFactory.decodeStream(is, null, buildOptions(dm, context, 0, is, sampleSize, optimizeScale, bitmapConfig, fallbackSampleSize));
		} catch (OutOfMemoryError ofme2) {
			ofme = ofme2;
			Log.e("TAG", "outOfMemory!");
			try {
				if (bitmapConfig == Bitmap.Config.RGB_565) {
					bitmap = BitmapFactory.decodeStream(rewind(is), null, buildOptions(dm, context, 0, is, sampleSize, optimizeScale, Bitmap.Config.RGB_565, 2));
				} else
					bitmap = BitmapFactory.decodeStream(rewind(is), null, buildOptions(dm, context, 0, is, sampleSize, optimizeScale, Bitmap.Config.RGB_565, fallbackSampleSize));
			} catch (OutOfMemoryError ofme3) {
				ofme = ofme3;
				try {
					if (bitmapConfig == Bitmap.Config.RGB_565) {
						bitmap = BitmapFactory.decodeStream(rewind(is), null, buildOptions(dm, context, 0, is, sampleSize, optimizeScale, Bitmap.Config.RGB_565, 4));
					} else
						bitmap = BitmapFactory.decodeStream(rewind(is), null, buildOptions(dm, context, 0, is, sampleSize, optimizeScale, Bitmap.Config.RGB_565, 2));
				} catch (OutOfMemoryError ofme4) {
					ofme = ofme4;
					if (bitmapConfig != Bitmap.Config.RGB_565)
					try {
						bitmap = BitmapFactory.decodeStream(rewind(is), null, buildOptions(dm, context, 0, is, sampleSize, optimizeScale, Bitmap.Config.RGB_565, 4));
					} catch (OutOfMemoryError ofme5) {
						ofme = ofme5;
					}
				}
			}
		}
		// BitmapFactory also returns null for data it cannot decode, and that case also ends here
		// as an OutOfMemoryError.
		if (bitmap == null)
			if (ofme != null)
				throw ofme;
			else
				throw new OutOfMemoryError();
		else
			return bitmap;
	}

	/**
	 * RGB_565 stores 2 bytes per pixel; estimateSampleSize sizes the image with this field, not
	 * with the config requested for the decode.
	 */
	public static Bitmap.Config defaultConfig = Bitmap.Config.RGB_565;

	private static BitmapFactory.Options buildOptions(DisplayMetrics dm, Context context, int resId, InputStream is, int sampleSize, boolean optimizeScale, Bitmap.Config bitmapConfig, int fallbackSampleSize) {
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		bitmapOpts.inPreferredConfig = bitmapConfig;
		if (sampleSize == -1)
			sampleSize = defaultScaleMode;
		// Any fallback other than -1 counts as an explicit request, which also keeps the memory
		// estimate from overriding it.
		boolean custom = fallbackSampleSize != -1;
		if (fallbackSampleSize == -1)
			fallbackSampleSize = defaultSampleSize;
		// Mode 1 is checked before the other branch even when a fallback size is given; it turns
		// off density scaling and sets screen and target density to the display's densityDpi.
		if (sampleSize == 1) {
			bitmapOpts.inScaled = false;
			bitmapOpts.inScreenDensity = dm.densityDpi;
			bitmapOpts.inTargetDensity = bitmapOpts.inScreenDensity;
		} else if (sampleSize == 2 || custom) {
			// Density and target density are set equal, so only subsampling shrinks the bitmap;
			// for example fallback 4 gives a quarter of the width and height.
			bitmapOpts.inSampleSize = fallbackSampleSize;
			bitmapOpts.inDensity = fallbackSampleSize;
			bitmapOpts.inTargetDensity = fallbackSampleSize;
			bitmapOpts.inScaled = true;
		}
		if (optimizeScale) {
			int optimizeSize = is != null ? estimateSampleSize(context, 0, is) :
					estimateSampleSize(context, resId, null);
			if (optimizeSize > 1 && !custom) {
				Log.e("TAG", "optimizeScale: " + optimizeSize);
				bitmapOpts.inSampleSize = optimizeSize;
				bitmapOpts.inDensity = optimizeSize;
				bitmapOpts.inTargetDensity = optimizeSize;
				bitmapOpts.inScaled = true;
			}
		}
		return bitmapOpts;
	}

	private static int estimateSampleSize(Context context, int resId, InputStream is) {
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		bitmapOpts.inJustDecodeBounds = true;
		if (is != null) {
			BitmapFactory.decodeStream(is, null, bitmapOpts);
			// The reset relies on the mark set in decodeWithFallback, so the real decode starts
			// again at the first byte.
			rewind(is);
		} else
			BitmapFactory.decodeResource(context.getResources(), resId, bitmapOpts);
		int width = bitmapOpts.outWidth, height = bitmapOpts.outHeight;
		int bpp = defaultConfig == Bitmap.Config.RGB_565 ? 2 : 4;
		int nbrOfBytes = width * height * bpp;
		// Example: a 1000 x 1000 image at 2 bytes per pixel is 2,000,000 bytes; times 4 and
		// divided by 1024 gives 7812 KB, so the result is 2 when less than 7812 KB of heap is
		// free, otherwise 0, which buildOptions ignores.
		int max = maxMemoryKb(), used = usedMemoryKb(), free = max - used, MULTIPLIER = 4;
		if (nbrOfBytes * MULTIPLIER / bytesPerKb > free)
			return 2;
		else
			return 0;
	}

	/** Moves a stream marked in decodeWithFallback back to its start. */
	private static InputStream rewind(InputStream is) {
		try {
			// A failed reset is only logged, and the stream is returned at whatever position it
			// had.
			if (is != null)
				is.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Changes the config for every later decode that does not pass its own, and for the byte
	 * estimate, across all callers.
	 */
	public static void setDefaultConfig(Bitmap.Config config) {
		BitmapLoader.defaultConfig = config;
	}
}
