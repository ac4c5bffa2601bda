/*
 * Part of the server stand-in (see Server.java): the service path. It reads the three request
 * forms the clients send (XML, packets, form upload), runs the call, and answers XML, or DIME
 * records to the packet form.
 */
package stub.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ServiceHandler implements HttpHandler {

    public static final String VERSION = "stand-in 1.0";

    private final Services services;

    public ServiceHandler(Services services) {
        this.services = services;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                Server.send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            new Request(ex).answer();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** One request on the service path. */
    private class Request {
        private final HttpExchange ex;
        private final String type;
        private Services.Call call;

        Request(HttpExchange ex) {
            this.ex = ex;
            String t = ex.getRequestHeaders().getFirst("Content-Type");
            this.type = t == null ? "" : t;
        }

        void answer() throws Exception {
            boolean dime = type.toLowerCase().startsWith("application/mflux");
            Document reply = Xml.newDocument();
            try {
                InputStream in = ex.getRequestBody();
                if (type.toLowerCase().startsWith("multipart/form-data")) {
                    readForm(new BufferedInputStream(in));
                } else if (dime) {
                    readPackets(new DataInputStream(new BufferedInputStream(in)));
                } else {
                    open(in.readAllBytes(), false);
                }
                services.run(call, reply(reply, "result"));
            } catch (Exception e) {
                if (!(e instanceof Services.ExError)) {
                    e.printStackTrace();
                }
                reply = Xml.newDocument();
                Element r = reply(reply, "error");
                Services.add(Services.add(r, "server", null), "version", VERSION);
                Services.add(r, "error", e instanceof Services.ExError ? ((Services.ExError)e).type : e.getClass().getName());
                Services.add(r, "message", e.getMessage() == null ? e.toString() : e.getMessage());
                if (call != null) {
                    call.failed();
                    call.outputs.clear();
                }
            }
            try {
                byte[] xml = Xml.write(reply);
                if (dime) {
                    sendDime(xml, call == null ? List.of() : call.outputs);
                } else {
                    Server.send(ex, 200, "text/xml; charset=UTF-8", xml);
                }
            } finally {
                if (call != null) {
                    call.close();
                }
            }
        }

        /** <response><reply type="TYPE"><result/></reply></response>; answers result or reply. */
        private Element reply(Document d, String kind) {
            Element response = d.createElement("response");
            d.appendChild(response);
            Element reply = Services.add(response, "reply", null);
            reply.setAttribute("type", kind);
            return kind.equals("result") ? Services.add(reply, "result", null) : reply;
        }

        private void open(byte[] xml, boolean dime) throws Exception {
            call = services.open(Xml.parse(xml), cookieSession());
            call.dime = dime;
        }

        /** The session of a Cookie header: the bare id, or the value of any name=id pair. */
        private String cookieSession() {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie == null) {
                return null;
            }
            for (String part : cookie.split(";")) {
                String value = part.substring(part.indexOf('=') + 1).trim();
                if (services.session(value) != null) {
                    return value;
                }
            }
            return cookie.trim();
        }

        /**
         * Packets: u8 1, u8 flags, i64 length (-1: to the end), i32 packets still to follow,
         * u16 type length, the UTF-8 type, then the data. Packet 0 is the request XML.
         */
        private void readPackets(DataInputStream in) throws Exception {
            while (true) {
                if (in.read() == -1) {
                    if (call == null) {
                        throw new Services.ExError("No request packet");
                    }
                    return;
                }
                in.readUnsignedByte();
                long length = in.readLong();
                int following = in.readInt();
                byte[] t = new byte[in.readUnsignedShort()];
                in.readFully(t);
                if (call == null) {
                    byte[] xml = length < 0 ? in.readAllBytes() : in.readNBytes((int)length);
                    if (length >= 0 && xml.length != length) {
                        throw new EOFException("Request packet ends early");
                    }
                    open(xml, true);
                } else {
                    Services.Input input = input(t.length == 0 ? null : new String(t, StandardCharsets.UTF_8), null);
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(input.file))) {
                        byte[] buf = new byte[65536];
                        for (long left = length; left != 0; ) {
                            int n = in.read(buf, 0, left < 0 || left > buf.length ? buf.length : (int)left);
                            if (n == -1) {
                                if (left > 0) {
                                    throw new EOFException("Packet ends early");
                                }
                                break;
                            }
                            out.write(buf, 0, n);
                            input.size += n;
                            left -= left < 0 ? 0 : n;
                            call.checkAborted();
                        }
                    }
                }
                if (following == 0) {
                    return;
                }
            }
        }

        private Services.Input input(String type, String ext) throws IOException {
            Services.Input input = new Services.Input();
            input.type = type;
            input.ext = ext;
            input.file = services.tempFile();
            call.inputs.add(input);
            return input;
        }

        /**
         * multipart/form-data: the field "request" (the request XML) comes first; every later
         * part with a filename is an input, in order.
         */
        private void readForm(InputStream in) throws Exception {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!m.find()) {
                throw new Services.ExError("The form has no boundary");
            }
            byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            // The body opens with the delimiter less its CRLF.
            scan(in, delim, 2, null);
            while (true) {
                int a = in.read();
                int b = in.read();
                if (a == '-' && b == '-') {
                    break;
                }
                String disposition = "";
                String partType = null;
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        disposition = line;
                    } else if (lower.startsWith("content-type:")) {
                        partType = line.substring(13).trim();
                    }
                }
                String name = param(disposition, "name");
                String filename = param(disposition, "filename");
                if (filename != null) {
                    if (call == null) {
                        throw new Services.ExError("The form's request field must come before its files");
                    }
                    int dot = filename.lastIndexOf('.');
                    Services.Input input = input(partType, dot == -1 ? null : filename.substring(dot + 1));
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(input.file))) {
                        input.size = scan(in, delim, 0, out);
                    }
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    scan(in, delim, 0, out);
                    if ("request".equals(name)) {
                        open(out.toByteArray(), false);
                    }
                }
            }
            if (call == null) {
                throw new Services.ExError("The form has no request field");
            }
        }

        /**
         * Copies to out (when given) up to the delimiter, which is consumed; j bytes of it are
         * taken as matched already. Only its first byte, CR, can restart a match.
         */
        private long scan(InputStream in, byte[] delim, int j, OutputStream out) throws IOException, Services.ExError {
            long n = 0;
            while (j < delim.length) {
                int b = in.read();
                if (b == -1) {
                    throw new EOFException("The form ends early");
                }
                if (b == delim[j]) {
                    j++;
                    continue;
                }
                if (out != null) {
                    out.write(delim, 0, j);
                }
                n += j;
                j = b == delim[0] ? 1 : 0;
                if (j == 0) {
                    if (out != null) {
                        out.write(b);
                    }
                    n++;
                }
                if (call != null && (n & 0xffff) == 0) {
                    call.checkAborted();
                }
            }
            return n;
        }

        private String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b == -1) {
                    throw new EOFException("The form ends early");
                }
                line.write(b);
            }
            return line.toString(StandardCharsets.UTF_8).trim();
        }

        private String param(String header, String name) {
            Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(header);
            return m.find() ? m.group(1) : null;
        }

        /**
         * DIME records: the reply XML, then each output. A record is a 12-byte header (u8
         * version 1 << 3 | begin 4 | end 2 | chunked 1, u8 TYPE_T 1 << 4, u16 options length 0,
         * u16 id length 0, u16 type length, u32 data length), the type and the data, each padded
         * to a multiple of 4 bytes.
         */
        private void sendDime(byte[] xml, List<Services.Output> outputs) throws IOException {
            long length = recordSize("text/xml", xml.length);
            for (Services.Output o : outputs) {
                length += recordSize(o.type, o.size);
            }
            ex.getResponseHeaders().set("Content-Type", "application/dime");
            ex.getResponseHeaders().set("Connection", "keep-alive");
            ex.sendResponseHeaders(200, length);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ex.getResponseBody()));
            record(out, true, outputs.isEmpty(), "text/xml", xml.length, new ByteArrayInputStream(xml));
            for (int i = 0; i < outputs.size(); i++) {
                Services.Output o = outputs.get(i);
                record(out, false, i == outputs.size() - 1, o.type, o.size, o.open());
            }
            out.flush();
        }

        private long recordSize(String type, long length) {
            return 12 + padded(type.getBytes(StandardCharsets.UTF_8).length) + padded(length);
        }

        private long padded(long n) {
            return (n + 3) / 4 * 4;
        }

        private void record(DataOutputStream out, boolean begin, boolean end, String type, long length, InputStream data) throws IOException {
            byte[] t = type.getBytes(StandardCharsets.UTF_8);
            out.writeByte(0x08 | (begin ? 4 : 0) | (end ? 2 : 0));
            out.writeByte(0x10);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(t.length);
            out.writeInt((int)length);
            out.write(t);
            out.write(new byte[(int)(padded(t.length) - t.length)]);
            try (InputStream in = data) {
                if (in.transferTo(out) != length) {
                    throw new IOException("Output changed size while sent");
                }
            }
            out.write(new byte[(int)(padded(length) - length)]);
        }
    }
}
