/*
 * Builds a mutable ArrayList from varargs, keeping order and null elements; a null array gives
 * null, not an empty list.
 */
package app.client;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static List asList(Object... value) {
        if (value == null) {
            return null;
        }
        List result = new ArrayList(value.length);
        for (Object val : value) {
            result.add(val);
        }
        return result;
    }

}
