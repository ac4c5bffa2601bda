package app.client;

import java.io.File;

public class KeyStoreConfigReader {

    //
    // *************** CONSTANTS ***************
    //

    /** A default password */
    private static final PasswordProvider defaultPassword =
            new PasswordHolder("password".toCharArray());
    
    //
    // *************** MEMBERS ***************
    //
    
    /** Source of configuration records and files */
    private final ConfigLocator config;

    //
    // *************** METHODS ***************
    //
    
    public KeyStoreConfigReader(final ConfigLocator config) {
        this.config = config;
    }

    public ClientEnvironment createKeyStore() {

        // Load the key store record; null if there is none
        final XmlElement configRecord = config.loadConfig("key-store").getConfig();
        
        if ( configRecord == null ) {
            
            // 
            // Use Default settings
            //
            return new KeyStoreConfig(getCertsDir(), defaultPassword);
        }
        else {
            
            final String type = getChildValue(configRecord, "type");
            
            final File file = getFile(configRecord);

            final PasswordProvider password = getPassword(configRecord);

            return new KeyStoreConfig(type, file, password);
        }
    }

    private PasswordProvider getPassword(final XmlElement configRecord) {
        final String childValue = getChildValue(configRecord, "password");
        
        if ( childValue == null ) {
            
            return defaultPassword;
        }
        else {
            
            return new PasswordHolder(childValue.toCharArray());
        }
    }

    private File getFile(final XmlElement configRecord) {
        String path = getChildValue(configRecord, "file");
        if ( path == null ) {
            return getCertsDir();
        }
        else {
            return new File(path);
        }
    }
    
    private File getCertsDir() {
        return config.getFileAt("certs");
    }

    /**
     * @param configRecord a non null, config record
     * @param name the name of a <code>child</code> element 
     * @return the String value of the child, null if it is not found or cannot be read.
     */
    private String getChildValue(final XmlElement configRecord, final String name) {
        
        try {
            
            final XmlElement el = configRecord.findElement(name);
            
            return el == null ? null : el.getValue();
        }
        catch(Throwable e) {
            
            ErrorUtils.report(e);
            
            return null;
        }
    }
}
