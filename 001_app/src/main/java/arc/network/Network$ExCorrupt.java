package arc.network;

/**
 * thrown when an error is encountered while parsing an incomming message.
 */

public class Network$ExCorrupt extends Exception {

	public Network$ExCorrupt(String message) {
		super("Input message is corrupt: " + message);
	}

}
