package arc.network;

/**
 * thrown when the end of the stream is reached before it is expected.
 */

public class Network$ExEOS extends Network$ExIO {

	public Network$ExEOS() {
		super("Unexpected end of stream");
	}

	public Network$ExEOS(String msg) {
		super(msg);
	}

}
