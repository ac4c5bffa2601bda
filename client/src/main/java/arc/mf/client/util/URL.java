package arc.mf.client.util;

/**
 * The parts of an absolute URL such as "https://host:8443/path/".
 */
public class URL {

    private String _protocol;
    private String _host;
    private int _port;

    public URL(String url) throws Throwable {
        int idx = url.indexOf("://");
        if (idx == -1) {
            throw new Exception("Not an absolute URL: " + url);
        }
        _protocol = url.substring(0, idx);
        String rest = url.substring(idx + 3);
        int end = rest.indexOf('/');
        String hp = end == -1 ? rest : rest.substring(0, end);
        int pidx = hp.lastIndexOf(':');
        // A colon inside brackets belongs to an IPv6 address, not to a port.
        if (pidx != -1 && pidx > hp.lastIndexOf(']')) {
            _host = hp.substring(0, pidx);
            _port = Integer.parseInt(hp.substring(pidx + 1));
        } else {
            _host = hp;
            _port = -1;
        }
    }

    public String protocol() {
        return _protocol;
    }

    public String host() {
        return _host;
    }

    /**
     * -1 when the URL names no port.
     */
    public int port() {
        return _port;
    }
}
