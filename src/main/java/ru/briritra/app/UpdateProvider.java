/*
 * Serves the verified update APK that AppUpdater leaves in the cache folder to the system installer
 * as content://ru.briritra.app.updates/briritra-update.apk, read-only, through the read grant that
 * AppUpdater.install adds. No other path is served.
 */
package ru.briritra.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The only path this provider serves. openFile drops the leading slash to name the file, so the
 * APK is read from getCacheDir()/briritra-update.apk.
 */
public final class UpdateProvider extends ContentProvider {
    private static final String PATH = "/briritra-update.apk";

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; returning true reports the provider as loaded, and openFile
        // looks up the context's cache folder on each call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Any other path gets a null type, so the package-archive MIME type is reported only for
        // the one APK.
        return PATH.equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact path opened in mode "r" reaches the file. "w", "rw" or a path such as
        // /other.apk throw FileNotFoundException before any file is touched, so no write
        // descriptor is ever handed out.
        if (!PATH.equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), PATH.substring(1)),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows are exposed: query returns null, and insert, update and delete below report that
        // nothing changed.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
