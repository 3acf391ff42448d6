package com.jalreza.de.units;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the expansion file with the media from the store when it is missing.
 */
public class SampleDownloaderService extends DownloaderService {
}
