/*
 * Sends service requests to an agent on localhost as XML over a raw HTTP POST to /__svc__ and
 * returns the result element. invoke builds the request XML, and send writes the header and body
 * over a new socket for each call, reads the HTTP reply header, checks the content type and parses
 * the body. invoke then requires a reply root and turns an error-typed reply into ExServiceError.
 * Checked throwables pass through rethrow, so the public methods declare none.
 */
package arc.mf.dti.agent.client;

import app.client.LineInputStream;
import app.client.StreamDrainer;
import app.client.XmlElement;
import app.client.XmlStringWriter;
import arc.http.HttpRequest;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class DTIClient {

	/**
	 * The port is used both for the URL check and for the socket connection; it is not
	 * range-checked here.
	 */
	public DTIClient(int port) {
		this.port = port;
	}

	public XmlElement call(String service) {

		// With null args the request holds only the empty service element.
		return this.invoke(service, null);

	}

	public XmlElement invoke(String service, String args) {

		try {
			// Format the message
			String request = buildRequest(service, args);

			// Send it
			XmlElement reply = send(request);

			// Must be "reply"
			XmlElement root = reply.findElement("reply");
			if (root == null) {
				throw new Exception("Protocol error: missing 'reply' element");
			}

			// Check the reply
			String type = root.selectText("@type");
			// Any type other than exactly "error" falls through and the result element is
			// returned.
			if (type.equals("error")) {
				this.raiseServiceError(root);
			}

			return root.findElement("result");
		} catch (Throwable undeclared) {
			// rethrow never returns; writing throw here only satisfies the compiler's flow
			// analysis.
			throw rethrow(undeclared);
		}
	}

	public XmlElement send(String request) {

		try {
			// Validates the service URL
			new URL("http://localhost:" + port + "/__svc__");

			try {

				Socket sock = new Socket ();
				// No connect timeout is given, so this blocks until the socket connects or fails.
				sock.connect ( new InetSocketAddress ("localhost", port));

				try {

					// Get the request as bytes
					byte data[] = request.getBytes("UTF-8");

					// Send the request
					OutputStream out = sock.getOutputStream();
					// Content-Length is the UTF-8 byte count, not the character count; for example
					// "é" counts as 2 bytes.
					byte header[] = buildHeader(port, "/__svc__", data.length);
					out.write(header);
					out.write(data);

					// Get the reply
					XmlDoc reply = new XmlDoc();
					LineInputStream in = new LineInputStream(sock.getInputStream());
					HttpRequest replyHeader = StreamDrainer.readHeader(in);
					if (replyHeader == null) {
						throw new Exception("No HTTP response from agent");
					}

					// Check the content type
					String content = replyHeader.header("Content-Type");
					// This is a substring test, so "text/xml; charset=UTF-8" is accepted.
					if (!content.contains("text/xml")) {
						throw new Exception("Unexpected content type: " + content);
					}

					// Parse the response message
					reply.parse(new InputStreamReader(in.inputStream(), "UTF-8"));

					// The body is parsed fully before the finally block closes the socket.
					return reply.getRoot();

				} finally {
					sock.close ();
				}

			} catch (Throwable e) {
				// The error is logged to stdout with its stack trace and then rethrown unchanged.
				System.out.println("Error: " + e.getMessage());

				e.printStackTrace();
				throw e;
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}

	}

	private static byte[] buildHeader(int port, String filename, int length) {

		String portSuffix = ":" + port;

		// Build the header
		String header = "POST http://localhost";
		header = header + portSuffix;
		header = header + filename + " HTTP/1.1\r\n";
		header = header + "Host: localhost" + portSuffix + "\r\n";
		header = header + "User-Agent: Mediaflux/3.0\r\n";
		header = header + "Content-Type: text/xml\r\n";
		header = header + "Content-Length: " + length + "\r\n";
		header = header + "\r\n";

		return header.getBytes();
	}

	/**
	 * Produces <request><service name="..."> with args inserted as raw XML, so args must be a
	 * well-formed fragment; the two pops close service and then request.
	 */
	private String buildRequest(String service, String args) throws IOException {

		XmlStringWriter w = new XmlStringWriter();
		w.push("request");
		w.push("service", new String[] { "name", service });
		if (args != null) {
			w.addXml(args);
		}
		w.pop();
		w.pop();

		return w.document();
	}

	/**
	 * Reads the version, error and message under the reply element and always throws.
	 */
	private void raiseServiceError(XmlElement reply) throws DTIClient.ExServiceError, ExSyntaxError {

		String version = reply.selectText("server/version");
		String error   = reply.selectText("error");
		String message = reply.selectText("message");

		throw new DTIClient.ExServiceError(version, error, message);
	}

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so the unchecked cast lets checked
		// throwables escape undeclared; the cast is erased and does nothing at run time.
		throw (T) thrown;
	}

	private int port;

	/**
	 * Extends Throwable directly, so it is checked. For version "4", error "E" and message "m" the
	 * text is "Server [version: 4]: E: m".
	 */
	public static class ExServiceError extends Throwable {

		public ExServiceError(String version, String error, String message) {
			super("Server [version: " + version + "]: " + error + ": " + message);
			this.serverVersion = version;
			this.error = error;
			this.message = message;
		}

		private String serverVersion;
		private String error;
		private String message;

	}
}
