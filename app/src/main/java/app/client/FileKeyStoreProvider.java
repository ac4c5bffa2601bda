package app.client;

import arc.network.secure.ExKeyStoreProblem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * A KeyStore provider backed by a {@link File}.
 * <p>
 * The KeyStore is cached (so that it can be reused).
 */
public class FileKeyStoreProvider extends AbstractKeyStoreProvider {

    /**
     * The type of store we are dealing with eg PKCS12
     */
    private final String type;

    /**
     * The KeyStore file
     */
    private final File file;

    /**
     * The password source for this KeyStore
     */
    private final PasswordProvider password;

    /**
     * The stored KeyStore content.
     */
    private KeyStore keyStore;

    /**
     * Create a keyStore provider of the given type for the given file
     * 
     * @param type
     * 	      		The KeyStore type eg "PKCS12"
     * @param file
     * 				The KeyStore file
     * @param password
     * 				The password for the file
     */
    public FileKeyStoreProvider(String type, File file, PasswordProvider password) {
        this.type = type;
        this.file = file;
        this.password = password;
    }

    @Override
    protected synchronized KeyStore loadKeyStore() {
        if (keyStore == null) {
            keyStore = createKeyStore();
        }
        return keyStore;
    }

    @Override
    protected PasswordProvider getPassword() {
        return this.password;
    }

    private KeyStore createKeyStore() {

        try {

            KeyStore ks = KeyStore.getInstance(this.type);
            if (this.file.exists()) {
                InputStream in = openFileStream();
                try {
                    ks.load(in, getPassword().getPassword());
                } finally {
                    in.close();
                }
            } else {
                this.file.getParentFile().mkdirs();
                ks.load(null);
            }

            return ks;

        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not load KeyStore", e);
        }

    }

    private InputStream openFileStream() {
        try {
            return new FileInputStream(this.file);
        } catch (FileNotFoundException e) {
            throw new ExKeyStoreProblem(
                    String.format("Could not open KeyStore file %s", this.file), e);
        }
    }
}
