/*
 * Wraps a JavaScript request handle; aborting the request calls the handle's own abort function
 * through PluginRemoteServer.
 */
package arc.mf.client;

import com.google.gwt.core.client.JavaScriptObject;

public class PluginServiceRequest extends ServiceRequest {

  private JavaScriptObject _sr;

  public PluginServiceRequest(JavaScriptObject sr) {
    super(null, false, null, null, null, 0, null);
    _sr = sr;
  }

  public void abort(ServiceAbortHandler ah) {
    PluginRemoteServer.abort(_sr);
  }

}
