package arc.mf.client;

/**
 * Set with RemoteServer.setLogonHandler. Receives each request made without a session, and each
 * request whose session has expired; it logs on and then runs the request (ServiceRequest.execute).
 */
public interface LogonHandler {

    public void processLogon(ServiceRequest sr);
}
