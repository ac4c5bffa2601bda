package arc.mf.client.dti.plugin;

import arc.mf.client.dti.DTIReadyListener;
import arc.mf.client.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Desktop integration in a plug-in environment: the host's plug-in object (window.dtiPlugin) runs
 * the local agent. It answers enabled() and serviceURL() (the agent's service URL), and calls its
 * onchange(enabled) member when the agent comes or goes.
 */
public class PluginDTI {

    private static List<DTIReadyListener> _listeners = null;

    /**
     * Does nothing outside a plug-in environment, and after the first call.
     */
    public static void initialize() {
        if (_listeners != null || !Plugin.isPluginEnvironment()) {
            return;
        }
        _listeners = new ArrayList<DTIReadyListener>();
        listen();
    }

    public static native boolean enabled() /*-{
        return !!$wnd.dtiPlugin.enabled();
    }-*/;

    public static native String serviceURL() /*-{
        var url = $wnd.dtiPlugin.serviceURL();
        return url == null ? null : String(url);
    }-*/;

    /**
     * A listener added while the agent is up is told activated() at once.
     */
    public static void addReadyListener(DTIReadyListener l) {
        _listeners.add(l);
        if (enabled()) {
            l.activated();
        }
    }

    public static void removeReadyListener(DTIReadyListener l) {
        _listeners.remove(l);
    }

    private static void changed(boolean enabled) {
        for (DTIReadyListener l : new ArrayList<DTIReadyListener>(_listeners)) {
            if (enabled) {
                l.activated();
            } else {
                l.deactivated();
            }
        }
    }

    private static native void listen() /*-{
        $wnd.dtiPlugin.onchange = $entry(function(enabled) {
            @arc.mf.client.dti.plugin.PluginDTI::changed(Z)(!!enabled);
        });
    }-*/;
}
