package arc.mf.client.dti.applet;

import com.google.gwt.dom.client.Element;

/**
 * Calls the public methods of the desktop integration applet
 * (arc.mf.dti.applet.DTIApplet, in app/) on its page element, and maps their string answers.
 */
public class AppletDriver {

    /**
     * False also while the applet's methods are not there yet (still loading).
     */
    public static native boolean ready(Element ae) /*-{
        try {
            return String(ae.isReady()) == "true";
        } catch (e) {
            return false;
        }
    }-*/;

    public static String version(Element ae) {
        return call(ae, "version", null);
    }

    public static String buildTime(Element ae) {
        return call(ae, "buildTime", null);
    }

    public static String information(Element ae) {
        return call(ae, "getAppletInfo", null);
    }

    /**
     * Starts the agent (downloaded from path when it is not installed) on the first call. -1 when
     * it failed to start, 0 while it is starting, else its port.
     */
    public static int agentPortNumber(Element ae, String path) {
        String port = call(ae, "agentPortNumber", path);
        return port == null ? -1 : Integer.parseInt(port);
    }

    public static String proxyHost(Element ae) {
        return call(ae, "proxyHost", null);
    }

    /**
     * -1 when no proxy is set.
     */
    public static int proxyPort(Element ae) {
        String port = call(ae, "proxyPort", null);
        return port == null ? -1 : Integer.parseInt(port);
    }

    /**
     * The agent's reply XML, or null.
     */
    public static String sendRequestToAgent(Element ae, String request) {
        return call(ae, "sendRequestToAgent", request);
    }

    public static native void useHeavyDropZone(Element ae) /*-{
        ae.useHeavyDropZone();
    }-*/;

    public static native void showDropZoneAt(Element ae, int x, int y) /*-{
        ae.showDropZoneAt(x, y);
    }-*/;

    public static native void hideDropZone(Element ae) /*-{
        ae.hideDropZone();
    }-*/;

    /**
     * <files> with a <file> or <directory> per dropped item, <files><visible>false</visible></files>
     * when the drop zone was closed with nothing dropped, or null.
     */
    public static String droppedFiles(Element ae) {
        return call(ae, "droppedFiles", null);
    }

    private static native String call(Element ae, String method, String arg) /*-{
        var r = arg == null ? ae[method]() : ae[method](arg);
        return r == null ? null : String(r);
    }-*/;
}
