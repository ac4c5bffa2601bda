/*
 * Callback that takes one key and one value per call, both as plain Objects.
 */
package app.client;

public interface KeyValueConsumer {
    void accept(Object key, Object value);
}
