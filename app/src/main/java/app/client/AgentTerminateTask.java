/*
 * Stops the agent process as an async task; it produces no result.
 */
package app.client;

public class AgentTerminateTask extends AsyncTask {

    @Override
    protected String doWork() {
        AgentProcess.stop();
        return null;
    }
        
    @Override
    public String taskName() {
        return "agent-terminate";
    }
}
