package app.client;

/**
 * Listener tied to a server connection and a request id.
 *
 */
public class SessionRequest implements Listener {
    
    /** The connection this request belongs to */
    private ServerConnection session;
    
    /** The id of the request */
    private long    requestId; 
    
    /** Whether the request has completed */
    private boolean done;

    protected SessionRequest(ServerConnection session, long requestId) {
        this.session = session;
        this.requestId = requestId;
        this.done = false;
    }

    public boolean isDone() {
        return this.done;
    }
}
