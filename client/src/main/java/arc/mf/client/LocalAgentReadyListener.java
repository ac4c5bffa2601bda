package arc.mf.client;

/**
 * Told when the local agent becomes available (enabled) and when it goes away or fails to start
 * (disabled).
 */
public interface LocalAgentReadyListener {

    public void enabled();

    public void disabled();
}
