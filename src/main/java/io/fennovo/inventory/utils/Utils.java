/*
 * Holds shared helpers. getDateFormat returns a new SimpleDateFormat on each call, so callers
 * never share one instance across threads.
 */
package io.fennovo.inventory.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {
    /**
     * Timestamp format of exported entries, e.g. 2024-05-01 13:45:10.
     */
    public static DateFormat getDateFormat() {
        // Locale.US keeps the digits and layout the same whatever the device's language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
}
