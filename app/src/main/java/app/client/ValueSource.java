/*
 * Abstract source of Value objects; get() asks for one without forcing a reload.
 */
package app.client;

public abstract class ValueSource {
    private Value cached = null;
    private long loadedAt = -1;

    public Value get() {
        return get(false);
    }

    public abstract Value get(boolean reload);
}
