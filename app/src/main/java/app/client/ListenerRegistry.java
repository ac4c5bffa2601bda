/*
 * Contract for objects that accept Listener instances to add and remove.
 */
package app.client;

public interface ListenerRegistry {  

    public void addListener(Listener listener);
    public void removeListener (Listener listener);

}
