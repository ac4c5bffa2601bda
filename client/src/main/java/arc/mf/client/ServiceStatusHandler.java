/*
 * Receives a request's task description, or null when none is available.
 */
package arc.mf.client;

public interface ServiceStatusHandler {
    
    public void status(ServiceTask task);
}
