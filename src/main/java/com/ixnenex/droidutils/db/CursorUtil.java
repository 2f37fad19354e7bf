/*
 * Reads cursor columns by name, so callers need no column indexes.
 */
package com.ixnenex.droidutils.db;

import android.database.Cursor;

/**
 * Reads columns by name; a column the cursor lacks reads as null (or 0).
 */
public class CursorUtil {

    public static String GetString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // getColumnIndex gives -1 for an unknown name, which becomes null here instead of an
        // exception.
        return index < 0 ? null : cursor.getString(index);
    }

    public static int GetInt(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // An unknown column reads as 0, the same as a stored 0.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    /**
     * Accepts null and drops any close failure, so it can sit in a finally block.
     */
    public static void CloseQuitely(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
