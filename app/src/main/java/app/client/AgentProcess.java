package app.client;

import arc.mf.dti.agent.client.DTIClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The local agent as a process, started from the downloaded agent jar (AgentFiles) with the JVM
 * that runs the applet. The agent writes its port to AgentFiles.getPortFile() once it listens,
 * and takes requests by HTTP POST on http://localhost:PORT/__svc__.
 */
public class AgentProcess {

    private static Process process = null;

    /**
     * @return the port of the running agent, or -1 when no agent answers there
     */
    public static int getRunningPort() {
        try {
            File file = AgentFiles.getPortFile();
            if (!file.isFile()) {
                return -1;
            }
            int port = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), "US-ASCII").trim());
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("localhost", port), 2000);
            } finally {
                socket.close();
            }
            return port;
        } catch (Throwable th) {
            // No port published, or nothing listens there any more
            return -1;
        }
    }

    /**
     * Starts the downloaded agent; it publishes its port when it is ready.
     * 
     * @param console callers pass false: the agent's output is discarded
     */
    public static synchronized void start(boolean console) {
        try {
            File java = new File(new File(System.getProperty("java.home"), "bin"), "java");
            ProcessBuilder pb = new ProcessBuilder(java.getPath(), "-jar", AgentFiles.getJarFile().getPath(),
                                                   "--port-file", AgentFiles.getPortFile().getPath());
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            process = pb.start();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * @return true while the agent this applet started runs
     */
    public static synchronized boolean isRunning() {
        return process != null && process.isAlive();
    }

    /**
     * Sends a request to the running agent.
     * 
     * @param request the request XML
     * @return the agent's reply XML
     */
    public static String query(String request) {
        try {
            int port = getRunningPort();
            if (port == -1) {
                throw new Exception("The local agent is not running");
            }
            return new DTIClient(port).send(request).toString();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Asks the running agent to stop, and waits for the one this applet started to end.
     */
    public static synchronized void stop() {
        try {
            int port = getRunningPort();
            if (port != -1) {
                new DTIClient(port).send("<request><service name=\"agent.stop\"/></request>");
            }
            if (process != null && !process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy();
            }
            process = null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
