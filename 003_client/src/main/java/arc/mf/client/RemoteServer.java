package arc.mf.client;

import arc.mf.client.ServiceAbortHandler.Outcome;
import arc.mf.client.dti.DTI;
import arc.mf.client.file.LocalFile;
import arc.mf.client.form.FormRequest;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.xhr.AjaxRequest;
import arc.mf.client.xhr.AjaxRequestFactory;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds one process-wide session in static fields and routes each service call to the plugin, the
 * local agent, a form upload or an AJAX request.
 */
public class RemoteServer {

    public static String SVC_URL = "/__mflux_svc__/";

    private static LogonHandler _lh = null;
    private static String _sid = null;
    private static String _domain = null;
    private static String _user = null;
    /**
     * Sequence number for session requests; the first one sent gets 1. It is reset to 1 whenever
     * the session is dropped, and abort and describe calls send -1 without advancing it.
     */
    private static int _seq = 1;

    /**
     * Per-service result of earlier abort calls. A missing entry or true means abort and describe
     * are still attempted; false stops both for that service.
     */
    private static Map<String, Boolean> _canAbort = new HashMap<String, Boolean>();

    private static class LogonServiceHandler implements ResponseHandler {

        private ResponseHandler _rh;

        public LogonServiceHandler(ResponseHandler rh) {

            _rh = rh;
        }

        public void processResponse(XmlElement result, List<Output> outputs) {
            // The session id is stored before the agent is told of the server, and the caller is
            // always answered with (null, null), even if the agent call fails.
            setSessionId(result.value("session"));
            LocalAgent.sendServerAddressToAgent(true, new ResponseHandler() {

                public void processResponse(XmlElement xe, List<Output> os) {
                    _rh.processResponse(null, null);
                }

                public void processError(Throwable t) {
                    _rh.processResponse(null, null);
                }
            });
        }

        public void processError(Throwable t) {
            _rh.processError(t);
        }
    }

    public static void setLogonHandler(LogonHandler lh) {
        _lh = lh;

        PluginRemoteServer.initialize();
    }

    public static boolean haveSession() {

        if (_sid == null) {
            return false;
        } else {
            return true;
        }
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

    public static ServiceRequest logon(String domain, String user,
            String password, ResponseHandler rh) {

        XmlStringWriter w = new XmlStringWriter();

        w.add("app", null, "WEB");
        w.add("domain", null, domain);
        w.add("user", null, user);
        w.add("password", null, password);

        // Clears the session first so that calls made while logon is pending go to the logon
        // handler rather than out with a stale id.
        _sid = null;
        _domain = domain;
        _user = user;

        // A null session id makes the logon a bare request with no service.execute wrapper, so the
        // 0 sequence is never sent.
        ServiceRequest request = sendRequestToServer(null, null, 0,
                "system.logon", w.document(), null, 0, new LogonServiceHandler(
                        rh));

        return request;
    }

    public static ServiceRequest execute(String service, ResponseHandler rh) {
        return execute(service, null, 0, rh);
    }

    public static ServiceRequest execute(String service, String args,
            ResponseHandler rh) {
        return execute(service, args, 0, rh);
    }

    public static ServiceRequest execute(String service, String args,
            List<LocalFile> inputs, ResponseHandler rh) {
        return execute(service, args, inputs, 0, rh);
    }

    public static ServiceRequest execute(String service, String args,
            int nbOutputs, ResponseHandler rh) {
        return execute(service, args, null, nbOutputs, rh);
    }

    public static ServiceRequest execute(String service, String args,
            List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {

        if (Plugin.isPluginEnvironment()) {

            return PluginRemoteServer.execute(service, args, inputs, nbOutputs,
                    rh);
        }

        ServiceRequest request = new ServiceRequest(SVC_URL, false, service,
                args, inputs, nbOutputs, rh);

        // Without a session the request is given to the logon handler and returned unsent, and no
        // sequence number is used.
        if (_sid == null) {

            if (_lh == null) {
                throw new AssertionError(
                        "No logon handler has been set for RemoteServer");
            }

            _lh.processLogon(request);

            return request;
        }

        return sendRequestToServer(request, _sid, _seq++, service, args, inputs,
                nbOutputs, rh);
    }

    public static ServiceRequest anonymousExecute(String service, String args,
            ResponseHandler rh) {

        ServiceRequest request = new ServiceRequest(SVC_URL, false, service,
                args, null, 0, rh);

        // A sequence number is used up here, but it only appears in the XML when a session id is
        // present.
        return sendRequestToServer(request, null, _seq++, service, args, null,
                0, rh);
    }

    public static void logoff() {
        logoff(null);
    }

    public static void logoff(ResponseHandler rh) {

        // Does nothing without a session, and the handler is not called.
        if (_sid == null) {
            return;
        }

        sendRequestToServer(null, _sid, _seq++, "system.logoff", null, null, 0,
                rh);

        // Local state is cleared as soon as the logoff is sent, without waiting for the reply.
        loggedOff();
    }

    private static void loggedOff() {
        _sid = null;
        _domain = null;
        _user = null;
        _seq = 1;
    }

    public static String iconUrl(long id, int version, int size) {

        StringBuilder sb = new StringBuilder();

        sb.append("/mflux/icon.mfjp?_skey=");
        sb.append(sessionId());
        sb.append("&id=");
        sb.append(id);
        sb.append("&version=");
        sb.append(version);
        sb.append("&size=");
        sb.append(size);

        return sb.toString();
    }

    public static String iconUrlForFile(String filename, int size) {

        // Only the text after the last dot is used, so "a.tar.gz" gives ext=gz and a name ending
        // in a dot gives an empty ext.
        int i = filename.lastIndexOf('.');

        StringBuilder sb = new StringBuilder();

        sb.append("/mflux/icon.mfjp?_skey=");

        if (i == -1) {
            sb.append(_sid);
            sb.append("&type=content/unknown&size=");
            sb.append(size);
        } else {
            sb.append(_sid);
            sb.append("&ext=");
            sb.append(filename.substring(i + 1));
            sb.append("&size=");
            sb.append(size);
        }
        return sb.toString();
    }

    public static String inlineContentUrl(long id, int version) {

        StringBuilder sb = new StringBuilder();

        sb.append("/mflux/content.mfjp?_skey=");
        sb.append(sessionId());
        sb.append("&id=");
        sb.append(id);
        sb.append("&version=");
        sb.append(version);
        sb.append("&disposition=inline");
        return sb.toString();
    }

    public static String attachmentContentUrl(long id, int version) {

        StringBuilder sb = new StringBuilder();

        sb.append("/mflux/content.mfjp?_skey=");
        sb.append(sessionId());
        sb.append("&id=");
        sb.append(id);
        sb.append("&version=");
        sb.append(version);
        sb.append("&disposition=attachment");
        return sb.toString();
    }

    public static String imagePyramidTileUrl(long id, int version, int zoom,
            long x, long y) {

        StringBuilder sb = new StringBuilder();

        sb.append("/mflux/iptile.mfjp?_skey=");
        sb.append(sessionId());
        sb.append("&id=");
        sb.append(id);
        sb.append("&version=");
        sb.append(version);
        sb.append("&zoom=");
        sb.append(zoom);
        sb.append("&x=");
        sb.append(x);
        sb.append("&y=");
        sb.append(y);
        return sb.toString();
    }

    protected static void execute(ServiceRequest request) {

        sendRequestToServer(request, _sid, _seq++, request.service(),
                request.arguments(), request.inputs(), request.nbOutputs(),
                request.responseHandler());
    }

    protected static void abort(final ServiceRequest request,
            final ServiceAbortHandler rh) {

        Boolean bb = _canAbort.get(request.service());

        // The null check must come first, because unboxing a null Boolean throws.
        if (bb == null || bb == true) {

            XmlStringWriter w = new XmlStringWriter();

            w.add("id", request.sequenceId());
            w.add("if-possible", true);

            // Sent with -1 so the request sequence is not advanced; the task is named by the
            // sequence id of the original request.
            sendRequestToServer(null, _sid, -1, "system.session.task.abort", w
                    .document(), null, 0, new ResponseHandler() {

                public void processResponse(XmlElement xe, List<Output> outs) {

                    Outcome outcome;

                    String status = xe.value("status");

                    // "task-not-found" means the task has already finished. Only ABORTED and
                    // COMPLETED keep the service abortable; any other status turns off both abort
                    // and status for it.
                    if (status.equals("aborted")) {
                        outcome = Outcome.ABORTED;
                    } else if (status.equals("task-not-found")) {
                        outcome = Outcome.COMPLETED;
                    } else if (status.equals("service-not-found")) {
                        outcome = Outcome.FAILED;
                    } else if (status.equalsIgnoreCase("abort-not-supported")) {
                        outcome = Outcome.ABORT_NOT_SUPPORTED;
                    } else {
                        outcome = Outcome.FAILED;
                    }

                    switch (outcome) {
                    case ABORTED:
                    case COMPLETED:
                        _canAbort.put(request.service(), true);
                        break;
                    default:
                        _canAbort.put(request.service(), false);
                    }

                    if (rh != null) {
                        rh.abort(outcome, null);
                    }
                }

                public void processError(Throwable t) {

                    if (rh != null) {
                        rh.abort(Outcome.FAILED, t);
                    }
                }
            });
        }
    }

    protected static void status(final ServiceRequest request,
            final ServiceStatusHandler rh) {

        Boolean bb = _canAbort.get(request.service());

        // Shares the abort cache, so after a failed abort the service's status is no longer
        // queried.
        if (bb == null || bb == true) {

            XmlStringWriter w = new XmlStringWriter();

            w.add("id", request.sequenceId());
            w.add("if-possible", true);

            sendRequestToServer(null, _sid, -1,
                    "system.session.task.describe", w.document(), null, 0,
                    new ResponseHandler() {

                        public void processResponse(XmlElement xe,
                                List<Output> outs) {

                            ServiceTask task = null;

                            XmlElement xt = xe.element("task");

                            if (xt != null) {

                                try {
                                    // A task element that cannot be parsed is passed on as a null
                                    // status.
                                    task = new ServiceTask(xt);
                                } catch (Throwable ex) {
                                }
                            }

                            if (rh != null) {
                                rh.status(task);
                            }
                        }

                        public void processError(Throwable t) {

                            if (rh != null) {
                                rh.status(null);
                            }
                        }
                    });
        }
    }

    private static ServiceRequest sendRequestToServer(ServiceRequest request,
            String sid, int seq, String service, String args,
            List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {

        // Only inputs with a path count. If any has one, the call becomes an upload through the
        // agent when DTI is enabled, or a form post otherwise; all other calls go by AJAX.
        if (haveAnInput(inputs)) {
            if (DTI.enabled()) {
                return LocalAgent.executeRemoteService(service, args, inputs,
                        nbOutputs, rh);
            } else {
                return FormRequest.sendRequestToServer(request, sid, seq,
                        service, args, inputs, nbOutputs, rh);
            }
        } else {
            return sendAJAXRequestToServer(request, sid, seq, service, args,
                    nbOutputs, rh);
        }
    }

    private static boolean haveAnInput(List<LocalFile> inputs) {

        if (inputs == null) {
            return false;
        }

        Iterator<LocalFile> i = inputs.iterator();

        while (i.hasNext()) {
            LocalFile lf = i.next();

            if (lf.path() != null) {
                return true;
            }
        }

        return false;
    }

    private static ServiceRequest sendAJAXRequestToServer(
            ServiceRequest request, String sid, int seq, String service,
            String args, int nbOutputs, ResponseHandler rh) {

        // Internal calls without a request use the default service URL and are never cross-domain.
        return sendAJAXRequestToServer(request == null ? SVC_URL : request
                .url(), request == null ? false : request.crossDomain(),
                request, sid, seq, service, args, nbOutputs, rh);
    }

    public static ServiceRequest sendAJAXRequestToServer(String url,
            boolean crossDomain, ServiceRequest request, String sid, int seq,
            String service, String args, int nbOutputs, ResponseHandler rh) {

        String xml = createRequestXML(sid, seq, service, args, nbOutputs);

        AjaxRequest xhr = AjaxRequestFactory.create(crossDomain);

        // Creates a request for logon, logoff and abort calls so the XHR and sequence id have
        // somewhere to be kept.
        if (request == null) {
            request = new ServiceRequest(url, crossDomain, service, args, null,
                    nbOutputs, rh);
        }

        request.setXHR(xhr);

        try {
            xhr.open(url);
        } catch (Throwable ex) {
            rh.processError(ex);
            return null;
        }

        xhr.send(xml, new ServiceHandler(request, rh));

        request.setSequenceId(seq);

        return request;
    }

    /**
     * Builds the request XML. With sid "S", seq 3, service "a.b", args "<x/>" and 1 output the
     * result is <request><service name="service.execute" session="S"
     * seq="3"><args><reply>last</reply><service name="a.b"
     * outputs="1"><x/></service><outputs-via>session</outputs-via></args></service></request>.
     * Without a sid it is <request><service name="a.b"
     * outputs="1"><args><x/></args></service><outputs-via>session</outputs-via></request>. Service
     * and args are inserted as they are, without escaping.
     */
    public static String createRequestXML(String sid, int seq, String service,
            String args, int nbOutputs) {

        String xml = "<request>";

        if (sid != null) {
            xml += "<service name=\"service.execute\"";
            xml += " session=\"" + sid + "\" seq=\"" + seq + "\"";
            xml += '>';
            xml += "<args>";
            xml += "<reply>last</reply>";
        }

        xml += "<service name=\"" + service + "\"";

        if (nbOutputs > 0) {
            xml += " outputs=\"" + nbOutputs + "\"";
        }

        xml += '>';

        // Inside service.execute the arguments become the inner service's children directly; only
        // a bare request wraps them in <args>.
        if (args != null) {
            if (sid != null) {
                xml += args;
            } else {
                xml += "<args>" + args + "</args>";
            }
        }

        xml += "</service>";

        if (nbOutputs > 0) {
            xml += "<outputs-via>session</outputs-via>";
        }

        if (sid != null) {
            xml += "</args>";
            xml += "</service>";
        }

        xml += "</request>";

        return xml;
    }

    public static void processResponse(XmlElement xe, ServiceRequest request,
            ResponseHandler rh) {

        String t = xe.value("/response/reply/@type");

        // A reply with no type is dropped: the request is not completed and no handler is called.
        if (t == null) {
            return;
        }

        if (t.equalsIgnoreCase("error")) {

            XmlElement xr = xe.element("/response/reply");

            String sversion = xr.value("server/version");
            String ename = xr.value("error");

            boolean retry = false;
            Exception e = null;

            if (ename.equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailure")) {

                e = new ExAuthenticationFailure();
            } else if (ename.equalsIgnoreCase("arc.mf.server.Session$ExSessionInvalid")) {

                // Both kinds of invalid-session error are retried rather than reported.
                retry = true;
            } else if (ename
                    .equalsIgnoreCase("arc.mf.client.ServerClient$ExSessionInvalid")) {

                retry = true;
            } else {

                List sclass = xr.values("sclass");

                String message = xr.value("message");
                String stack = xr.value("stack");

                if (message != null) {

                    // Keeps only the part of the message before its "\nContext:\n" section.
                    int i = message.indexOf("\nContext:\n");

                    if (i != -1) {
                        message = message.substring(0, i);
                    }
                }

                e = new ExServiceError(sversion, request.service(), ename,
                        sclass, message, stack);
            }

            if (retry) {

                // Drops the session like loggedOff and hands the same request to the logon
                // handler, so it is sent again after logon. The request is not marked complete,
                // and a logon handler must be set.
                _sid = null;
                _domain = null;
                _user = null;
                _seq = 1;

                _lh.processLogon(request);
            } else {

                request.setComplete();

                rh.processError(e);
            }
        } else {

            XmlElement xr = xe.element("/response/reply/result");

            Vector<Output> outputs = null;

            if (request.nbOutputs() > 0) {

                long id;

                try {
                    // A missing id gives the default -1, which is reported below as no data
                    // generated.
                    id = xr.longValue("outputs/id", -1);
                } catch (Throwable err) {

                    request.setComplete();

                    rh
                            .processError(new Exception(
                                    "Expected output data, but output (id) cannot be retrieve as a long integer: "
                                            + xr.value("outputs/id")));

                    return;
                }

                if (id == -1) {

                    request.setComplete();

                    rh
                            .processError(new Exception(
                                    "Expected output data, but no data generated."));

                    return;
                }

                outputs = new Vector<Output>(1);

                // The output is tied to the session current at this point.
                outputs.add(new Output(_sid, id));
            }

            // A nested response element, as returned inside service.execute, is unwrapped so the
            // handler sees the inner result.
            XmlElement xr2 = xr.element("response");

            if (xr2 != null) {
                xr = xr2;
            }

            request.setComplete();

            if (rh != null) {
                rh.processResponse(xr, outputs);
            }
        }
    }
}
