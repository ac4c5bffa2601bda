package app.client;

import java.io.File;

/**
 * Specifies the location of a KeyStore and the Password to that KeyStore.
 */
public class KeyStoreConfig implements ClientEnvironment {

    private final String alias;

    private final File file;

    private final PasswordProvider password;

    /**
     * Creates a config from the specified file and password, without an alias.
     * 
     * @param file
     *                the KeyStore
     * @param password
     *                the password source
     */
    public KeyStoreConfig(File file, PasswordProvider password) {
        this(null, file, password);
    }

    /**
     * Creates a config from the specified file and password. The username alias is explicitly given here.
     * 
     * @param alias
     *                The user alias, or null.
     * @param file
     *                This is the KeyStore
     * @param password
     *                This is the password source.
     */
    public KeyStoreConfig(final String alias, final File file, final PasswordProvider password) {
        this.alias = alias;
        this.file = file;
        this.password = password;
    }

    public String getUserName() {
        return alias;
    }

    public File getKeyStoreFile() {
        return file;
    }

    public PasswordProvider getPassword() {
        return password;
    }

    /** KeyStoreConfigReader gives the type where the alias goes. */
    public String getKeyStoreType() {
        return alias;
    }
}
