package app.client;

/**
 * A credential which contains no credential information.
 */
public class EmptyCredential implements CredentialMarker {

}
