package app.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream to which a consumed asset is written.
 */

public interface AssetStream {

    /**
     * Retrieves a stream to which the asset can be written.
     * 
     * @return A stream for the asset.
     */
    public OutputStream getOutputStream();

    /**
     * Signals completion of the stream.
     *  
     * @throws IOException If the stream could not be completed.
     */
    public void complete() throws IOException;

    /**
     * Aborts the stream.
     */
    public void abort() throws IOException;
}
