package arc.mf.dti.agent;

public class ApplicationManager$ExNoDesktop extends Throwable {

	public ApplicationManager$ExNoDesktop() {
		super("Desktop integration is not supported with current JVM. A specific application must be specified.");
	}

}
