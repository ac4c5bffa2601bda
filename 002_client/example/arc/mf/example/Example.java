package arc.mf.example;

import arc.mf.client.ExServiceError;
import arc.mf.client.LogonHandler;
import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceAbortHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.ServiceStatusHandler;
import arc.mf.client.ServiceTask;
import arc.mf.client.file.BrowserFile;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client library's example: index.html?user=U&password=P[&domain=D]&do=A1,A2,... runs the
 * actions in turn and writes a line for each outcome. Actions:
 * - logon: logs on; writes haveSession, sessionId, user and domain.
 * - execute: runs service with args (&service=S&args=XML), outputs (&outputs=N) and input files
 *   (&input=TEXT, each a file the browser holds); without a session the request goes to the
 *   logon handler, which logs on and then runs it.
 * - anonymous: runs service without a session.
 * - abort: starts service and at once aborts it.
 * - status: runs service, then asks the server for the state of its task.
 * - expire: ends the session on the server behind the client's back (as when it expires).
 * - logoff.
 * - content: fetches the asset's content (&id=ID&version=V) by the inline and attachment URLs.
 */
public class Example implements EntryPoint {

    private String[] _actions;
    private int _next = 0;
    private ServiceRequest _sr;

    public void onModuleLoad() {
        RemoteServer.setLogonHandler(new LogonHandler() {
            public void processLogon(final ServiceRequest sr) {
                log("logon handler: " + sr.service());
                RemoteServer.logon(param("domain", ""), param("user", ""), param("password", ""), new Handler("logon") {
                    public void processResponse(XmlElement xe, List<Output> outputs) {
                        sr.execute();
                    }
                });
            }
        });
        _actions = param("do", "").split(",");
        next();
    }

    private void next() {
        if (_next == _actions.length) {
            log("done");
            return;
        }
        String action = _actions[_next++];
        String service = param("service", null);
        String args = param("args", null);
        if (action.equals("logon")) {
            RemoteServer.logon(param("domain", ""), param("user", ""), param("password", ""), new Handler(action) {
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    done("logon: haveSession=" + RemoteServer.haveSession() + " sessionId=" + RemoteServer.sessionId()
                            + " user=" + RemoteServer.user() + " domain=" + RemoteServer.domain());
                }
            });
        } else if (action.equals("execute")) {
            RemoteServer.execute(service, args, inputs(), Integer.parseInt(param("outputs", "0")), new Handler(action));
        } else if (action.equals("anonymous")) {
            RemoteServer.anonymousExecute(service, args, new Handler(action));
        } else if (action.equals("abort")) {
            RemoteServer.execute(service, args, new Handler("aborted request", false)).abort(new ServiceAbortHandler() {
                public void abort(Outcome outcome, Throwable error) {
                    done("abort: " + outcome + (error == null ? "" : " " + describe(error)));
                }
            });
        } else if (action.equals("status")) {
            _sr = RemoteServer.execute(service, args, new Handler("described request", false) {
                public void processResponse(XmlElement xe, List<Output> outputs) {
                    super.processResponse(xe, outputs);
                    _sr.status(new ServiceStatusHandler() {
                        public void status(ServiceTask task) {
                            done("status: " + (task == null ? "null" : task.id() + " " + task.name() + " " + task.state()));
                        }
                    });
                }
            });
        } else if (action.equals("expire")) {
            RemoteServer.sendAJAXRequestToServer(RemoteServer.SVC_URL, false, null, RemoteServer.sessionId(), -1,
                    "system.logoff", null, 0, new Handler(action));
        } else if (action.equals("logoff")) {
            RemoteServer.logoff(new Handler(action));
            log("logoff: haveSession=" + RemoteServer.haveSession());
        } else if (action.equals("content")) {
            long id = Long.parseLong(param("id", "0"));
            int version = Integer.parseInt(param("version", "0"));
            fetch(RemoteServer.inlineContentUrl(id, version), RemoteServer.attachmentContentUrl(id, version));
        } else {
            done("unknown action: " + action);
        }
    }

    /**
     * Writes the reply (and the ids of outputs) or the error, then runs the next action.
     */
    private class Handler implements ResponseHandler {

        private String _action;
        private boolean _next;

        Handler(String action) {
            this(action, true);
        }

        /**
         * next is false for a request an action starts beside its own (abort, status).
         */
        Handler(String action, boolean next) {
            _action = action;
            _next = next;
        }

        public void processResponse(XmlElement xe, List<Output> outputs) {
            String line = _action + ": " + xe;
            if (outputs != null) {
                for (Output o : outputs) {
                    line += " output=" + o.id();
                }
            }
            end(line);
        }

        public void processError(Throwable se) {
            end(_action + " error: " + describe(se));
        }

        private void end(String line) {
            if (_next) {
                done(line);
            } else {
                log(line);
            }
        }
    }

    private void done(String line) {
        log(line);
        next();
    }

    /**
     * Writes "content: " and, per URL in turn, its disposition, the HTTP status and the text.
     */
    private void fetch(final String... urls) {
        final String[] texts = new String[urls.length];
        final int[] count = {0};
        for (int i = 0; i < urls.length; i++) {
            final int n = i;
            try {
                new RequestBuilder(RequestBuilder.GET, urls[n]).sendRequest(null, new RequestCallback() {
                    public void onResponseReceived(Request request, Response response) {
                        texts[n] = urls[n].substring(urls[n].indexOf("disposition=")) + " " + response.getStatusCode() + " " + response.getText();
                        if (++count[0] == urls.length) {
                            done("content: " + Arrays.asList(texts));
                        }
                    }

                    public void onError(Request request, Throwable e) {
                        done("content error: " + describe(e));
                    }
                });
            } catch (Throwable t) {
                done("content error: " + describe(t));
            }
        }
    }

    private static List<LocalFile> inputs() {
        List<String> texts = Window.Location.getParameterMap().get("input");
        if (texts == null) {
            return null;
        }
        List<LocalFile> files = new ArrayList<LocalFile>();
        for (int i = 0; i < texts.size(); i++) {
            files.add(new BrowserFile(createFile(texts.get(i), "input" + (i + 1) + ".txt")));
        }
        return files;
    }

    private static native JavaScriptObject createFile(String text, String name) /*-{
        return new $wnd.File([ text ], name, { type : "text/plain" });
    }-*/;

    private static String describe(Throwable t) {
        String name = t.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        if (t instanceof ExServiceError) {
            ExServiceError e = (ExServiceError) t;
            return name + " " + e.type() + ": " + e.message();
        }
        return name + ": " + t.getMessage();
    }

    private static String param(String name, String dv) {
        String v = Window.Location.getParameter(name);
        return v == null ? dv : v;
    }

    private static void log(String line) {
        Element log = Document.get().getElementById("log");
        log.setInnerText(log.getInnerText() + line + "\n");
    }
}
