package app.client;

public class BooleanConverter {

    /**
     * Accepts "true" and "false" in any case, around whitespace; anything else, null included,
     * throws.
     */
    public static boolean parse(String s) throws Exception {
        String v = s.trim();
        if (v.equalsIgnoreCase("true")) {
            return true;
        } else if (v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new Exception("Not a boolean: " + s);
    }

    /**
     * Null or blank text gives the default.
     */
    public static boolean parseOrDefault(String s, boolean defaultValue) throws Exception {
        if (s == null || s.trim().length() == 0) {
            return defaultValue;
        }
        return parse(s);
    }
}
