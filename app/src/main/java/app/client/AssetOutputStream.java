/*
 * Builds one asset upload request and exposes its content input as an OutputStream. The
 * constructor works out the asset path and chooses asset.create or asset.set. It fills the XML
 * arguments from the properties and attributes, then attaches an input bound to the namespace's
 * store. Bytes written here go straight into that input. Afterwards the caller either calls
 * complete(), which hands the request to the shared ParallelTransfer for sending, or abort(),
 * which closes the request instead.
 */
package app.client;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.client.ServiceRequest;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Date;

class AssetOutputStream extends OutputStream implements AssetStream {

	private ParallelTransfer transfer;
	private ServiceRequest request;
	private OutputStream stream; 
	
	public AssetOutputStream(ParallelTransfer transfer, ServerConnection connection, boolean retry,
                                 String path, AssetProperties properties, AssetAttributes attributes) 
            throws TransientFailure, ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, 
                   ExServer, ExSessionInvalid, ExSyntaxError, IOException {
		
		this.transfer = transfer;			
		String namespace = properties.getPath();			
		String assetName = properties.getName();
		// On Windows, backslash separators become forward slashes, and a forward slash already in
		// the path ends up doubled: a\b/c becomes a/b//c.
		if (File.separator.equals("\\")) {
			path = path.replace("/", "\\/");
			path = path.replace("\\", "/"); 
		}				
		String assetPath = null;
		// A retry or a missing asset name addresses the asset by the file path under the
		// namespace; otherwise the configured asset name replaces the file path.
		if (retry || assetName == null) {
			assetPath = StringUtils.join(namespace,path, "/");
		} else {
			assetPath = StringUtils.join(namespace,assetName, "/");
		}			
		// The content extension comes from the file path, even when the properties give the asset
		// a different name.
		String ext = FileUtils.getExtension(path);
		// When an asset id is set, the asset.set branch is always taken.
		if (properties.hasAssetId()) {
			
			retry = false;
		}				
		// asset.create is used only on a retry without an asset id, and it asks for the parent
		// namespace with create=true.
		if (retry) {
			PathParts part = StringUtils.splitPath(assetPath, '/', true);
			XmlStringWriter writer = new XmlStringWriter();
			if(part.parent != null) {
				writer.add("namespace", new String[] { "create", "true" }, part.parent);
			}				
			// Falls back to the last path segment, but a name in the properties still takes
			// precedence below.
			if (assetName == null) {
				assetName = part.name;
			}
			if (properties != null && properties.getName() != null) {
				writer.add("name", properties.getName());
			} else {
				writer.add("name", assetName);
			}
			if (properties != null) {
				if (properties.getType() != null) {
					writer.add("type", properties.getType());
				}
				if (properties.getModel() != null) {
					writer.add("model", properties.getModel());
				}
				if (properties.getDescription() != null) {
					writer.add("description", properties.getDescription());
				}
				if (properties.getGeoshape() != null) {
					writer.add(properties.getGeoshape());
				}
				if (properties.getMeta() != null) {
					// Read-only properties add allow-incomplete-meta ahead of the metadata itself.
					if (properties.isReadOnly())
						writer.add("allow-incomplete-meta", "true");
					writer.add(properties.getMeta());
				}
				if (properties.getExtraMeta() != null) {
					writer.add(properties.getExtraMeta());
				}		
			}
			if (attributes.getLogicalName() != null) {
				writer.add("lctype", attributes.getLogicalName());
			}
			if (attributes.getEncapsulation() != null) {
				writer.add("ctype", attributes.getEncapsulation());
			}
			if (ext != null) {
				writer.add("cext", ext);
			}
			// A value of -1 means unset; any other value is epoch milliseconds turned into a Date.
			if (attributes.getTimestamp() != -1) {
				writer.add("castime", new Date(attributes.getTimestamp()));
			}
			if (attributes.getCaeTime() != -1) {
				writer.add("caetime", new Date(attributes.getCaeTime()));
			}
			this.request = new ServiceRequest(connection, "asset.create", writer.document(), 1);
		}
		else {
			XmlStringWriter writer = new XmlStringWriter();			
			// Without an asset id, the asset is addressed as path= plus the asset path, for example
			// path=/ns/file.txt.
			if (properties != null && properties.hasAssetId()) {
				writer.add("id", properties.getAssetId());
			} else {
				writer.add("id", "path=" + assetPath);
			}
			if (properties != null) {
				if (properties.getType() != null) {
					writer.add("type", properties.getType());
				}
				if (properties.getDescription() != null) {
					writer.add("description", properties.getDescription());
				}
				if (properties.getGeoshape() != null) {
					writer.add(properties.getGeoshape());
				}
				if (properties.getMeta() != null) {
					if (properties.isReadOnly())
						writer.add("allow-incomplete-meta", "true");
					writer.add(properties.getMeta());
				}
			}
			if (attributes.getLogicalName() != null) {
				writer.add("lctype", attributes.getLogicalName());
			}
			if (attributes.getEncapsulation() != null) {
				writer.add("ctype", attributes.getEncapsulation());
			}
			if (ext != null) {
				writer.add("cext", ext);
			}
			this.request = new ServiceRequest(connection, "asset.set", writer.document(), 1);
		}			
		this.request.setChunkLimit(properties.getChunkLimit());
		// The store reference is asset: followed by the namespace's store name.
		this.stream = this.request.addInput(attributes.getEncapsulation(), null, buildStoreReference(connection, properties), Long.MAX_VALUE);
	}

	@Override
	public void write(int b) throws IOException {
		stream.write(b);
	}

	@Override
	public void write(byte bytes[], int off, int len) throws IOException {
		stream.write(bytes, off, len);
	}

	@Override
	public void close() throws IOException {
		// The stream is cleared after the first close, so a second close does nothing, and a write
		// after close fails with NullPointerException.
		if (stream == null) {
			return;
		} else {
			stream.close();			
			stream = null;
			return;
		}
	}
	
	/**
	 * Asks the server for the store name of the target namespace, or of / when none is set, with
	 * one extra call per stream; a ConnectException becomes a TransientFailure, while other errors
	 * pass through as declared.
	 */
	private String buildStoreReference(ServerConnection connection, AssetProperties properties) throws TransientFailure, ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExSyntaxError, IOException {
		String namespace = properties != null && properties.getPath() != null ? properties.getPath() : "/";
		XmlStringWriter writer = new XmlStringWriter();
		writer.add("namespace", namespace);
		try {
			String store = connection.execute("asset.namespace.store.name", writer.document()).selectText("store");
			return "asset:" + store;
		} catch (ConnectException e) {
			throw new TransientFailure(e); 
		} 
	}
	
    /**
     * Closes the request without dispatching it, for an upload that will not be completed.
     */
    public void abort() throws IOException {
        this.request.close();    
    }
    
    /**
     * May block inside dispatch until a request slot is free, and rethrows an earlier upload
     * failure from the transfer.
     */
    public void complete() {
        transfer.dispatch(this.request);
    }

    public OutputStream getOutputStream() {
        return this;
    }
}
