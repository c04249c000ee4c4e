package cern.fesa.utils.time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time utilities.
 */
public class TimeUtils {

    /**
     * Returns the current time formatted with the given SimpleDateFormat pattern.
     */
    public static String getTime(String pattern) {
        // Default locale and time zone; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
