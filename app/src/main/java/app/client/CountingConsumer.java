package app.client;

/**
 * Consumer implementation which counts the number of times it has been invoked
 * with a consume operation.
 */

public class CountingConsumer implements AssetFactory {

    private long count;

    public CountingConsumer() {
        this.count = 0;
    }

    public long getCount() {
        return this.count;
    }

    /**
     * Counts every call but consumes nothing. It always returns null.
     */
    public AssetStream consume(AssetRequest rule, String fileName, AssetAttributes attr) {
        this.count++;
        return null;
    }

}
