/*
 * Applet that reports its state and results as strings. init starts the task dispatcher, looks up
 * an HTTP proxy for the code base and creates the drop zone, and only then does isReady answer
 * true; stop sets it false again. droppedFiles turns the drop zone's items into a files XML
 * document. The agent is launched once with the found proxy, polled through agentPortNumber, given
 * requests through sendRequestToAgent, and dropped by stop or terminateAgent.
 */
package arc.mf.dti.applet;

import app.client.AgentApplet;
import app.client.AgentLaunchTask;
import app.client.AgentServiceTask;
import app.client.AgentTerminateTask;
import app.client.BusyIndicator;
import app.client.FileListingTask;
import app.client.AsyncTaskDispatcher;
import app.client.TranslucentFrameView;
import app.client.VersionInfo;
import app.client.XmlStringWriter;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.JApplet;

public class DTIApplet extends JApplet {

	private BusyIndicator dropZone;
	private AgentLaunchTask agent = null;
	private boolean ready = false;
	private String proxyHostName = null;
	private int    proxyPortValue = -1;
	private Proxy proxy = null;
	

	public String getAppletInfo() {
		return "Desktop Integration";
	}

	public void init() {

		// The dispatcher starts before the proxy lookup and the drop zone; destroy stops it.
		AsyncTaskDispatcher.start();

		// Detect the proxy to use
		this.detectProxy();

        this.dropZone = new AgentApplet(this);
		this.ready = true;
	}

	private void detectProxy() {

		System.out.println("DTI: Detecting proxy settings..");

		try {

    		URL codeBase = getCodeBase();

			// Use the proxy selector
			ProxySelector selector = ProxySelector.getDefault();
			List<?> proxies = selector.select(codeBase.toURI());

			int index;
			// The first HTTP proxy with a socket address wins. If none qualifies, proxy stays
			// null, host and port stay unset, and the agent is launched with a null proxy.
			for (index = 0; index < proxies.size(); ++index) {
				Proxy p = (Proxy) proxies.get(index);

				System.out.println("DTI: Found proxy: " + p);

				// We only support HTTP proxies
				if (p.type() != Proxy.Type.HTTP) {
					continue;
				}
				if (!(p.address() instanceof InetSocketAddress)) {
					continue;
				}

				InetSocketAddress address = (InetSocketAddress) p.address();
				this.proxyHostName = address.getHostName();
				this.proxyPortValue = address.getPort();
				this.proxy = p;

				System.out.println("DTI: Using HTTP proxy: " + p);
				break;
			}
			
		
		} catch (Throwable e) {
			// Any failure, such as a code base that is not a valid URI, is only logged, so init
			// still creates the drop zone and sets ready.
			System.out.println("Failed to detect proxy settings:");
			e.printStackTrace();
		}
	}

	/**
	 * @return the configured proxy host, or null
	 */
	public String proxyHost() {
		return proxyHostName;
	}

	/**
	 * @return the configured proxy port, or null
	 */
	public String proxyPort() {
		// -1 is the unset value, returned as null; port 8080 gives "8080".
		if (this.proxyPortValue == -1) return null;
		return String.valueOf(this.proxyPortValue);	
	}


	public void destroy () {
		AsyncTaskDispatcher.stop ();
	}

	public synchronized void start() {
	     System.err.println ("DTI: Starting Applet");

	}

    public synchronized void stop() {
	     System.err.println ("DTI: Stopping Applet");

	     this.ready = false;

	     // Clearing the agent lets a later launchAgent or agentPortNumber call start a new one.
	     if (this.agent != null) {
		     this.agent.cancel ();
		     this.agent = null;
	     }

    }

    public String version() {
    		return VersionInfo.getVersion();
    }


    public String buildTime() {
    		return VersionInfo.getBuildDate();
    }

    public boolean dropZoneIsVisible(){
    		if (this.dropZone == null) {
    			return false;
    		}
    		// Gives the drop zone's busy state, or false before init has created the drop zone.
    		return this.dropZone.isBusy();
    }

    public void useHeavyDropZone() {
		// Only the first call replaces the drop zone; later calls find a TranslucentFrameView and
		// keep it.
		if (!(this.dropZone instanceof TranslucentFrameView)) {
			System.out.println("DTI: Converting drop zone to heavyweight");
			this.dropZone = new TranslucentFrameView(this);
		}
    }

    public void showDropZoneAt(int x, int y) {

        // Show the dropzone on the screen at the given coordinates
    		this.dropZone.showAt (x, y);
    }

    public void hideDropZone() {
		this.dropZone.hide();
    }

    public String droppedFiles() {

		if (this.dropZone == null) {
			return null;
		}
		List  files = this.dropZone.getItems ();
		// With no items, a drop zone that is not busy gives a files element with visible false; a
		// busy one gives null.
		if (files == null) {
			if (!this.dropZone.isBusy ()) {
				try {
					XmlStringWriter w = new XmlStringWriter ();
					w.push ("files");
					w.add ("visible", false);
					w.pop ();
					return w.document ();
				} catch (Throwable e) {
					return null;
				}
			}
			return null;
		}

		try {

			XmlStringWriter w = new XmlStringWriter ();

			w.push ("files");
			Iterator it = files.iterator();
			while (it.hasNext()) {
				File file = (File) it.next ();
				// Each file's listing is written into the same writer, inside the one files
				// element, in the list's order.
				FileListingTask listing = new FileListingTask (w, file);
				listing.executeAndWait ();
			}
			w.pop ();

			return w.document ();
		} catch (Throwable e) {
			// One failing file drops the whole result, giving null.
			e.printStackTrace();
			return null;
		}

    }

    public String isReady() {
    		System.out.println("DTI: Being asked if ready: " + ready);
    		return String.valueOf(ready);
    }

  
    /**
     * this method starts the helper with the specified image.
     * @param imagePath the fully qualified path to the image.
     */
    public void launchAgent(String imagePath) {
    	
    	// A second call returns here even when the first launch failed, because the agent stays
    	// set until stop or terminateAgent.
    	if (this.agent != null) {
    		// Already been called
    		return;
    	}

    	System.err.println ("DTI: Requested Launch: " + imagePath);

    	// The agent is launched asynchronously; callers poll
    	// agentPortNumber for the port.
    	this.agent = new AgentLaunchTask (imagePath, this.proxy);

    	this.agent.start ();
    	
    }

    public String agentPortNumber(String imagePath) {
    	
    	// The first call launches the agent. Later calls give "0" while it runs, null if it ended
    	// with an error, or its port as text, such as "5123".
    	this.launchAgent(imagePath);
    	
    	// Is it done?
    	if (this.agent.isDone()){
    		
    		// Yup, done
    		if (this.agent.getError () == null) {
    			return String.valueOf(this.agent.getPort ());
    		} else {
    			return null;
    		}
    		
    	} else {
    		
    		return "0";
    				
    	}
    }
	
	// Runs the request on the agent and waits for its result.
	public String sendRequestToAgent(String request){
		
		AgentServiceTask servicetask = new AgentServiceTask(request);
		// The caller waits here until the agent's result is ready.
		servicetask.executeAndWait();
        return servicetask.getResult();
	}
	
    public void terminateAgent() {
    	System.err.println ("DTI: Requested Termination");

    	// Create a task to terminate the agent.
    	(new AgentTerminateTask ()).start ();
    	
    	// The reference is dropped without waiting for the termination task, so the next
    	// agentPortNumber call launches a new agent.
    	this.agent=null;
    	
    }
}
