/*
 * A service request that, unless already aborted, hands itself with its service, arguments, output
 * count and handler to DTI.sendRequestToApplet using sequence 1.
 */
package arc.mf.client;

import arc.mf.client.dti.DTI;

public class AppletServiceRequest extends ServiceRequest {

  public AppletServiceRequest(String url, boolean crossDomain, String service, String args, int nbOutputs, ResponseHandler rh) {
    super(url, crossDomain, service, args, null, nbOutputs, rh);
  }

  public void execute() {
    if (aborted()) {
      return;
    }
    DTI.sendRequestToApplet(this, 1, service(), arguments(), nbOutputs(), responseHandler());
  }

}
