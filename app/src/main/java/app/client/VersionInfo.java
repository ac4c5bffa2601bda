package app.client;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build date of the applets, read from version.properties, which the build fills in.
 */
public class VersionInfo {

    private static Properties props;

    private static synchronized Properties properties() {
        if (props == null) {
            props = new Properties();
            try {
                InputStream in = VersionInfo.class.getResourceAsStream("version.properties");
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (Throwable t) {
                // Unknown version and date
            }
        }
        return props;
    }

    public static String getVersion() {
        return properties().getProperty("version");
    }

    public static String getBuildDate() {
        return properties().getProperty("build.date");
    }
}
