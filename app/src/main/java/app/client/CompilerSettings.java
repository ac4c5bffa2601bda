package app.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a shared cache and configuration, both reset by init.
 */

public class CompilerSettings {

    static Map cache = null;
    static CompilerConfig config = null;


    /**
     * Each call replaces the cache with an empty map and drops earlier entries. Both fields are
     * null until the first call.
     */
    public static void init(CompilerConfig config) {
        cache = new HashMap();
        CompilerSettings.config = config;
    }
}
