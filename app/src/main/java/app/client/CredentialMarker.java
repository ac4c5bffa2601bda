package app.client;

/**
 * Credential marker interface.
 * <p>
 * This allows the credential to convey information, but be non-specific about the content.
 */
public interface CredentialMarker {

}
