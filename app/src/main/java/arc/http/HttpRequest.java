package arc.http;

import app.client.LimitedInputStream;
import app.client.LineInputStream;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The head of an HTTP message read from a stream (its first line and headers), and the stream of
 * its content.
 */
public class HttpRequest {

	private String line;
	private Map headers = new HashMap();
	private LineInputStream input;

	public HttpRequest(String line, LineInputStream input) {
		this.line = line;
		this.input = input;
	}

	/**
	 * Takes a "Name: value" line; names are matched without case.
	 */
	public void addHeader(String header) {
		int idx = header.indexOf(':');
		if (idx > 0) {
			this.headers.put(header.substring(0, idx).trim().toLowerCase(), header.substring(idx + 1).trim());
		}
	}

	public String header(String name) {
		return (String) this.headers.get(name.toLowerCase());
	}

	/**
	 * The status of a response line such as "HTTP/1.1 200 OK".
	 */
	public int status() {
		return Integer.parseInt(this.line.split(" ")[1]);
	}

	/**
	 * The Content-Length, or -1 when there is none.
	 */
	public long contentLength() {
		String length = header("Content-Length");
		return length == null ? -1 : Long.parseLong(length);
	}

	public boolean hasContent() {
		return contentLength() != 0;
	}

	/**
	 * Content-Length bytes of the stream, or the rest of it when no length is given.
	 */
	public InputStream contentStream() {
		long length = contentLength();
		if (length < 0) {
			return this.input.inputStream();
		}
		return new LimitedInputStream(this.input.inputStream(), length);
	}
}
