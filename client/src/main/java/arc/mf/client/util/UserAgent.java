/*
 * Works out, once per page, which browser runs the client from the navigator's user agent string.
 * A string containing "MSIE " gives IE, with the digits after it as the major version; any other
 * string gives OTHER with version -1. agent() builds the one instance on first use, and callers
 * test the version with Version.is.
 */
package arc.mf.client.util;

import com.google.gwt.user.client.Window;

/**
 * The browser the page runs in, read from its user agent string.
 */
public class UserAgent {

    public static enum Browser {
        IE,
        OTHER;
    }

    public static class Version {

        private int _major;

        protected Version(int major) {
            _major = major;
        }

        public boolean is(int major) {
            return _major == major;
        }
    }

    private static UserAgent _agent = null;

    private Browser _browser;
    private Version _version;

    private UserAgent(String ua) {
        // "MSIE 7.0": Internet Explorer and its version.
        int idx = ua.indexOf("MSIE ");
        if (idx == -1) {
            _browser = Browser.OTHER;
            _version = new Version(-1);
        } else {
            _browser = Browser.IE;
            // Steps past the five characters of "MSIE " so that idx points at the first digit of
            // the version.
            idx += 5;
            int end = idx;
            while (end < ua.length() && Character.isDigit(ua.charAt(end))) {
                end++;
            }
            // Reads only the run of digits: "MSIE 7.0" stops at the dot and gives 7, while "MSIE "
            // with no digit after it gives -1, the same as OTHER.
            _version = new Version(end == idx ? -1 : Integer.parseInt(ua.substring(idx, end)));
        }
    }

    public static UserAgent agent() {
        // Built on the first call; later calls reuse it, so the user agent string is read once.
        if (_agent == null) {
            _agent = new UserAgent(Window.Navigator.getUserAgent());
        }
        return _agent;
    }

    public Browser browser() {
        return _browser;
    }

    public Version version() {
        return _version;
    }
}
