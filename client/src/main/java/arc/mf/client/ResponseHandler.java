/*
 * Callback for a service call: a reply element with its outputs, or an error.
 */
package arc.mf.client;

import arc.mf.client.xml.XmlElement;

import java.util.List;

public interface ResponseHandler {

    public void processResponse(XmlElement xe, List<Output> outputs);
    
    public void processError(Throwable se);
}
