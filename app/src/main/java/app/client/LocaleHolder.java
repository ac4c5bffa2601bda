package app.client;

import java.util.Locale;

/**
 * Tracks thread-specific locale overrides. By default, the java.util.Locale.getDefault() is returned, but thread local
 * values may override this. Thread local values should be cleared when returning threads to a thread-pools.
 *
 */
public class LocaleHolder {

    public static Locale getLocale() {
        // Null when this thread has set nothing. The JVM default is then read on every call, so
        // later changes to it are seen.
        Locale locale = ((Locale)current.get());
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale ;
    }

    /**
     * Raw ThreadLocal: anything stored must be a Locale, or getLocale() throws ClassCastException.
     */
    public static ThreadLocal current = new ThreadLocal();

}
