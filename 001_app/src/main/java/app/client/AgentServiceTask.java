package app.client;

public class AgentServiceTask extends AsyncTask {

    private String serviceName;
    private String result;
    
    public AgentServiceTask(String serviceName) {
        this.serviceName = serviceName;
        this.result = null;
    }
    
    @Override
    protected String doWork() {
        this.result = AgentProcess.query(this.serviceName);
        return null;
    }
    
    @Override
    public String getResult() {
        return this.result;
    }

    @Override
    public String taskName() {
        return "agent-service";
    }
}
