package arc.mf.dti.agent.client;

public class DTIClient$ExServiceError extends Throwable {

	public DTIClient$ExServiceError(String version, String error, String message) {
		super("Server [version: " + version + "]: " + error + ": " + message);
		this.serverVersion = version;
		this.error = error;
		this.message = message;
	}

	private String serverVersion;
	private String error;
	private String message;

}
