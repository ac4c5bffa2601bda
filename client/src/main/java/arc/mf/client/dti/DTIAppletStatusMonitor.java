package arc.mf.client.dti;

/**
 * Callbacks from the applet monitor, covering applet loading and then agent start-up.
 */
public interface DTIAppletStatusMonitor {

	/**
	 * Invoked if not ready.
	 * 
	 * @return true to keep checking, false to stop.
	 */
    public boolean appletIsNotReady(DTIApplet a);

    public void appletIsReady(DTIApplet a);

    public void appletFailedToLoad(DTIApplet a, String reason);

    /**
     * port is always positive.
     */
    public void agentIsReady(DTIApplet a, int port);

    /**
     * Invoked if not ready.
     * 
     * @return true to keep checking, false to stop.
     */
    public boolean agentIsNotReady(DTIApplet a);

    public void agentFailedToStart(DTIApplet a, String reason);
}
