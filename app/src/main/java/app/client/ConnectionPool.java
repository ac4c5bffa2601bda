/*
 * Reuses server connections last-in first-out. acquire pops an idle connection or wraps a new one
 * in a PooledConnection, and a normal disconnect of that wrapper pushes it back. The pool has no
 * size limit.
 */
package app.client;

import arc.mf.client.ServerClient;

import java.io.IOException;
import java.util.Stack;

public class ConnectionPool {
	
	private ServerClient client;
	private Stack connections;
	
	public ConnectionPool(ServerClient client) {
		this.client = client;
		this.connections = new Stack();
	}
	
	public ServerClient getClient() {
		return this.client;
	}
	
	public synchronized ServerConnection acquire() throws IOException {
		ServerConnection connection;
		if(this.connections.isEmpty()) {
			connection = new PooledConnection(this, client.createConnection());
		}
		else {
			connection = (ServerConnection)this.connections.pop(); 
		}
		return connection;
	}
	
	public synchronized void closeAll() throws IOException {
		while (!this.connections.isEmpty()) {
			((PooledConnection) this.connections.pop()).getDelegate().onDisconnect(true);
		}
	}

	final synchronized void release(ServerConnection connection) {
		this.connections.push(connection);
	}
}
