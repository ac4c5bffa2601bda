package app.client;

import arc.http.Http;
import arc.http.HttpRequest;

import java.io.IOException;

/**
 * Reads the head of an HTTP message from a stream.
 */
public class StreamDrainer {

    /**
     * The first line and headers, up to the blank line, or null when the stream has ended. A 407
     * answer (a proxy that wants credentials) is thrown as Http.ExProxyAuthenticationRequired.
     */
    public static HttpRequest readHeader(LineInputStream in) throws IOException {
        String first = in.readLine();
        if (first == null) {
            return null;
        }
        HttpRequest head = new HttpRequest(first, in);
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
            head.addHeader(line);
        }
        if (head.status() == 407) {
            throw new Http.ExProxyAuthenticationRequired(head.header("Proxy-Authenticate"));
        }
        return head;
    }

    /**
     * Reads and drops a head, without looking at it.
     */
    public static void drain(LineInputStream in) throws IOException {
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
        }
    }
}
