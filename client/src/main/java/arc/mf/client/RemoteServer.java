/*
 * Sends service calls to the server and keeps one shared static session: the session id, domain,
 * user, a per-session sequence counter, and a per-service record of whether abort works. A call
 * from execute is either routed to PluginRemoteServer, parked with the logon handler when there is
 * no session, or sent by sendRequestToServer. sendRequestToServer picks the local agent, a form
 * upload or an AJAX call. AJAX replies come back through ServiceHandler to processResponse. That
 * method either hands the request to the caller's handler or, when the session has expired, clears
 * the session and gives the request back to the logon handler. setLogonHandler must be called
 * before any execute made without a session.
 */
package arc.mf.client;

import arc.mf.client.dti.DTI;
import arc.mf.client.file.LocalFile;
import arc.mf.client.form.FormRequest;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.xhr.AjaxRequest;
import arc.mf.client.xhr.AjaxRequestFactory;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Utility class for accessing the Mediaflux server.
 *
 */
public class RemoteServer {
	
    /**
     * The URL to service port on the web server.
     */
    public static final String SVC_URL = "/__mflux_svc__/";

    /**
     * Wraps the caller's logon handler. On success it stores the session id and tells the local
     * agent the server address. It then completes the caller with (null, null) whatever the agent
     * answers. Logon errors are passed straight through.
     */
    private static final class LogonServiceHandler implements ResponseHandler {
        
        private ResponseHandler _rh;
    
        public LogonServiceHandler(ResponseHandler rh) {
            _rh = rh;
        }
        
        @Override
        public void processResponse(XmlElement xe, List<Output> outputs) {
            // The id comes from the reply's "session" element. It is stored before the agent call,
            // so requests issued from then on are wrapped with it.
            String sid = xe.value("session");
            setSessionId(sid);
            // The agent's result is ignored: a failure here never turns a successful logon into an
            // error.
            LocalAgent.sendServerAddressToAgent(true, new ResponseHandler(){
                @Override
                public void processError(Throwable se) {
                    // Always complete OK
                    _rh.processResponse(null, null);
                }
                
                @Override
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    // Always complete OK
                    _rh.processResponse(null, null);
                }
            });
        }
        
        @Override
        public void processError(Throwable se) {
            _rh.processError(se);
        }  
    }
    
    
    /**
     * Consulted when execute finds no session and when a reply reports an expired session.
     */
    private static LogonHandler _lh = null;
    private static String _sid = null;
    private static String _domain = null;
    private static String _user = null;
    /**
     * Next sequence number for a session request; reset to 1 whenever the session is cleared.
     */
    private static int _seq = 1;
    /**
     * Keyed by service name. A missing or true entry lets abort and status queries be sent; false
     * suppresses both for that service.
     */
    private static Map<String, Boolean> _canAbort = new HashMap<String, Boolean>();

    /**
     * Also initializes the plugin side, so this is the setup call for both environments.
     */
    public static void setLogonHandler(LogonHandler lh) {
        _lh = lh;
        PluginRemoteServer.initialize();
    }
    
    /**
     * Checks only the local id, even in a plugin environment where sessionId() answers
     * differently.
     */
    public static boolean haveSession() {
        if (_sid == null) return false;
        return true;
    }

    public static String sessionId() {
        if (Plugin.isPluginEnvironment()) {
            return PluginRemoteServer.sessionId();
        }
        return _sid;
    }
    
    private static void setSessionId(String sid) {
        _sid = sid;
    }
    
    public static String domain() {
        return _domain;
    }
    
    public static String user() {
        return _user;
    }
    
    /**
     * The request is sent with no session and sequence 0, so createRequestXML emits system.logon
     * directly with its arguments wrapped in <args>. The domain and user are recorded before any
     * reply arrives.
     */
    public static ServiceRequest logon(String domain, String user, String password, ResponseHandler rh) {
        XmlStringWriter w = new XmlStringWriter();
        w.add("app", null, "WEB");
        w.add("domain", null, domain);
        w.add("user", null, user);
        w.add("password", null, password);
        _sid = null;
        _domain = domain;
        _user = user;
        return sendRequestToServer(null, null, 0, "system.logon", w.document(), null, 0, new LogonServiceHandler(rh));
    }
    
    public static ServiceRequest execute(String service, ResponseHandler rh) {
        return execute(service, null, 0, rh);
    }
    
    public static ServiceRequest execute(String service, String args, ResponseHandler rh) {
        return execute(service, args, 0, rh);
    }
    
    public static ServiceRequest execute(String service, String args, List<LocalFile> inputs, ResponseHandler rh) {
        return execute(service, args, inputs, 0, rh);
    }

    
    public static ServiceRequest execute(String service, String args, int nbOutputs, ResponseHandler rh) {
        return execute(service, args, null, nbOutputs, rh);
    }

    /**
     * With inputs and nbOutputs left at their defaults (null and 0) by the overloads, this is the
     * single path every execute variant reaches.
     */
    public static ServiceRequest execute(String service, String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
        if (Plugin.isPluginEnvironment()) {
            return PluginRemoteServer.execute(service, args, inputs, nbOutputs, rh);
        }
        
        ServiceRequest sr = new ServiceRequest(SVC_URL, false, service, args, inputs, nbOutputs, rh);
        // With no session the request is not sent: it is handed to the logon handler and returned
        // with sequence id -1. An AssertionError is thrown when no handler is set.
        if (_sid == null)  {
            if (_lh == null) {
                throw new AssertionError("No logon handler has been set for RemoteServer");
            }
            _lh.processLogon(sr);
            return sr;
        }
        
        // Post-increment: the first request after logon uses 1, the next 2, and so on.
        return sendRequestToServer(sr, _sid, _seq++, service, args, inputs, nbOutputs, rh);
    }

    /**
     * Sent outside any session and never parked for logon, yet it still consumes a sequence
     * number.
     */
    public static ServiceRequest anonymousExecute(String service, String args, ResponseHandler rh) {
        ServiceRequest sr = new ServiceRequest(SVC_URL, false, service, args, null, 0, rh);
        return sendRequestToServer(sr, null, _seq++, service, args, null, 0, rh);
    }

    public static void logoff() {
        logoff(null);
    }
    
    /**
     * Does nothing without a session. The local session state is cleared right after sending,
     * without waiting for the reply, and rh may be null.
     */
    public static void logoff(ResponseHandler rh) {
        if (_sid == null) return;
        sendRequestToServer(null, _sid, _seq++, "system.logoff", null, null, 0, rh);
        loggedOff();
    }
    
    private static void loggedOff() {
        _sid = null;
        _domain = null;
        _user = null;
        _seq = 1;
    }
    
    public static String iconUrl(long id, int version, int size) {
        return "/mflux/icon.mfjp?_skey="+sessionId()+"&id="+id+"&version="+version+"&size="+size;
    }
    
    /**
     * The extension is the text after the last dot, for example "scan.tar.gz" gives ext=gz. A name
     * with no dot, such as "README", asks for the content/unknown icon instead.
     */
    public static String iconUrlForFile(String filename, int size) {
        int idx = filename.lastIndexOf('.');
        if (idx == -1) {
            return "/mflux/icon.mfjp?_skey="+sessionId()+"&type=content/unknown&size="+size;
        }
        String ext = filename.substring(idx+1);
        return "/mflux/icon.mfjp?_skey="+sessionId()+"&ext="+ext+"&size="+size;
    }
    
    public static String inlineContentUrl(long id, int version) {
        return "/mflux/content.mfjp?_skey="+sessionId()+"&id="+id+"&version="+version+"&disposition=inline";
    }
    
    public static String attachmentContentUrl(long id, int version) {
        return "/mflux/content.mfjp?_skey="+sessionId()+"&id="+id+"&version="+version+"&disposition=attachment";
    }
    
    public static String imagePyramidTileUrl(long id, int version, int zoom, long x, long y) {
        return "/mflux/iptile.mfjp?_skey="+sessionId()+"&id="+id+"&version="+version+
               "&zoom="+zoom+"&x="+x+"&y="+y;
    }
    
    /**
     * Used to resend a ServiceRequest. It takes the current session and the next sequence number
     * without the logon check that the public execute does.
     */
    protected static void execute(ServiceRequest sr) {
        sendRequestToServer(sr, _sid, _seq++, sr.service(), sr.arguments(), sr.inputs(), sr.nbOutputs(), sr.responseHandler());
    }
    
    /**
     * Asks the server to abort the task whose id is the request's sequence id. If the service is
     * recorded as not abortable, nothing is sent and ah is never called.
     */
    protected static void abort(final ServiceRequest sr, final ServiceAbortHandler ah) {
        Boolean ca = _canAbort.get(sr.service());
        if (ca == null || ca) {
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", sr.sequenceId());
            w.add("if-possible", true);
            // The abort call itself uses sequence -1, so it does not advance _seq.
            sendRequestToServer(null, _sid, -1, "system.session.task.abort", w.document(), null, 0, new ResponseHandler(){
                
                @Override
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    String status = xe.value("status");
                    ServiceAbortHandler.Outcome outcome;
                    // "task-not-found" is taken as the task having already finished, hence
                    // COMPLETED. "service-not-found" and any unknown status count as FAILED.
                    if (status.equals("aborted")) {
                        outcome = ServiceAbortHandler.Outcome.ABORTED;
                    } else if (status.equals("task-not-found")) {
                        outcome = ServiceAbortHandler.Outcome.COMPLETED;
                    } else if (status.equals("service-not-found")) {
                        outcome = ServiceAbortHandler.Outcome.FAILED;
                    } else if (status.equalsIgnoreCase("abort-not-supported")) {
                        outcome = ServiceAbortHandler.Outcome.ABORT_NOT_SUPPORTED;
                    } else {
                        outcome = ServiceAbortHandler.Outcome.FAILED;
                    }
                    // Only ABORTED and COMPLETED keep the service abortable. Any other outcome
                    // stops future abort and status queries for that service name.
                    switch (outcome) {
                    case ABORTED:
                    case COMPLETED:
                        _canAbort.put(sr.service(), true);
                        break;
                    default:
                        _canAbort.put(sr.service(), false);
                        break;
                    }
                    if (ah != null) {
                        ah.abort(outcome, null);
                    }
                }
                
                @Override
                public void processError(Throwable se) {
                    if (ah != null) {
                        ah.abort(ServiceAbortHandler.Outcome.FAILED, se);
                    }
                }
            });
        }
    }
    
    /**
     * Asks the server to describe the task named by the request's sequence id. It is skipped, with
     * sh never called, when the service is recorded as not abortable.
     */
    protected static void status(final ServiceRequest sr, final ServiceStatusHandler sh) {
        Boolean ca = _canAbort.get(sr.service());
        if (ca == null || ca) {
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", sr.sequenceId());
            w.add("if-possible", true);
            sendRequestToServer(null, _sid, -1, "system.session.task.describe", w.document(), null, 0, new ResponseHandler(){
                
                @Override
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    // A missing "task" element, a task element that fails to parse, or a transport
                    // error all reach sh as null.
                    ServiceTask st = null;
                    XmlElement te = xe.element("task");
                    if (te != null) {
                        try {
                            st = new ServiceTask(te);
                        } catch (Throwable t) {
                            // Ignore
                        }
                    }
                    if (sh != null) {
                        sh.status(st);
                    }
                }
                
                @Override
                public void processError(Throwable se) {
                    if (sh != null) {
                        sh.status(null);
                    }
                }
            });
        }
    }
    
    /**
     * A request counts as carrying input only if at least one input has a path. Such a request
     * goes to the local agent when DTI is enabled and as a form otherwise. The agent path is given
     * neither the session, the sequence number nor r. Everything else goes over AJAX.
     */
    private static ServiceRequest sendRequestToServer(ServiceRequest r, String sid, int seq, String service, 
                                                      String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
        if (haveAnInput(inputs)) {
            if (DTI.enabled()) {
                return LocalAgent.executeRemoteService(service, args, inputs, nbOutputs, rh);
            } else {
                return FormRequest.sendRequestToServer(r, sid, seq, service, args, inputs, nbOutputs, rh);
            }
        } else {
            return sendAJAXRequestToServer(r, sid, seq, service, args, nbOutputs, rh);
        }
    }
    
    private static boolean haveAnInput(List<LocalFile> inputs) {
        // An empty list, or one whose entries all have null paths, returns false.
        if (inputs == null) return false;
        for (LocalFile f : inputs) {
            if (f.path() != null) {
                return true;
            }
        }
        return false;
    }
    
    private static ServiceRequest sendAJAXRequestToServer(ServiceRequest r, String sid, int seq, String service,
            String args, int nbOutputs, ResponseHandler rh) {
        // Without a request object the default service URL is used, same-domain.
        String url = r == null ? SVC_URL : r.url();
        boolean crossDomain = r == null ? false : r.crossDomain();
        return sendAJAXRequestToServer(url, crossDomain, r, sid, seq, service, args, nbOutputs, rh);
    }
    
    /**
     * Builds the request XML, attaches a new AJAX request to r (creating r if needed) and sends
     * it. setXHR first aborts any earlier transfer still attached to r.
     */
    public static ServiceRequest sendAJAXRequestToServer(String url, boolean crossDomain, ServiceRequest r, String sid, int seq, String service,
                                                         String args, int nbOutputs, ResponseHandler rh) {
        String request = createRequestXML(sid, seq, service, args, nbOutputs);
        AjaxRequest ar = AjaxRequestFactory.create(crossDomain);
        if (r == null) {
            r = new ServiceRequest(url, crossDomain, service, args, null, nbOutputs, rh);
        }
        r.setXHR(ar);
        try {
            // If opening fails, the error goes to rh and null is returned; r keeps its old
            // sequence id.
            ar.open(url);
        } catch (Throwable t) {
            rh.processError(t);
            return null;
        }
        ar.send(request, new ServiceHandler(r, rh));
        // Set after sending, so a later abort or status refers to this sequence number.
        r.setSequenceId(seq);
        return r;
    } 


    /**
     * With a session the call is wrapped in service.execute with reply "last". For example, sid
     * "S", seq 3, service "asset.get", args "<id>5</id>" and one output give <request><service
     * name="service.execute" session="S" seq="3"><args><reply>last</reply><service
     * name="asset.get"
     * outputs="1"><id>5</id></service><outputs-via>session</outputs-via></args></service></request>.
     * Without a session, the same call with no outputs gives <request><service
     * name="asset.get"><args><id>5</id></args></service></request>.
     */
    public static String createRequestXML(String sid, int seq, String service,
            String args, int nbOutputs) {
        String request = "<request>";
        if (sid != null) {
            request += "<service name=\"service.execute\"";
            request += " session=\""+sid+"\" seq=\""+seq+"\"";
            request += '>';
            request += "<args>";
            request += "<reply>last</reply>";
        }
        request += "<service name=\""+service+"\"";
        if (nbOutputs > 0) {
            request += " outputs=\""+nbOutputs+"\"";
        }
        request += '>';
        if (args != null) {
            if (sid != null) {
                request += args;
            } else {
                request += "<args>"+args+"</args>";
            }
        } 
        request += "</service>";
        if (nbOutputs > 0) {
            request += "<outputs-via>session</outputs-via>";
        }        
        if (sid != null) {
            request += "</args>";
            request += "</service>";
        }
        request += "</request>";
        return request;
    }


	/**
	 * A reply with no type attribute is dropped silently: the request is not completed and no
	 * handler is called.
	 */
	public static void processResponse(XmlElement xe, ServiceRequest r, ResponseHandler rh) {
            String type = xe.value("/response/reply/@type");
            if (type == null) return;
            
            if (type.equalsIgnoreCase("error")) {
                XmlElement reply = xe.element("/response/reply");
                
                String sversion = reply.value("server/version");
                String etype = reply.value("error");
                boolean expired = false;
                // A logoff is not run again in a new session: its expired session is its error.
                boolean logoff = r.service().equals("system.logoff");
                Throwable exception = null;
                // Authentication failure becomes ExAuthenticationFailure. Either session-invalid
                // error type, server or client, marks the session expired, except for a logoff,
                // which then falls through to ExServiceError.
                if (etype.equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailure")) {
                    exception = new ExAuthenticationFailure();
                } else if (etype.equalsIgnoreCase("arc.mf.server.Session$ExSessionInvalid") && !logoff) {
                    expired = true;
                } else if (etype.equalsIgnoreCase("arc.mf.client.ServerClient$ExSessionInvalid") && !logoff) {
                    expired = true;
                } else {
                    // Any other error keeps the server's error class, its sclass values, message
                    // and stack in an ExServiceError.
                    List<String> scls = reply.values("sclass");
                    String message = reply.value("message");
                    String stack = reply.value("stack");

                    // Drop the context section from the message
            if (message != null) {
            final String CTXTMSG = "\nContext:\n"; 
            // For example, "Bad id\nContext:\nasset.get" becomes "Bad id".
            int idx = message.indexOf(CTXTMSG);
                        if (idx != -1) {
                message = message.substring(0,idx);
                        }
            }

                    exception = new ExServiceError(sversion, r.service(), etype, scls,message, stack);
                }
                // The session is cleared the same way as loggedOff, and the request goes back to
                // the logon handler. It is not marked complete, and rh hears nothing yet.
                if (expired) {
                    _sid = null;
                    _domain = null;
                    _user = null;
                    _seq = 1;
                    // Its sequence id named a task of the old session: the resend must not abort
                    // that id in the new one.
                    r.setSequenceId(-1);
                    _lh.processLogon(r);
                } else {
                    r.setComplete();
                    if (rh != null) {
                        rh.processError(exception);
                    }
                }
            } else {
                Vector<Output> outputs = null;
                XmlElement re = xe.element("/response/reply/result");
                
                // When outputs were requested, the reply must name an output id. A missing id (-1)
                // or one that is not numeric completes the request with an error.
                if (r.nbOutputs() > 0) {
                    long oid;
                    try {
                        oid = re.longValue("outputs/id", -1);
                    } catch (Throwable t) {
                        r.setComplete();
                        rh.processError(new Exception("Expected output data, but output (id) cannot be retrieve as a long integer: " + 
                                re.value("outputs/id")));
                        return;
                    }
                    if (oid == -1) {
                        r.setComplete();
                        rh.processError(new Exception("Expected output data, but no data generated."));
                        return;
                    }
                    outputs = new Vector<Output>(1);
                    // The output is bound to the current session id.
                    outputs.add(new Output(_sid, oid));
                }
                // When the result wraps a nested "response" element, that inner element is what
                // the handler receives.
                XmlElement rre = re.element("response");
                if (rre != null) {
                    re = rre;
                }
                // setComplete sets the aborted flag, so later abort() and execute() calls on this
                // request do nothing.
                r.setComplete();                
                // rh may be null here, as for a plain logoff.
                if (rh != null) {
                  rh.processResponse(re, outputs);
                }
            }
        }
}
