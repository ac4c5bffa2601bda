package app.client;

import java.io.File;

/**
 * Where the local agent lives, under the config folder that ConfigLocator gives: the agent jar
 * downloaded from the server, the file holding the server's modification time of that jar, and
 * the file in which the running agent publishes its port.
 */
public class AgentFiles {

    public static File getJarFile() {
        return new ConfigLocator().getFile("dti/dtiagent.jar");
    }

    public static File getInfFile() {
        return new ConfigLocator().getFile("dti/dtiagent.inf");
    }

    public static File getPortFile() {
        return new ConfigLocator().getFile("dti/dtiagent.port");
    }
}
