/*
 * Name and index passed with each executeOn call in the write path.
 */
package app.client;

public class ServerHandle {

	private String name;
	private int index;


	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}
}
