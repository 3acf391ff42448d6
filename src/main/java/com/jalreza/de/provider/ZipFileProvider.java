/*
 * Serves files to other components through an APEZProvider under one fixed authority string, and
 * builds content URIs that point at it.
 */
package com.jalreza.de.provider;

import android.net.Uri;
import android.util.Log;

import com.android.vending.expansion.zipfile.APEZProvider;

import java.io.File;

public class ZipFileProvider extends APEZProvider {
    @Override
    public String getAuthority() {
        return "com.jalreza.de.provider";
    }

    public static Uri buildContentUri(String path) {
        StringBuilder builder = new StringBuilder("content://");
        builder.append("com.jalreza.de.provider");
        builder.append(File.separator);
        builder.append(path);
        Log.d("ZipFileProvider", "uri: " + builder.toString());
        return Uri.parse(builder.toString());
    }
}
