package arc.dtype;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats typed values as the text of XML elements.
 */
public class DataTypeFactory {

    public static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";

    /**
     * Null gives null. A date gives day, month name, year and time, e.g. "05-Mar-2024 14:02:09";
     * anything else its toString().
     */
    public static String format(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        return value.toString();
    }
}
