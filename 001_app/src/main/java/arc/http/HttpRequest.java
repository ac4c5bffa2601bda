package arc.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The header fields of an HTTP message.
 */
public class HttpRequest {

    private Map headers = new HashMap();

    public void addHeader(String name, String value) {
        this.headers.put(name.toLowerCase(), value);
    }

    /**
     * @param name the field name, in any case
     * @return the field's value, or null when the header has no such field
     */
    public String header(String name) {
        return (String) this.headers.get(name.toLowerCase());
    }
}
