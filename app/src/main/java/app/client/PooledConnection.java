/*
 * Stands in for a real server connection, forwarding packet sending, reply reading and connect
 * handling to it. A normal disconnect returns the wrapper to its ConnectionPool for reuse instead
 * of closing anything. A disconnect after an error closes the underlying connection and leaves the
 * wrapper out of the pool.
 */
package app.client;

import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExRetry;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;

public class PooledConnection extends ServerConnection {
	
	private ConnectionPool pool;
	private ServerConnection delegate;
	
	public PooledConnection(ConnectionPool pool, ServerConnection connection) {
		super(pool.getClient());
		this.pool = pool;
		this.delegate = connection;
	}
	
	public ServerConnection getDelegate() {
		return this.delegate;
	}
	
	@Override
	protected ReplyReader receiveReply() throws ExRetry {
		return this.delegate.receiveReply();
	}

	@Override
	protected void sendPacket(final MultiPartRequest request, 
			final TraversalListener tl) 
                    throws ExRetry, IOException {
		this.delegate.sendPacket(request, tl);
	}	

	@Override
	protected void onConnected(final ServerConnection conn, final boolean nested) 
                                  throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, 
                                         ExNotConnected, ExServer, ExSessionInvalid, ExInvalidPathSyntax, 
                                         ExSyntaxError, IOException {
		// Passes this wrapper rather than the conn argument, so the delegate's connect handling
		// sees the pooled connection.
		this.delegate.onConnected(this, nested);
    }

	@Override
	protected void onDisconnect(boolean error) throws IOException {
		// The wrapper is not pushed back here, so a connection that failed is never handed out
		// again.
		if (error) {
			this.delegate.onDisconnect(true);
		}
		else {
			this.pool.release(this);
		}
	}
 }
