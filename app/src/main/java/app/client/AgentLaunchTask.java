package app.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Properties;

public class AgentLaunchTask extends AsyncTask {

    /**
     * The download path of the agent to launch.
     */
    private String agentPath;
    
    /**
     * The agent protocol socket port.
     */
    private int port;

    /**
     * Cancellation flag.
     */
    private boolean cancelled;
    
    /**
     * An optional proxy for downloads.
     */
    private Proxy proxy;

    /**
     * A non-null error message if there was a problem launching the agent.
     */
    private String error;
    

    public AgentLaunchTask(String agentPath, Proxy proxy) {

        this.agentPath = agentPath;
        this.port = -1;
        this.proxy = proxy;

        this.error = null;
        this.cancelled = false;
    }

    @Override
    protected String doWork() {
        System.out.println("Launch agent: retrieving port");
        int port = AgentProcess.getRunningPort();
        System.out.println("Launch agent: " + this.agentPath + " on port: " + port);
        
        // Check if there is an agent already running, otherwise start one
        if (port == -1) {
            
            // Check that the downloaded agent JAR file is available and up to
            // date with the version specified...
            
            ensureAgentDownloaded();
            
            AgentProcess.start(false);
            
            // Wait for the agent to report its port
            int attempts = 30;
            int waitMillis = 1000;
            port = AgentProcess.getRunningPort();
            while ((port == -1) && (!isCancelled())) {
                try {Thread.sleep(waitMillis);} catch (Throwable th) {System.out.println("Sleep error: " + th.getClass());};

                port = AgentProcess.getRunningPort();
                System.out.println("DTI: PORT ("+attempts+"): " + port);
                if (port != -1) {
                    break;
                }
                attempts--;
                if (attempts <= 0) {
                    if (!AgentProcess.isRunning()) {
                        this.error = "Agent process has inexplicably terminated";
                    } else {
                        this.error = "Agent process is running, but cannot obtain port number";
                    }
                    break;
                }
            }             
        }
        this.port = port;
        return null;
    }
    
    /**
     * Download agent file.
     * 
     * Download only if not already downloaded, or there is a later version on the server.
     * 
     * @throws Throwable
     */
    private void ensureAgentDownloaded() {
        try {
        
            // Local agent executable path.
            File jar = AgentFiles.getJarFile();

            // The corresponding local modification time file.
            File inf = AgentFiles.getInfFile();
            
            // The agent executable on the remote (e.g. HTTP) server. Append
            // the current time to avoid possible caching...
            String remote = this.agentPath + "?time=" + System.currentTimeMillis();
            
            // Print out properties...
            Properties props = System.getProperties();
            for (Object k : props.keySet()) {
                System.out.println("Property: " + k+ " = " + props.get(k));
            }

            // Check if agent exists locally and in sufficient version...
            if(this.agentPath!=null) {
                
                if (isUpToDate(remote, jar, inf)) {
                    // already have current or later version locally .. nothing to do
                    return;
                }
                
            } else {
                throw new Exception("Agent executable does not exist .. not supplied with a download path!");
            }
            
            
            
            // Else we either don't have a version, or we have an earlier version.
            // Download the current version...
            int n = 10;
            int i = 0;
            while (i!=n) {
                System.out.println("Downloading file " + this.agentPath + " to " + jar + " attempt (" + i + ")..");
                if (download(remote, jar, inf)) {
                    System.out.println("Downloaded successfully..");
                    break;
                }
                i++;
                if (i == n) {
                    throw new Exception("Could not manage to download agent file from server after " + n + " attempt(s)");
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }
    
    /**
     * Checks whether the local agent is at least as recent as the server's.
     * 
     * @param remote the agent URL
     * @param jar the local agent file
     * @param inf the local modification time file
     * @throws MalformedURLException
     */
    private boolean isUpToDate(String remote, File jar, File inf) throws MalformedURLException {
        
        // Do we have the agent?
        System.out.println("Checking if have current version...");
        if (!jar.exists()) {
            // Do not have the jar...
            return false;
        }
        if (!inf.exists()) {
            // Do not have version timestamp file...
            return false;
        }
        
        // Have both jar + version information. Now determine if the version
        // matches the server...
        URL url = new URL(remote);
        try {
            
            // The document modification time is returned in milliseconds at
            // zero when no modification date is found..
            long remoteTime = url.openConnection().getLastModified();
            
            // Open the version file and check...
            DataInputStream in = new DataInputStream(new FileInputStream(inf));
            try {
                
                // Read the timestamp of the jar file last downloaded...
                long localTime = in.readLong();
                
                // If our local version is later than the one offered by
                // the server than we will settle for that...
                if (localTime < remoteTime) {
                    
                    // Local version is earlier than we want to downloaded!
                    System.out.println("    Found later version: [local="+new Date(localTime)+", server="+new Date(remoteTime)+"]");
                    return false;

                } else {
                    
                    // Local version is later than or equal to the remote version,
                    // no need to download ..
                    System.out.println("    Have current (or later) version: [local="+new Date(localTime)+", server="+new Date(remoteTime)+"]");
                    return true;
                }

            } finally {
                // Close input stream..
                in.close();
            }

        } catch (Throwable e) {
            // Had some possibly transient errors or could be a broken local
            // inf file?
            return false;
        }
    }
    
    /**
     * Downloads the agent and records the server's modification time.
     * 
     * @param remote the agent URL
     * @param jar the local agent file
     * @param inf the local modification time file
     * @return true if the download succeeded
     * @throws MalformedURLException
     */
    private boolean download(String remote, File jar, File inf) throws MalformedURLException {
        
        System.out.println("Downloading agent: " + this.agentPath);
        
        URL url = new URL(remote);
        
        try {
            
            URLConnection c = this.proxy == null ? url.openConnection() : url.openConnection(this.proxy);
            int length = c.getContentLength();
            long modified = c.getLastModified();
            System.out.println("Length = " + length);
            
            InputStream in = c.getInputStream();
            try {

                // Now write the local jar..
                jar.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(jar);
                try {
                    byte[] buffer = new byte[1024];
                    int remaining = length;
                    // Without a length (-1, e.g. chunked) the agent is read to the end of the stream
                    while (remaining > 0 || length == -1) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            if (length == -1) {
                                break;
                            }
                            out.close();
                            jar.delete();
                            return false;
                        }
                        if (read > 0) {
                            out.write(buffer, 0, read);
                            remaining -= read;
                        }
                    }
                    if (remaining > 0) {
                        throw new Exception("Did not read all of the data: expected " + length + ", but read " + (length - remaining));
                    }
                    out.close();
                } catch (Throwable th) {
                    // something happened writing but better not to worry
                    th.printStackTrace();
                    out.close();
                    jar.delete();
                    return false;
                }
                
            } finally {
                in.close();
            }

            // Now write modification date in inf file
            DataOutputStream out = new DataOutputStream(new FileOutputStream(inf));
            try {
                // Document version (timestamp as last modification)..
                out.writeLong(modified);
            } finally {
                out.close();
            }
        } catch (Throwable th) {
            // Tolerable xfer failure?
            th.printStackTrace();
            return false;
        }
        return true;
    }
    
    public int getPort() {
        return this.port;
    }
    
    public String getError() {
        return (this.error == null && getFailure() != null) ? getFailure().toString() : this.error;
    }

    @Override
    public String taskName() {
        return "agent-launch";
    }
    
    public synchronized void cancel() {
        this.cancelled = true;
    }
    
    public synchronized boolean isCancelled() {
        return this.cancelled;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
