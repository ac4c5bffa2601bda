package arc.mf.client.form;

import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.file.BrowserFile;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xhr.AjaxRequest;
import arc.mf.client.xhr.AjaxRequestFactory;
import arc.mf.client.xhr.AjaxResponseHandler;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.JavaScriptObject;

import java.util.List;

/**
 * Sends a service request with input files when there is no local agent: a multipart/form-data
 * POST to the service URL, the request XML in the field "request" and each input, in order, in a
 * field "file". Only files the browser holds can be sent this way.
 */
public class FormRequest {

    public static ServiceRequest sendRequestToServer(ServiceRequest r, String sid, int seq, String service,
            String args, List<LocalFile> inputs, int nbOutputs, final ResponseHandler rh) {
        String url = r == null ? RemoteServer.SVC_URL : r.url();
        if (r == null) {
            r = new ServiceRequest(url, false, service, args, inputs, nbOutputs, rh);
        }
        JavaScriptObject form = createForm();
        append(form, "request", RemoteServer.createRequestXML(sid, seq, service, args, nbOutputs));
        for (LocalFile f : inputs) {
            if (f.path() == null) {
                continue;
            }
            if (!f.isBrowserObject()) {
                rh.processError(new Exception("Cannot read local file " + f.path() + " without the local agent."));
                return r;
            }
            appendFile(form, "file", ((BrowserFile) f).file(), f.name());
        }
        AjaxRequest ar = AjaxRequestFactory.create(false);
        try {
            ar.open(url);
        } catch (Throwable t) {
            rh.processError(t);
            return null;
        }
        final ServiceRequest sr = r;
        ar.send(form, new AjaxResponseHandler() {
            public void processResponse(XmlElement re) {
                RemoteServer.processResponse(re, sr, rh);
            }

            public void processError(Throwable t) {
                rh.processError(t);
            }
        });
        for (LocalFile f : inputs) {
            f.consumed();
        }
        return r;
    }

    private static native JavaScriptObject createForm() /*-{
        return new $wnd.FormData();
    }-*/;

    private static native void append(JavaScriptObject form, String name, String value) /*-{
        form.append(name, value);
    }-*/;

    private static native void appendFile(JavaScriptObject form, String name, JavaScriptObject file, String fileName) /*-{
        form.append(name, file, fileName);
    }-*/;
}
