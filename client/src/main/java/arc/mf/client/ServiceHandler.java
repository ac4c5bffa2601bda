/*
 * Passes AJAX replies to RemoteServer.processResponse, which handles both server errors and
 * results inside the reply. Transport failures go directly to the caller's handler, if one was
 * given.
 */
package arc.mf.client;

import arc.mf.client.xhr.AjaxResponseHandler;
import arc.mf.client.xml.XmlElement;

class ServiceHandler implements AjaxResponseHandler {
    
    private ServiceRequest _r;
    private ResponseHandler _rh;
    
    public ServiceHandler(ServiceRequest r, ResponseHandler rh) {
        _r = r;
        _rh = rh;
    }

    @Override
    public void processResponse(XmlElement re) {
        RemoteServer.processResponse(re, _r, _rh);
    }
    
    @Override
    public void processError(Throwable t) {
        // A plain logoff has no handler.
        if (_rh != null) {
            _rh.processError(t);
        }
    }
}
