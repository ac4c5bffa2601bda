/*
 * Sends one request string to the agent process as an async task and keeps its reply.
 */
package app.client;

public class AgentServiceTask extends AsyncTask {

    private String request;
    private String result;
    
    public AgentServiceTask(String request) {
        this.request = request;
        this.result = null;
    }
    
    @Override
    protected String doWork() {
        this.result = AgentProcess.query(this.request);
        return null;
    }
    
    /**
     * Returns null until doWork has run; unlike the base method, it neither starts the task nor
     * waits.
     */
    @Override
    public String getResult() {
        return this.result;
    }

    @Override
    public String taskName() {
        return "agent-service";
    }
}
