package arc.mf.example;

import arc.mf.client.ExServiceError;
import arc.mf.client.LocalAgent;
import arc.mf.client.LocalAgentReadyListener;
import arc.mf.client.LogonHandler;
import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceAbortHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.ServiceStatusHandler;
import arc.mf.client.ServiceTask;
import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIApplet;
import arc.mf.client.dti.DTIAppletStatusMonitor;
import arc.mf.client.dti.DTIReadyListener;
import arc.mf.client.dti.file.DTIFile;
import arc.mf.client.file.BrowserFile;
import arc.mf.client.file.FileHandler;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlDoc;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Timer;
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
 * Desktop integration (the page includes the Java plug-in stand-in's plugin.js, &plugin=PORT):
 * - install: installs the DTI applet, which starts the local agent; writes the listeners' outcome.
 * - roots, files: lists the local roots, or the entries of &path=P from &start=N to &end=M (&filter=
 *   ANY|DIRECTORIES|FILES), through the agent.
 * - execute with &local=PATH (repeatable): the input files go through the agent (remote.service).
 * - remote: LocalAgent.executeRemoteService of service with the &local file as input and the
 *   &output file as output (each optional).
 * - open: opens the file &open=PATH with the agent.
 * - proxy: checks proxy credentials &proxyuser=U&proxypassword=P with the agent.
 * - dropzone: uses the heavy drop zone and shows it at &x=X&y=Y; once files are dropped on it,
 *   writes them, hides it and writes them again.
 * - target: shows the drop target at &x=X&y=Y; writes where its element is.
 * - reinstall: deinstalls the applet and installs it again.
 * - monitor: monitors the installed applet by its id, after setting its size and agent path.
 * - state: writes the session and the desktop integration's state (in a plug-in environment,
 *   plugin.html, both come from the host).
 * - icon: writes the icon URL of the file named &file=NAME.
 * Errors the local agent reports are written as "agent error" lines.
 * With &report=URL, the page posts its lines to URL when done.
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
        LocalAgent.setErrorHandler(new LocalAgent.ErrorHandler() {
            public void report(String context, Throwable t) {
                log("agent error: " + context + ": " + describe(t));
            }
        });
        _actions = param("do", "").split(",");
        next();
    }

    private void next() {
        if (_next == _actions.length) {
            log("done");
            report(param("report", null));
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
        } else if (action.equals("install")) {
            install();
        } else if (action.equals("roots")) {
            DTI.fileSystem().roots(new Listing(action));
        } else if (action.equals("files")) {
            DTI.fileSystem().files(LocalFile.Filter.valueOf(param("filter", "ANY")), param("path", null),
                    Long.parseLong(param("start", "0")), Long.parseLong(param("end", "100")), new Listing(action));
        } else if (action.equals("remote")) {
            LocalAgent.executeRemoteService(service, args, file("local"), file("output"), new Handler(action));
        } else if (action.equals("open")) {
            done("open: " + LocalAgent.open(file("open")));
        } else if (action.equals("proxy")) {
            LocalAgent.checkProxyCredentials(param("proxyuser", ""), param("proxypassword", ""), false,
                    new LocalAgent.ProxyAuthResponse() {
                        public void succedded() {
                            done("proxy: succeeded");
                        }

                        public void failed() {
                            done("proxy: failed");
                        }
                    });
        } else if (action.equals("dropzone")) {
            DTI.useHeavyDropZone();
            int x = Integer.parseInt(param("x", "100"));
            int y = Integer.parseInt(param("y", "100"));
            DTI.showFileDropTargetAt(x, y, x, y);
            // Waits for a drop, then hides the zone.
            new Timer() {
                public void run() {
                    List<LocalFile> files = DTI.droppedFiles();
                    if (files == null || !files.isEmpty()) {
                        cancel();
                        DTI.hideFileDropTarget();
                        log("dropped: " + names(files));
                        done("dropzone hidden: " + names(DTI.droppedFiles()));
                    }
                }
            }.scheduleRepeating(200);
        } else if (action.equals("target")) {
            int x = Integer.parseInt(param("x", "100"));
            int y = Integer.parseInt(param("y", "100"));
            DTI.showFileDropTargetAt(x, y, x, y);
            done("target: " + dropTarget());
        } else if (action.equals("reinstall")) {
            DTI.deinstall();
            DTI.install(_monitor);
        } else if (action.equals("monitor")) {
            DTIApplet a = new DTIApplet(appletId());
            a.setWidth(DTI.DROP_ZONE_SIZE);
            a.setHeight(DTI.DROP_ZONE_SIZE);
            a.setAgentDownloadPath(GWT.getModuleBaseURL() + "dti/dtiagent.jar");
            a.monitor(1000, 1000, _monitor);
            done("monitor");
        } else if (action.equals("icon")) {
            done("icon: " + RemoteServer.iconUrlForFile(param("file", ""), 16));
        } else if (action.equals("state")) {
            done("state: haveSession=" + RemoteServer.haveSession() + " sessionId=" + RemoteServer.sessionId()
                    + " DTI.enabled=" + DTI.enabled() + " serviceURL=" + DTI.serviceURL());
        } else {
            done("unknown action: " + action);
        }
    }

    /**
     * Installs the applet; the DTI and local agent listeners write what they hear.
     */
    private void install() {
        LocalAgent.addReadyListener(new LocalAgentReadyListener() {
            public void enabled() {
                log("agent listener: enabled");
            }

            public void disabled() {
                log("agent listener: disabled");
            }
        });
        DTI.addReadyListener(new DTIReadyListener() {
            public void activated() {
                done("install: activated DTI.enabled=" + DTI.enabled() + " LocalAgent.enabled=" + LocalAgent.enabled());
            }

            public void failed(String reason) {
                done("install failed: " + reason);
            }

            public void deactivated() {
                log("install: deactivated");
            }
        });
        DTI.install(_monitor);
    }

    /**
     * Writes what it hears of the applet and the agent.
     */
    private final DTIAppletStatusMonitor _monitor = new DTIAppletStatusMonitor() {
        public boolean appletIsNotReady(DTIApplet a) {
            return true;
        }

        public void appletIsReady(DTIApplet a) {
            log("applet ready: " + a.information());
        }

        public void appletFailedToLoad(DTIApplet a, String reason) {
            log("applet failed: " + reason);
        }

        public void agentIsReady(DTIApplet a, int port) {
            log("agent ready");
        }

        public boolean agentIsNotReady(DTIApplet a) {
            return true;
        }

        public void agentFailedToStart(DTIApplet a, String reason) {
            log("agent failed: " + reason);
        }
    };

    /**
     * The left and top of the drop target's element (the applet's container).
     */
    private static native String dropTarget() /*-{
        var s = $doc.getElementsByTagName("applet")[0].parentNode.style;
        return s.left + " " + s.top;
    }-*/;

    /**
     * Gives the applet's element the id "dti".
     */
    private static native String appletId() /*-{
        return $doc.getElementsByTagName("applet")[0].id = "dti";
    }-*/;

    /**
     * Writes a listing: its range and total, then a line per entry (name, D for a directory, size).
     */
    private class Listing implements FileHandler {

        private String _action;

        Listing(String action) {
            _action = action;
        }

        public void process(long start, long end, long total, List<LocalFile> files) {
            String line = _action + ": " + start + "-" + end + " of " + total;
            if (files != null) {
                for (LocalFile f : files) {
                    line += "\n  " + f.name() + (f.isDirectory() ? " D" : " " + f.length()) + " " + f.path();
                }
            }
            done(line);
        }
    }

    private static String names(List<LocalFile> files) {
        if (files == null) {
            return "null";
        }
        List<String> names = new ArrayList<String>();
        for (LocalFile f : files) {
            names.add(f.name());
        }
        return names.toString();
    }

    /**
     * The file of this machine that the parameter names, or null without it.
     */
    private static LocalFile file(String param) {
        String path = param(param, null);
        return path == null ? null : local(path);
    }

    /**
     * A file of this machine as the local agent lists it.
     */
    private static LocalFile local(String path) {
        XmlStringWriter w = new XmlStringWriter();
        w.push("file");
        w.add("name", path.substring(path.lastIndexOf('/') + 1));
        w.add("path", path);
        w.pop();
        return new DTIFile(XmlDoc.parse(w.document()));
    }

    /**
     * Posts the page's lines to url, for a caller that waits for them.
     */
    private static native void report(String url) /*-{
        if (url != null) {
            $wnd.fetch(url, { method : "POST", body : $doc.getElementById("log").textContent, mode : "no-cors" });
        }
    }-*/;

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
        List<String> paths = Window.Location.getParameterMap().get("local");
        if (texts == null && paths == null) {
            return null;
        }
        List<LocalFile> files = new ArrayList<LocalFile>();
        for (int i = 0; texts != null && i < texts.size(); i++) {
            files.add(new BrowserFile(createFile(texts.get(i), "input" + (i + 1) + ".txt")));
        }
        for (int i = 0; paths != null && i < paths.size(); i++) {
            files.add(local(paths.get(i)));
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
