package io.fennovo.inventory.data.db;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * The database's Room type converters for Date, also used by the hand-written DAO code.
 */
public class Converters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
