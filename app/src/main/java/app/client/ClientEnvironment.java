package app.client;

import java.io.File;

/**
 * Per-user settings: user name, key store file and a password provider.
 */
public interface ClientEnvironment {

    public String getUserName();	
	public File getKeyStoreFile();
	public PasswordProvider getPassword();
	/** The key store type, or null for the JVM's default. */
	public String getKeyStoreType();
	 
}
