package android.support.v4.media;

import android.database.Cursor;

import androidx.room.TypeConverter;
import androidx.room.util.CursorUtil;

import java.util.Date;

/**
 * Column and type helpers of the hand-written DAO code; the Date converters are also the
 * database's Room type converters.
 */
public class MediaDescriptionCompatApi21$Builder {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static int getColumnIndexOrThrow(Cursor cursor, String name) {
        return CursorUtil.getColumnIndexOrThrow(cursor, name);
    }
}
