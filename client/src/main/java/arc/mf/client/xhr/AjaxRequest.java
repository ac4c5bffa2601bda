package arc.mf.client.xhr;

import arc.mf.client.xml.XmlDoc;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;
import com.google.gwt.xhr.client.XMLHttpRequest;

/**
 * One HTTP POST by XMLHttpRequest whose reply is an XML document.
 */
public class AjaxRequest {

    private boolean _crossDomain;
    private String _url;
    private XMLHttpRequest _xhr;

    protected AjaxRequest(boolean crossDomain) {
        _crossDomain = crossDomain;
    }

    public void open(String url) {
        _url = url;
        _xhr = XMLHttpRequest.create();
        _xhr.open("POST", url);
    }

    public void send(String body, AjaxResponseHandler rh) {
        // A cross-domain request is sent as plain text, so the browser sends it without first
        // asking the other origin for permission (CORS preflight).
        _xhr.setRequestHeader("Content-Type", _crossDomain ? "text/plain; charset=UTF-8" : "text/xml; charset=UTF-8");
        listen(rh);
        _xhr.send(body);
    }

    /**
     * Sends a form (FormData): the browser sets the multipart content type.
     */
    public void send(JavaScriptObject form, AjaxResponseHandler rh) {
        listen(rh);
        send(_xhr, form);
    }

    /**
     * The handler is not called once the request is aborted.
     */
    public void abort() {
        if (_xhr != null) {
            _xhr.clearOnReadyStateChange();
            _xhr.abort();
        }
    }

    private void listen(final AjaxResponseHandler rh) {
        _xhr.setOnReadyStateChange(new ReadyStateChangeHandler() {
            public void onReadyStateChange(XMLHttpRequest xhr) {
                if (xhr.getReadyState() != XMLHttpRequest.DONE) {
                    return;
                }
                xhr.clearOnReadyStateChange();
                if (xhr.getStatus() != 200) {
                    rh.processError(new Exception("Request to " + _url + " failed: HTTP status " + xhr.getStatus() + " " + xhr.getStatusText()));
                    return;
                }
                XmlElement re;
                try {
                    re = XmlDoc.parse(xhr.getResponseText());
                } catch (Throwable t) {
                    rh.processError(t);
                    return;
                }
                rh.processResponse(re);
            }
        });
    }

    private static native void send(XMLHttpRequest xhr, JavaScriptObject body) /*-{
        xhr.send(body);
    }-*/;
}
