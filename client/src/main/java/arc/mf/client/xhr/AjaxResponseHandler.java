package arc.mf.client.xhr;

import arc.mf.client.xml.XmlElement;

public interface AjaxResponseHandler {

    /**
     * The root element of the reply document.
     */
    public void processResponse(XmlElement root);

    /**
     * The request failed: no reply, an HTTP error, or a reply that is not XML.
     */
    public void processError(Throwable t);
}
