/*
 * Equality test that treats two nulls as equal and null against non-null as unequal, and otherwise
 * uses o1.equals.
 */
package app.client;

public class ObjectUtils {
public static boolean nullSafeEquals(Object o1, Object o2) {
    if (o1 == null) {
        if (o2 == null) {
            return true;
        } else {
            return false;
        }
    } else if (o2 == null) {
        return false;
    }
    return o1.equals(o2);
}
}
