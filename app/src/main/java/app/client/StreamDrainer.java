package app.client;

import arc.http.Http;
import arc.http.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the head of an HTTP message from a stream.
 */
public class StreamDrainer {

    /**
     * The first line and headers, up to the blank line, or null when the stream has ended. A proxy
     * that wants credentials answers 407, or 401 (tinyproxy, to wrong ones; the server itself
     * answers errors in its XML): that is thrown as Http.ExProxyAuthenticationRequired, once its
     * content is read, so that nothing of it is taken for the next answer.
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
        if (head.status() == 407 || head.status() == 401) {
            try {
                head.contentStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // The proxy may close the connection before all of it is read.
            }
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
