/*
 * An in-memory ContentProvider standing in for MediaStore in tests. insert gives each row an
 * increasing _id and returns a URI under the external images URI. query and delete pick rows by a
 * trailing numeric id, or take every row when the last path segment is not a number. Selection,
 * its arguments and sort order are ignored, and update changes nothing.
 */
package com.lansator.litesub.sidelauncher.cropimage;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Test stand-in for the device's MediaStore ("media"): rows in memory. */
public class FakeMediaProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    /**
     * Ids start at 1 and only grow, so an id is never reused after a delete.
     */
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/png"; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // Copies the values so the caller's ContentValues is not changed by adding _id.
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Images.Media._ID, nextId++);
        rows.add(row);
        // The returned URI is always under the external images URI, whatever URI was passed in.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getAsLong("_id"));
    }

    private List<ContentValues> match(Uri uri) {
        List<ContentValues> found = new ArrayList<>();
        String last = uri.getLastPathSegment();
        for (ContentValues row : rows) {
            // For example, ".../images/media/2" matches only _id 2, while ".../images/media" ends
            // in "media" and matches every row.
            if (!last.matches("\\d+") || row.getAsLong("_id") == Long.parseLong(last)) found.add(row);
        }
        return found;
    }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues row : match(uri)) {
            Object[] values = new Object[projection.length];
            // A projected column the row lacks comes back as null.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override public int delete(Uri uri, String sel, String[] args) {
        List<ContentValues> found = match(uri);
        rows.removeAll(found);
        // Returns how many rows matched, as a provider's delete count.
        return found.size();
    }

    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
