/*
 * Sends service requests from the browser to the locally installed agent through static methods.
 * Every request goes through execute(service, args, nbOutputs, rh). That method needs a non-null
 * DTI service URL, then sends by AJAX or by applet; the choice is made once per page and cached in
 * _send. Both send paths wrap the caller's handler so that errors first pass through handleError,
 * which reports to the configured ErrorHandler or to UnhandledException. Ready listeners share one
 * DTI listener that fans events out to them. sendServerAddressToAgent can also check connectivity,
 * turning route errors into exceptions and handing proxy authentication to the ProxyAuthHandler.
 */
package arc.mf.client;

import arc.mf.client.dti.DTI;
import arc.mf.client.dti.DTIReadyListener;
import arc.mf.client.file.LocalFile;
import arc.mf.client.util.URL;
import arc.mf.client.util.UnhandledException;
import arc.mf.client.util.UserAgent;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import com.google.gwt.core.client.GWT;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to communicate with the locally installed agent.
 */
public class LocalAgent {

  /**
   * Created in execute when DTI.serviceURL() is null, and passed to handlers rather than thrown.
   */
  public static class ExNotAvailable extends Throwable {
    public ExNotAvailable() {
      super("The local agent is not running. Cannot send requests.");
    }
  }

  public static class ExCrossDomain extends Throwable {
    public ExCrossDomain(String url) {
      super("Cross-domain request to " + url + " not permitted: access denied");
    }

  }

  public interface ErrorHandler {
    void report(String context, Throwable t);
  }

  /**
   * Given to the ProxyAuthHandler and to checkProxyCredentials; in requestProxyCredentials
   * succedded replays the original route response to the caller, and failed turns it into an
   * error.
   */
  public static interface ProxyAuthResponse {
    void succedded();

    void failed();
  }

  public static interface ProxyAuthHandler {
    void requestProxyCredentials(String proxy, ProxyAuthResponse par);
  }

 
  /**
   * handleError stays silent for this service, so a rejected proxy password reaches only the
   * ProxyAuthResponse.
   */
  private static final String ROUTE_PROXY_CREDS_CHECK = "route.proxy.credentials.set";

  private static final int SEND_UNKNOWN = 0;
  private static final int SEND_AJAX = 1;
  private static final int SEND_APPLET = 2;

  /**
   * Passed unchanged as the sequence number on both AJAX and applet requests.
   */
  private static int _seq = 1;

  private static ErrorHandler _errorHandler = null;
  private static ProxyAuthHandler _paHandler = null;
  /**
   * Starts as SEND_UNKNOWN and is resolved on first use by sendMethod.
   */
  private static int _send = SEND_UNKNOWN;
  /**
   * Null until the first addReadyListener call; its creation also marks that the single DTI
   * listener is registered.
   */
  private static List<LocalAgentReadyListener> _rls = null;

  /**
   * Set the errorHandler
   * @param eh
   */
  public static void setErrorHandler(ErrorHandler eh) {
    _errorHandler = eh;
  }

  /**
   * Sets the proxy authentication handler.
   * @param pah
   */
  public static void setProxyAuthenticationHandler(ProxyAuthHandler pah) {
    _paHandler = pah;
  }

  /**
   * Verifies that the service is currently available.
   * @return
   */
  public static boolean enabled() {
    return DTI.enabled();
  }

  /**
   * Adds a LocalAgentReadyListener to the list of listeners.
   * @param l
   */
  public static void addReadyListener(final LocalAgentReadyListener l) {
    // Only the first call registers with DTI; later calls just append. The DTI listener walks the
    // current list, so listeners added later still get events.
    if (_rls == null) {
      _rls = new ArrayList<LocalAgentReadyListener>();
      _rls.add(l);
      DTI.addReadyListener(new DTIReadyListener() {

        // A DTI failure reaches listeners as disabled, the same as a deactivation.
        public void failed(String reason) {
          for (LocalAgentReadyListener l : _rls) {
            l.disabled();
          }
        }

        public void activated() {
          for (LocalAgentReadyListener l : _rls) {
            l.enabled();
          }
        }

        public void deactivated() {
          for (LocalAgentReadyListener l : _rls) {
            l.disabled();
          }
        }

      });
    } else {
      _rls.add(l);
    }
  }

  /**
   * Removes the given LocalAgentReadyListener from the list of listeners.
   * @param l
   */
  public static void removeReadyListener(LocalAgentReadyListener l) {
    // The DTI listener stays registered even after the list empties.
    if (_rls == null) {
      return;
    }
    _rls.remove(l);
  }

  /**
   * Send server address to the local agent.
   * Note: the address is taken from GWT.getHostPageBaseURL().
   * @param checkConnectivity
   * @param rh
   */
  public static void sendServerAddressToAgent(final boolean checkConnectivity, final ResponseHandler rh) {
    // With DTI disabled the handler gets a null response and null outputs, not an error, so
    // callers must accept null.
    if (!DTI.enabled()) {
      rh.processResponse(null, null);
      return;
    }
    try {
      final URL url = new URL(GWT.getHostPageBaseURL());
      XmlStringWriter w = new XmlStringWriter();
      w.add("protocol", url.protocol());
      w.add("host", url.host());
      // -1 means the base URL has no explicit port, so the agent gets only protocol and host.
      if (url.port() != -1) {
        w.add("port", url.port());
      }
      final String proxyHost = DTI.proxyHost();
      if (proxyHost != null) {
        w.push("proxy");
        w.add("host", proxyHost);
        w.add("port", DTI.proxyPort());
        w.pop();
      }
      ResponseHandler erh = rh;
      // Only a connectivity check wraps the caller's handler; otherwise the route.create result
      // goes straight to rh.
      if (checkConnectivity) {
        w.add("check", checkConnectivity);
        erh = new ResponseHandler() {

          public void processResponse(XmlElement xe, List<Output> outputs) {
            // No route/error element means the route works, and the response passes through
            // unchanged.
            XmlElement ee = xe.element("route/error");
            if (ee == null) {
              rh.processResponse(xe, outputs);
              return;
            }
            String proxyHost = DTI.proxyHost();
            int proxyPort = DTI.proxyPort();
            String px;
            if (proxyHost != null) {
              px = " (via proxy " + proxyHost + ":" + proxyPort + ")";
            } else {
              px = "";
            }
            // Each known error type becomes a readable exception; an error of any other type
            // reaches neither method of rh.
            String type = ee.value("@type");
            if (type.equalsIgnoreCase("resolve")) { // could not resolve host name
              // With no proxy configured, a proxy or firewall hint replaces the empty proxy
              // suffix.
              if (px.length() == 0) {
                px = ". This may mean the host environment must be using a secure proxy and/or firewall.";
              }
              rh.processError(new Exception("Could not resolve host name: " + url.host() + px));
            } else if (type.equalsIgnoreCase("connect")) { // could not connect
              String ip = xe.value("route/@ip");
              String port = xe.value("route/@port");
              String msg = xe.value("route/error/message");
              String stack = xe.value("route/error/stack");
              if (px.length() == 0) {
                msg += " This may mean the host environment must be using a secure proxy and/or firewall.";
              }
              if (stack != null) {
                msg += "\n" + stack;
              }
              rh.processError(new Exception("Could not connect to host: " + url.host() + " [ip=" + ip + ", port=" + port + "]" + px + ": " + msg));
            } else if (type.equalsIgnoreCase("proxy-auth")) { // proxy requires authentication
              String ip = xe.value("route/@ip");
              String port = xe.value("route/@port");
              String msg = xe.value("route/error/message");
              // If the user supplies credentials, rh receives this same error response, not a
              // fresh route check.
              requestProxyCredentials(url.host(), ip, port, proxyHost, px, msg, rh, xe);
            } else if (type.equalsIgnoreCase("ping")) {
              String ip = xe.value("route/@ip");
              String port = xe.value("route/@port");
              String msg = xe.value("route/error/message");
              rh.processError(new Exception("Could not send data to host: " + url.host() + " [ip=" + ip + ", port=" + port + "]" + px + ": " + msg));
            }
          }

          public void processError(Throwable se) {
            rh.processError(se);
          }

        };
      }
      execute("route.create", w.document(), 0, erh);
    } catch (Throwable t) {
      // Any throwable while building or sending the request goes to rh instead of the caller.
      rh.processError(t);
    }
  }

  /**
   * Checks proxy credentials.
   * @param user
   * @param password
   * @param save
   * @param par
   */
  public static void checkProxyCredentials(String user, String password, boolean save, final ProxyAuthResponse par) {
    XmlStringWriter w = new XmlStringWriter();
    w.add("user", user);
    w.add("password", password);
    w.add("save", save);
    // Only success or failure reaches par; the error itself is dropped.
    execute(ROUTE_PROXY_CREDS_CHECK, w.document(), 0, new ResponseHandler() {

      public void processResponse(XmlElement xe, List<Output> outputs) {
        par.succedded();
      }

      public void processError(Throwable se) {
        par.failed();
      }
    });
  }

  /**
   * Requests proxy credentials.
   * @param host
   * @param ip
   * @param port
   * @param proxyHost
   * @param px
   * @param msg
   * @param rh
   * @param xe
   */
  private static void requestProxyCredentials(final String host, String ip, String port, String proxyHost, String px, String msg, final ResponseHandler rh, final XmlElement xe) {
    // Built up front because the missing-handler case and a failed credential entry both report
    // it.
    final String failMsg = "Could not connect to host (no proxy credentials handler): " + host + " [ip=" + ip + ", port=" + port + "]" + px + ": " + msg;
    if (_paHandler == null) {
      rh.processError(new Exception(failMsg));
      return;
    }
    _paHandler.requestProxyCredentials(proxyHost, new ProxyAuthResponse() {

      public void succedded() {
        rh.processResponse(xe, null);
      }

      public void failed() {
        rh.processError(new Exception(failMsg));
      }

    });
  }

  /**
   * Execute a service without inputs or outputs.
   * @param service
   * @param rh
   * @return
   */
  public static ServiceRequest execute(String service, ResponseHandler rh) {
    return execute(service, null, 0, rh);
  }

  /**
   * Executes a service without inputs or outputs.
   * @param service
   * @param args
   * @param rh
   * @return
   */
  public static ServiceRequest execute(String service, String args, ResponseHandler rh) {
    return execute(service, args, 0, rh);
  }

  /**
   * The agent runs service on the server, with the optional input and output file paths; no
   * outputs return to rh.
   */
  public static ServiceRequest executeRemoteService(String service, String args, LocalFile in, LocalFile out, ResponseHandler rh) {
    XmlStringWriter w = new XmlStringWriter();
    w.add("service", service);
    if (args != null) {
      w.push("args");
      w.setValue(args, false);
      w.pop();
    }
    if (in != null) {
      w.add("input", in.path());
    }
    if (out != null) {
      w.add("output", out.path());
    }
    return execute("remote.service", w.document(), 0, rh);
  }

  /**
   * Sends one input element per file and returns the server's nbOutputs outputs to rh.
   */
  public static ServiceRequest executeRemoteService(String service, String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
    XmlStringWriter w = new XmlStringWriter();
    w.add("service", service);
    if (args != null) {
      w.push("args");
      w.setValue(args, false);
      w.pop();
    }
    if (inputs != null) {
      for (LocalFile in : inputs) {
        w.add("input", in.path());
      }
    }
    return execute("remote.service", w.document(), nbOutputs, rh);
  }

  /**
   * Execute a service with the given number of outputs.
   * @param service
   * @param args
   * @param nbOutputs
   * @param rh
   * @return
   */
  public static ServiceRequest execute(String service, String args, int nbOutputs, ResponseHandler rh) {
    // The error goes to both handleError and rh, and null is returned, so callers must handle a
    // null request.
    String url = DTI.serviceURL();
    if (url == null) {
      handleError(service, new ExNotAvailable());
      rh.processError(new ExNotAvailable());
      return null;
    }
    switch (sendMethod()) {
    case SEND_AJAX:
      return sendAJAXRequest(url, service, args, nbOutputs, rh);
    case SEND_APPLET:
      return sendAppletRequest(url, service, args, nbOutputs, rh);
    default:
      // Reached only if sendMethod() returns something other than AJAX or applet, which it never
      // does.
      throw new AssertionError("Invalid send method!");
    }
  }

  /**
   * Chooses the send method once: the applet for IE 7, AJAX otherwise.
   * @return
   */
  private static final int sendMethod() {
    // The first call picks a method from the user agent and caches it; IE version 7 gives
    // SEND_APPLET, and any other browser or version gives SEND_AJAX.
    switch (_send) {
    case SEND_UNKNOWN:
      UserAgent ua = UserAgent.agent();
      if (ua.browser().equals(UserAgent.Browser.IE) && ua.version().is(7)) {
        _send = SEND_APPLET;
      } else {
        _send = SEND_AJAX;
      }
      break;
    default:

    }
    return _send;
  }

  private static ServiceRequest sendAJAXRequest(String url, final String service, String args, int nbOutputs, final ResponseHandler rh) {
    // Sent with the cross-domain flag and the remote server's session id; a null rh is allowed.
    return RemoteServer.sendAJAXRequestToServer(url, true, null, RemoteServer.sessionId(), _seq, service, args, nbOutputs, new ResponseHandler() {

      public void processError(Throwable se) {
        handleError(service, se);
        if (rh != null) {
          rh.processError(se);
        }
      }

      public void processResponse(XmlElement xe, List<Output> outputs) {
        if (rh != null) {
          rh.processResponse(xe, outputs);
        }
      }

    });
  }

  private static ServiceRequest sendAppletRequest(String url, final String service, String args, int nbOutputs, final ResponseHandler rh) {
    // The applet path wraps rh exactly as the AJAX path does.
    return DTI.sendRequestToApplet(null, _seq, service, args, nbOutputs, new ResponseHandler() {

      public void processError(Throwable se) {
        handleError(service, se);
        if (rh != null) {
          rh.processError(se);
        }
      }

      public void processResponse(XmlElement xe, List<Output> outputs) {
        if (rh != null) {
          rh.processResponse(xe, outputs);
        }
      }

    });
  }

  /**
   * Returns false only when the agent is disabled; a null file returns true without sending
   * anything.
   */
  public static boolean open(LocalFile file) {
    if (!enabled()) {
      return false;
    }
    if (file == null) {
      return true;
    }
    XmlStringWriter w = new XmlStringWriter();
    w.add("file", file.path());
    // No handler is given, so errors from the send paths reach only handleError.
    execute("file.open", w.document(), null);
    return true;
  }

  public static void handleError(String context, Throwable t) {
    // The proxy-credential check is filtered out first; after that, a configured ErrorHandler
    // takes precedence over UnhandledException.
    if (context.equals(ROUTE_PROXY_CREDS_CHECK)) {
      return;
    }
    if (_errorHandler != null) {
      _errorHandler.report(context, t);
    } else {
      UnhandledException.report("Local agent error during: " + context, t);
    }
  }
}
