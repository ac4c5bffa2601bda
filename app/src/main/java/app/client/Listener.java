/*
 * Marker type with no methods, added to and removed from a ListenerRegistry.
 */
package app.client;

public interface Listener {
}
