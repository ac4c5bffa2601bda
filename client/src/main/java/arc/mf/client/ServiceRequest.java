package arc.mf.client;

import arc.mf.client.file.LocalFile;
import arc.mf.client.xhr.AjaxRequest;

import java.util.List;

/**
 * Remote service request sent to server.
 *
 */
public class ServiceRequest {
    
    private String _url;
    private boolean _crossDomain;
    
    private ServiceContext _context;
    private String _service;
    private String _args;
    private List<LocalFile> _inputs;
    private int _nbOutputs;
    
    private ResponseHandler _rh;
    
    /**
     * Stays -1 until the request is sent over XHR. status() and the server-side abort depend on
     * it.
     */
    private long _seq;

    /**
     * Also set when a reply arrives (setComplete), so true means finished or cancelled. Either
     * way, execute() and abort() do nothing.
     */
    private boolean _aborted;
    private AjaxRequest _xr;
    
    /**
     * Constructs a new service request.
     * 
     * @param url The URL used to send service request
     * @param crossDomain Use cross domain request
     * @param service The name of the service being requested.
     * @param args Arguments for the service.
     * @param inputs Inputs for the service (if applicable).
     * @param nbOutputs Number of expected outputs (if applicable).
     * @param rh Response handler for processing service call results.
     */
    public ServiceRequest(String url, boolean crossDomain, String service, String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
        _url = url;
        _crossDomain = crossDomain;
        _context = null;
        
        _service = service;
        _args = args;
        _inputs = inputs;
        _nbOutputs = nbOutputs;
        _rh = rh;
        
        _seq = -1;
        _xr = null;
        _aborted = false;
    }

    
    /**
     * The URL used to send service request.
     */
    public String url() {
        return _url;
    }
    
    /**
     * Whether the request is sent cross domain.
     */
    public boolean crossDomain() {
        return _crossDomain;
    }
    
    /**
     * The context for this request, if any.
     */
    public ServiceContext context() {
        return _context;
    }
    
    /**
     * Set the context for this request (optional). Provides information about the
     * context of a service request. This will be provided in any exception that
     * is thrown.
     * 
     * @param context
     */
    public void setContext(ServiceContext context) {
        _context = context;
    }
    
    /**
     * The name of the service being requested.
     */
    public String service() {
        return _service;
    }
    
    /**
     * The arguments for the service. This is the XML fragment.
     */
    public String arguments() {
        return _args;
    }

    public List<LocalFile> inputs() {
        return _inputs;
    }
    
    /**
     * The number of outputs requested.
     */
    public int nbOutputs() {
        return _nbOutputs;
    }
    
    public ResponseHandler responseHandler() {
        return _rh;
    }
    
    public void status(ServiceStatusHandler sh) {
        // A request never sent, or sent by form or agent, answers null at once.
        if (_seq == -1) {
            sh.status(null);
            return;
        }
        RemoteServer.status(this, sh);
    }
    
    public void abort() {
        abort(null);
    }
    
    public void abort(ServiceAbortHandler ah) {
        // Does nothing before the first XHR send and after completion.
        if (_aborted) return;
        if (_xr == null) return;
        abortCurrentRequest(ah);
    }
    
    public boolean aborted() {
        return _aborted;
    }

    protected void setComplete() {
        _aborted = true;
    }
    
    public void execute() {
        if (_aborted) return;
        RemoteServer.execute(this);
    }
    
    /**
     * Cancels the XHR locally and, if the server knows the sequence id, also asks it to abort the
     * task.
     */
    protected void abortCurrentRequest(ServiceAbortHandler ah) {
        if (_xr != null) {
            _aborted = true;
            _xr.abort();
            // Send abort message to task
            if (_seq != -1) {
                RemoteServer.abort(this, ah);
            }
        }
    }
    
    
    protected long sequenceId() {
        return _seq;
    }

    protected void setSequenceId(long seq) {
        _seq = seq;
    }

    protected void setXHR(AjaxRequest xhr) {
        // A resend cancels whatever was still in flight, then clears the flag so the new send is
        // live.
        abortCurrentRequest(null);
        _xr = xhr;
        _aborted = false;
    }
}
