/*
 * Reads the "_data" column of the first row that the content resolver returns for a Uri, with an
 * optional selection, and returns that value as a string.
 */
package io.fennovo.inventory.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FileUtils {
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            // A null cursor or an empty result gives null; the finally block closes the cursor on
            // every path, including when getColumnIndexOrThrow throws because the column is
            // absent.
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
