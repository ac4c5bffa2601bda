/*
 * Frames multi-part requests for sending over HTTP and wraps the replies in readers. sendHttp
 * takes the URL stored by setUrl, sizes the message with messageSize, prints an HTTP header and
 * calls writeMessage, which writes each packet as a 16-byte header, then its UTF-8 type bytes,
 * then its data. readReply parses the reply's HTTP header and picks a DIME or plain stream reader.
 * SSL and socket failures become the unchecked ExIO, and other checked throwables escape through
 * rethrow.
 */
package arc.network;

import app.client.ByteEncoder;
import app.client.DimeReplyReader;
import app.client.LineInputStream;
import app.client.Link;
import app.client.MultiPartRequest;
import app.client.Packet;
import app.client.ReplyReader;
import app.client.StreamCopier;
import app.client.StreamDrainer;
import app.client.StreamReplyReader;
import app.client.TraversalListener;
import arc.http.Http;
import arc.http.HttpRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/**
 * provides methods for wrapping streams and for sending multi-part messages over HTTP.
 *
 */
public class Network {


	public static ReplyReader wrapStream(InputStream is) {

		return new StreamReplyReader (is);
	}

	public static ReplyReader wrapDataStream(DataInputStream dis) {

		return new DimeReplyReader (dis);
	}

	/**
	 * The stream must be positioned at the start of an HTTP response.
	 */
	public static ReplyReader readReply(InputStream is) {

		try {
			try {

				LineInputStream lis = new LineInputStream(is);

				HttpRequest header = StreamDrainer.readHeader(lis);
				if (header == null) {
					// ExIO is unchecked, so an empty response reaches callers as a link failure.
					throw new Network.ExIO("No HTTP data available.");
				}
				if (!header.hasContent()) {
					// Unlike the missing-header case, this is a plain Exception rather than ExIO.
					throw new Exception("HTTP-SVC reply missing message content.");
				}

				ReplyReader rr;
				String contentType = header.header("Content-Type");
				// The match is exact apart from case, so "application/dime; x" goes to the plain
				// stream reader.
				if ("application/dime".equalsIgnoreCase(contentType)) {
					rr = Network.wrapDataStream(new DataInputStream(header.contentStream()));
				} else {
					rr = Network.wrapStream(header.contentStream());
				}

				String connection = header.header("Connection");
				// A missing Connection header counts as close, so only an explicit non-close value
				// keeps the connection.
				if ((connection == null) || connection.equalsIgnoreCase("close")) {
					rr.setCloseConnection(true);
				}

				return rr;

			} catch (SSLException se) {
				throw new Network.ExIO(se.getMessage());
			} catch (SocketException se) {
				throw new Network.ExIO(se.getMessage());
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Each packet adds 16 header bytes, its UTF-8 type length and its data length. A type
	 * "text/xml" with 100 bytes of data plus an untyped 50-byte packet gives 16+8+100+16+50 = 190.
	 * Any packet of length -1 makes the whole result Integer.MAX_VALUE.
	 */
	public static long messageSize(MultiPartRequest multiPart) {
		long size = 0;
		Iterator it = multiPart.parts();
		while (it.hasNext()) {
			Packet pkt = (Packet) it.next();
			if (pkt.length() == (-1)) {
				return Integer.MAX_VALUE;
			}
			size += 16;
			if (pkt.type() != null) {
				try {
					size += pkt.type().getBytes("UTF-8").length;
				} catch (Throwable e) {
				}
			}
			size += pkt.length();
		}
		return size;
	}

	/**
	 * This must be called before sendHttp, which otherwise fails with the "URL not initialized"
	 * error.
	 */
	public static void setUrl(String url) {
		Network.url = url;
	}

	public static void sendHttp(String host, int port, int protocol, boolean usingProxy, String proxyUser,
			String proxyPassword, String sessionID, Link link, MultiPartRequest multiPart, TraversalListener tl) {
		try {
			try {
				String servletURL;
				// Protocols 1 and 2 share the same URL; the protocol only selects http or https in
				// buildHeader.
				switch (protocol) {
				case 1:
					servletURL = Network.url;
					break;
				case 2:
					servletURL = Network.url;
					break;
				default:
					throw new Exception("Invalid HTTP protocol: " + protocol);
				}
				if (servletURL == null) {
					throw new Exception("Cannot send messages via HTTP. HTTP URL not initialized.");
				}
				long dataSize = messageSize(multiPart);
				// The link is asked for dataSize plus 128, while the header's Content-Length
				// carries dataSize alone.
				OutputStream os = link.getOutputStream(dataSize + 128);
				PrintStream ps = new PrintStream(os);
				ps.print(buildHeader(protocol, host, port, servletURL, usingProxy, proxyUser, proxyPassword, sessionID,
						dataSize));
				writeMessage(link, os, multiPart, tl);
			} catch (SSLException se) {
				throw new Network.ExIO(se.getMessage());
			} catch (SocketException se) {
				throw new Network.ExIO(se.getMessage());
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}

	}

	private static String buildHeader(int protocol, String host, int port, String servletURL, boolean usingProxy,
			String proxyUser, String proxyPassword, String sessionID, long dataSize) {
		String header = "POST ";
		if (protocol == 1) {
			header = header + "http://";
		} else {
			header = header + "https://";
		}
		header = header + host + ":" + port + servletURL + " HTTP/1.1\r\n";
		header = header + "Host: " + host + ":" + port + "\r\n";
		header = header + "User-Agent: Mediaflux/3.0\r\n";
		header = header + "Connection: keep-alive\r\n";
		header = header + "Keep-Alive: 300\r\n";
		if (usingProxy) {
			header = header + "Proxy-Connection: keep-alive\r\n";
			if (proxyUser != null) {
				header = header + "Proxy-Authorization: Basic " + Http.basicAuthorization(null, proxyUser, proxyPassword) + "\r\n";
			}
		}
		if (sessionID != null) {
			header = header + "Cookie: " + sessionID + "\r\n";
		}
		header = header + "Content-Type: application/mflux\r\n";
		header = header + "Content-Length: " + dataSize + "\r\n";
		header = header + "\r\n";
		return header;
	}

	/**
	 * The stream is sized to the message alone with no HTTP header, and with no listener every
	 * packet is copied directly.
	 */
	public static void writeMessage(Link link, MultiPartRequest multiPart) throws IOException {
		OutputStream os;
		long dataSize = messageSize(multiPart);
		os = link.getOutputStream(dataSize);
		writeMessage(link, os, multiPart, null);
	}

	public static void writeMessage(Link link, OutputStream os, MultiPartRequest multiPart, TraversalListener tl)
			throws IOException {
		// The buffer is reused for every packet; each pass rewrites all 16 bytes (1+1+8+4+2).
		byte[] pktHeader = new byte[16];
		try {
			// Counts down the parts still to follow; for 3 parts the headers carry 2, 1 and 0, so
			// the last packet carries 0.
			int nc = multiPart.partCount() - 1;
			int pc = 0;
			Iterator it = multiPart.parts();
			while (it.hasNext()) {
				Packet pkt = (Packet) it.next();
				byte meta = 0;
				// Mode 2 sets bit 0 of the meta byte.
				if (pkt.mode() == 2) {
					meta = (byte) (meta | 0x1);
				}
				long length = pkt.length();
				byte[] type;
				if (pkt.type() == null) {
					type = null;
				} else {
					type = pkt.type().getBytes("UTF-8");
				}
				int idx = 0;
				// Each header starts with a constant byte of 1.
				idx = ByteEncoder.putByte(pktHeader, idx, (byte) 1);
				idx = ByteEncoder.putByte(pktHeader, idx, meta);
				idx = ByteEncoder.putLong(pktHeader, idx, length);
				idx = ByteEncoder.putInt(pktHeader, idx, nc--);
				if (type == null) {
					ByteEncoder.putShort(pktHeader, idx, (short) 0);
				} else {
					ByteEncoder.putShort(pktHeader, idx, (short) type.length);
				}
				os.write(pktHeader, 0, 16);
				if (type != null) {
					os.write(type, 0, type.length);
				}
				// The first packet is always copied directly. For later packets with a listener
				// and link, the stream is flushed and link.send is told the length before copying,
				// and link.flush runs even if the copy fails.
				if ((pc >= 1) && (tl != null) && (link != null)) {
					os.flush();
					link.send(tl, length, true);
					try {
						StreamCopier.copy(pkt.stream(), os, length);
						os.flush();
					} finally {
						link.flush();
					}

				} else {
					StreamCopier.copy(pkt.stream(), os, length);
				}
				pkt.finish();
				pc++;
			}
			os.flush();
		} finally {
			// The multi-part request is closed whether writing succeeds or fails.
			multiPart.close();
		}
	}

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erased cast; it lets checked throwables leave readReply and sendHttp undeclared.
		throw (T) thrown;
	}

	/**
	 * Shared by all senders; it stays null until setUrl is called.
	 */
	private static String url = null;

	/**
	 * thrown when an error is encountered while parsing an incomming message.
	 */

	public static class ExCorrupt extends Exception {

		/**
		 * Checked; the message is prefixed with "Input message is corrupt: ".
		 */
		public ExCorrupt(String message) {
			super("Input message is corrupt: " + message);
		}

	}

	/**
	 * thrown when the link fails while a message is sent or read; the request may be sent again
	 * on a new link. Unchecked: readReply and sendHttp declare nothing.
	 */

	public static class ExIO extends RuntimeException {

		public ExIO(String message) {
			super(message);
		}

	}

	/**
	 * thrown when the end of the stream is reached before it is expected.
	 */

	public static class ExEOS extends Network.ExIO {

		/**
		 * As a subclass of ExIO, this is caught by any handler for ExIO.
		 */
		public ExEOS() {
			super("Unexpected end of stream");
		}

		public ExEOS(String msg) {
			super(msg);
		}

	}
}
