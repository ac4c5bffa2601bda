package arc.mf.client;

import java.util.Collection;

public class ServerClient$ExServer
extends Exception {
    private String service;
    private String detail;
    private Collection errors;
    private String code;
    private String message;
    private ServerClient$ExServer cause;

    /**
     * For service "a.b", detail "x" and reason "y", the message is "executing a.b: [x]: y". The
     * cause is kept in its own field and not passed to the superclass.
     */
    public ServerClient$ExServer(String service, String detail, Collection errors, String message, String code, ServerClient$ExServer cause) {
        super(ServerClient$ExServer.buildMessage(service, detail, message));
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
