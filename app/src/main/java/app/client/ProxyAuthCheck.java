package app.client;

/**
 * Asks whether the proxy between the applet and its server wants credentials: the work of
 * ServerConnector.isProxyAuthRequired, in the session of the applet's cookie. The url names the
 * server the page asks about.
 */
public class ProxyAuthCheck extends Task {

    private String url;
    private boolean required;

    public ProxyAuthCheck(String url) {
        this.url = url;
        this.required = false;
    }

    public boolean waitForCompletion() {
        return this.required;
    }

    @Override
    public String getName() {
        return "proxy-auth-check: " + this.url;
    }

    @Override
    protected String execute() {
        this.required = ServerConnector.isProxyAuthRequired(null);
        return String.valueOf(this.required);
    }
}
