package arc.mf.client.plugin;

/**
 * Tells whether the page runs inside a third-party application whose plug-in provides the server
 * and the desktop integration: that plug-in announces itself as the window's "dtiPlugin" object,
 * with sessionId() and execute(service, args, inputPaths, nbOutputs, processResponse, processError,
 * rh) → a handle with abort(), answering processResponse(rh, doc, xml, outputs) or processError(rh)
 * (PluginRemoteServer), and enabled(), serviceURL() and an onchange member it calls (PluginDTI).
 */
public class Plugin {

    private static Boolean _isPE = null;

    public static boolean isPluginEnvironment() {
        if (_isPE == null) {
            _isPE = hasPlugin();
        }
        return _isPE;
    }

    private static native boolean hasPlugin() /*-{
        return $wnd.dtiPlugin != null;
    }-*/;
}
