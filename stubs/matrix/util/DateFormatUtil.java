/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import matrix.db.Context;

public class DateFormatUtil {
    /** The platform's one date format, also the literal format of where expressions. */
    public static final String FORMAT = "yyyy/MM/dd@HH:mm:ss:z";

    public static SimpleDateFormat initDateFormat(Context context) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
