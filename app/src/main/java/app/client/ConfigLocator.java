package app.client;

import java.io.File;

public class ConfigLocator {



	/**
	 * 
	 * @return folder in which to find config files
	 */
    public File getConfigDir() {
    	// The arcitecta.config system property overrides the default of .Arcitecta under the
    	// user's home directory.
    	String cfg = System.getProperty("arcitecta.config");
    	File dir;
    	if(cfg ==null) {
    		File userDir = new File(System.getProperty("user.home"));
    		dir = new File(userDir, ".Arcitecta");
    	}
    	else {
    		dir = new File(cfg);
    	}
		return dir;
	}

	public File getFile(String name) {
		return new File(getConfigDir(), name);

	}

	public File getFileAt(String n) {
		return new File(getConfigDir(), n);
		
	}


	/**
	 * Load the properties file for the given key ("key-properties.xml",
	 * or "properties.xml" when the key is null).
     * @param key prefix of the properties file name, may be null
	 */
    public ConfigFile loadConfig(String key) {
        return new ConfigFile(new File(getConfigDir(), propertiesName(key)));
    	
	}

	private String propertiesName(String key) {
		// Example: the key "upload" gives upload-properties.xml, and a null key gives
		// properties.xml.
		return (key == null) ? "properties.xml" : String.format("%s-properties.xml", key);	
	}
}
