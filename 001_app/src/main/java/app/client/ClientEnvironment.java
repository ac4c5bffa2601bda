package app.client;

import java.io.File;

/**
 * Per-user settings: user name, home directory and a password provider.
 */
public interface ClientEnvironment {

    public String getUserName();	
	public File getHomeDir();
	public PasswordProvider getContext();
	/** The key store type, or null for the JVM's default. */
	public String getKeyStoreType();
	 
}
