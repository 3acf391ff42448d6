// Stand-in for the APK expansion zip library's APEZProvider. It serves the entries of the app's main
// and patch expansion files (main and patch, <version code> of the app, in the store's OBB folder as
// Helpers names it) by content URI: content://<authority>/<entry>.
// Entries must be stored uncompressed, so that a player can seek in them.
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class APEZProvider extends ContentProvider {

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String entryName = uri.getEncodedPath().substring(1);
        for (boolean main : new boolean[] {true, false}) {
            File expansionFile = expansionFile(main);
            if (!expansionFile.exists()) {
                continue;
            }
            try {
                ZipResourceFile.ZipEntryRO entry = new ZipResourceFile(expansionFile.getPath()).entry(entryName);
                if (entry != null && entry.mMethod == 0) {
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(expansionFile,
                            ParcelFileDescriptor.MODE_READ_ONLY), entry.mOffset, entry.mUncompressedLength);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        throw new FileNotFoundException("No stored entry " + entryName + " for " + getAuthority());
    }

    /** Where the store puts the expansion file, as the downloader library names it. */
    private File expansionFile(boolean main) {
        try {
            // Always the app's own version code in this stub; the library can take other main and
            // patch versions from the provider's meta-data.
            int versionCode = (int) getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).getLongVersionCode();
            return new File(Helpers.generateSaveFileName(getContext(),
                    Helpers.getExpansionAPKFileName(getContext(), main, versionCode)));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No cursor in this stub, unlike the library's provider, which lists each entry with its
        // file name, sizes and CRC.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
