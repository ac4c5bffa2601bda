/*
 * Turns each consumed file into a new AssetOutputStream. All the streams share one parallel
 * transfer, one server connection and one set of asset properties, so every file goes through the
 * same transfer with the same namespace, meta and limits.
 */
package app.client;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;

/**
 * Consumes each file as a new asset: the stream's request goes to the transfer when complete.
 */
public class AssetStreamFactory implements AssetFactory {

    private ParallelTransfer transfer;
    private ServerConnection connection;
    private AssetProperties properties;

    public AssetStreamFactory(ParallelTransfer transfer, ServerConnection connection, AssetProperties properties) {
        this.transfer = transfer;
        this.connection = connection;
        this.properties = properties;
    }

    public AssetStream consume(AssetRequest rule, String path, AssetAttributes attr) throws TransientFailure,
            ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
            ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, ExSyntaxError,
            IOException {
        // Each call builds a fresh stream for the given path and attributes; the factory keeps no
        // per-file state between calls.
        return new AssetOutputStream(this.transfer, this.connection, true, path, this.properties, attr);
    }
}
