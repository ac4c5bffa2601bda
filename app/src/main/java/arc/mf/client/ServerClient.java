/*
 * Base for server clients: subclasses supply createConnection, and acquireConnection either takes
 * a connection from an optional pool or creates a new one each time. Pooling can be switched on
 * and off at runtime, and switching it off closes every pooled connection. Static helpers shared
 * by all clients hand out increasing ids, keep a string property map and skip the rest of a reply
 * or input stream. The nested exception types build the messages for server, connection and output
 * count failures.
 */
package arc.mf.client;

import app.client.ConnectionPool;
import app.client.PositionedInputStream;
import app.client.ReplyReader;
import app.client.ServerConnection;
import app.client.XmlWritable;
import arc.exception.TransientIOFailure;
import arc.message.DimeRecord;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class ServerClient {
    private String name;
    /**
     * Volatile so acquireConnection sees a pool replaced or dropped by setPooling on another
     * thread without taking the lock.
     */
    private volatile ConnectionPool connectionPool;
    private static Map properties = new HashMap(1);
    /**
     * Next id to hand out; the first allocateId call returns 1.
     */
    private static long idCounter = 1L;
    private static XmlWritable sharedHandler = null;
    private static boolean initialized = false;
    private static Map registry = new HashMap();

    public ServerClient(String name, boolean enablePooling) {
        this.name = name;
        if (enablePooling) {
            this.connectionPool = new ConnectionPool(this);
        } else {
            this.connectionPool = null;
        }
    }

    /**
     * Synchronized post-increment, so concurrent callers get distinct ids.
     */
    private static synchronized long nextId() {
        return idCounter++;
    }

    /**
     * Skips every remaining record to its end; count is not consulted.
     */
    private static void drainRecords(int count, ReplyReader reply) throws DimeRecord.ExInvalidDIMEFormat, IOException {
        while (reply.hasMoreRecords()) {
            reply.nextRecord().skipToEnd();
        }
    }

    /**
     * Reads and discards only what available reports as readable without blocking, so data that
     * arrives later stays unread; read errors are swallowed.
     */
    private static void drainStream(PositionedInputStream stream) {
        byte[] buffer = new byte[1024];
        try {
            while (stream.available() > 0) {
                stream.read(buffer);
            }
        }
        catch (Throwable t) {
            // ignored
        }
    }

    public static XmlWritable getSharedHandler() {
        return sharedHandler;
    }

    public String getName() {
        return this.name;
    }

    public static synchronized boolean hasProperties() {
        if (properties == null) {
            return false;
        }
        return true;
    }

    private static synchronized String lookupProperty(String key) {
        if (properties == null) {
            return null;
        }
        return (String)properties.get(key);
    }

    private static synchronized void storeProperty(String key, String value) {
        if (properties == null) {
            return;
        }
        properties.put(key, value);
    }

    /**
     * Enabling keeps an existing pool; disabling closes all its connections, ignoring failures,
     * then drops it so later acquires create connections directly.
     */
    public synchronized void setPooling(boolean enable) {
        if (enable) {
            if (this.connectionPool == null) {
                this.connectionPool = new ConnectionPool(this);
            }
        } else {
            if (this.connectionPool != null) {
                try {
                    this.connectionPool.closeAll();
                }
                catch (Throwable t) {
                    // ignored
                }
            }
            this.connectionPool = null;
        }
    }

    public ServerConnection acquireConnection() throws IOException {
        // Reads the volatile field once, so a concurrent setPooling(false) cannot null it between
        // the check and the acquire.
        ConnectionPool pool = this.connectionPool;
        return pool == null ? this.createConnection() : pool.acquire();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public abstract ServerConnection createConnection() throws IOException;

    /**
     * Closes pooled connections but keeps the pool reference, so later acquireConnection calls
     * still go to it.
     */
    public void closePool() {
        if (this.connectionPool != null) {
            try {
                this.connectionPool.closeAll();
            }
            catch (Throwable t) {
                // ignored
            }
        }
    }

    public static String getProperty(String key) {
        return ServerClient.lookupProperty(key);
    }

    /**
     * Properties live in one static map shared by every client, with access synchronized on the
     * class.
     */
    public static void putProperty(String key, String value) {
        ServerClient.storeProperty(key, value);
    }

    public static long allocateId() {
        return ServerClient.nextId();
    }

    public static void skipRecords(int count, ReplyReader reply) throws DimeRecord.ExInvalidDIMEFormat, IOException {
        ServerClient.drainRecords(count, reply);
    }

    public static void drain(PositionedInputStream is) {
        ServerClient.drainStream(is);
    }

    public static class ExAborted
    extends Throwable {
        public ExAborted() {
            super("Request aborted");
        }
    }

    public static class ExIO
    extends TransientIOFailure {
        public ExIO() {
            super("Communication error with server");
        }

        public ExIO(String reason) {
            super("Communicaton error with server: " + reason);
        }
    }

    public static class ExOutputMismatch
    extends Exception {
        public ExOutputMismatch(String service, int min, int max, int actual) {
            super("Service " + service + " expects " + ExOutputMismatch.formatCount(min, max) + " output(s). " + String.valueOf(actual) + " output(s) supplied.");
        }

        public ExOutputMismatch(String service, int returns, int expected) {
            super("Service " + service + " returned " + String.valueOf(returns) + " output(s) when expected " + String.valueOf(expected));
        }

        /**
         * Gives one number when min equals max, otherwise a range: (2, 2) gives "2" and (1, 3)
         * gives "1 to 3".
         */
        private static String formatCount(int min, int max) {
            if (min == max) {
                return String.valueOf(min);
            }
            return String.valueOf(min) + " to " + String.valueOf(max);
        }
    }

    public static class ExServer
    extends Exception {
        private String service;
        private String detail;
        private Collection errors;
        private String code;
        private String message;
        private ExServer cause;

        /**
         * The message is built from service, detail and reason only; errors and code are kept in
         * fields, and cause is held in its own field rather than passed to the superclass.
         */
        public ExServer(String service, String detail, Collection errors, String message, String code, ExServer cause) {
            super(ExServer.buildMessage(service, detail, message));
            this.service = service;
            this.detail = detail;
            this.errors = errors;
            this.code = code;
            this.message = message;
            this.cause = cause;
        }

        public String getDetail() {
            return this.detail;
        }

        public String getReason() {
            return this.message;
        }

        /**
         * Service a.b, detail d and reason r give "executing a.b: [d]: r"; a null part is left out
         * together with its separator.
         */
        private static String buildMessage(String service, String detail, String reason) {
            String msg = "executing " + service;
            if (detail != null) {
                msg = msg + ": [" + detail + "]";
            }
            if (reason != null) {
                msg = msg + ": " + reason;
            }
            return msg;
        }
    }

    public static class ExServiceNotFound
    extends Exception {
        public ExServiceNotFound(String serviceName) {
            super("There is no service '" + serviceName + "'");
        }
    }

    public static class ExUnregisteredType
    extends Exception {
        public ExUnregisteredType(String type) {
            super("The data type '" + type + "' has not be registered");
        }
    }

    public static class ExAuthenticationFailure
    extends Exception {
        public ExAuthenticationFailure(String message) {
            super(message);
        }
    }

    public static class ExNoLicence
    extends Exception {
        public ExNoLicence(String message) {
            super(message);
        }
    }

    public static class ExNotAuthorized
    extends Exception {
        public ExNotAuthorized(String message) {
            super(message);
        }
    }

    public static class ExNotConnected
    extends Exception {
        public ExNotConnected(String message) {
            super(message);
        }
    }

    public static class ExSessionInvalid
    extends Exception {
        public ExSessionInvalid(String message) {
            super(message);
        }
    }

    /**
     * The request was not delivered and may be sent again on a new connection.
     */
    public static class ExRetry
    extends Exception {
        /**
         * cause must not be null, since its message becomes this exception's message.
         */
        public ExRetry(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
