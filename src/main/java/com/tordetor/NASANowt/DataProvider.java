/*
 * Serves files from the app's private files directory to other apps as read-only PNG content,
 * naming each file by the last segment of its URI. The query, insert, delete and update calls
 * return null or zero and change nothing.
 */
package com.tordetor.NASANowt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets other apps read the images that this app writes to its files directory, such as the
 * screenshot GIBSView shares as CONTENT_URI + "NASANowt.png".
 */
public class DataProvider extends ContentProvider {
    /**
     * Ends in a slash, so appending a file name, as in CONTENT_URI + "NASANowt.png", gives a URI
     * whose last segment is that name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.tordetor.NASANowt.provider/");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as PNG, whatever file it names.
        return "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
