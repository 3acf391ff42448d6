/*
 * Fixed values that other code reads to pick the store, edition and expansion file;
 * BillingLauncher, for one, picks its purchase screen from MARKET.
 */
package com.jalreza.de.units;

/**
 * Constants of this build: store, flavour, edition and the expansion file it ships with.
 */
public final class BuildFlavor {
	/** The store the app is sold in: "google" or "amazon". */
	public static final String MARKET = "google";
	/** 1 is the store app sold in-app; 4 is sold through the online course. */
	public static final int flavor = 1;
	public static final int editionYear = 2021;
	/** The main expansion file: its version (the app's version code) and its size in bytes. */
	public static final int expansionVersion = 349;
	public static final long expansionFileSize = 3618L;
	/** Salt of the licence check's obfuscator. */
	public static final byte[] salt = {46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89};

	/**
	 * The constructor is private, so the class only holds constants and is never instantiated.
	 */
	private BuildFlavor() {
	}
}
