package arc.network;

public class HostAddress$ExNotFound extends Throwable {

	public HostAddress$ExNotFound(String hostName) {
		super ("DNS entry not found for host: " + hostName);
	}

}
