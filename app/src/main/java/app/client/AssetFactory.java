package app.client;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Interface for consuming the files matched by the rules.
 */

public interface AssetFactory {

    /**
     * Attempt to consume an asset located in the filesystem.
     * 
     * @param rule           The rule under which this asset is being consumed.
     * @param path           The path of the asset.
     * @param attr           The attributes of the asset.
     * @return A stream to write to consume the asset, or null if the asset has
     *         not been consumed.
     */
    public abstract AssetStream consume(AssetRequest rule, String path, AssetAttributes attr) throws TransientFailure, ServerClient.ExAuthenticationFailure,
            ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid,
            XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, ExSyntaxError, IOException,
            ParserConfigurationException, SAXException;
}
