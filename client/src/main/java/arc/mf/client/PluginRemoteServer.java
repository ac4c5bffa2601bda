package arc.mf.client;

import arc.mf.client.file.FileHandler;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.JavaScriptXmlElement;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.JavaScriptObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage interaction with a plug-in for a third party application.
 * Handles passing data between the app and the plug-in.
 */
public class PluginRemoteServer {

  private static JavaScriptObject _prs = null;
  private static JavaScriptObject _pr = null;
  private static JavaScriptObject _pe = null;
  private static JavaScriptObject _abort = null;
  private static JavaScriptObject _sessionIdFn = null;
  private static Boolean _isPE = null;

  /**
   * Later calls do nothing. Both functions are created once and held in static fields.
   */
  protected static void initialize() {
    if (_prs != null) {
      return;
    }
    _prs = createGlobalServerExecuteFn();
    _sessionIdFn = createGlobalSessionIdFn();
  }

  public static ServiceRequest execute(String service, String args, List<LocalFile> inputs, int nbOutputs, ResponseHandler rh) {
    // ins stays null when inputs is null.
    String[] ins = null;
    if (inputs != null) {
      ins = new String[inputs.size()];
      int i = 0;
      for (LocalFile f : inputs) {
        ins[i++] = f.path();
      }
    }
    // The process response and process error functions are created once and
    // shared between calls.
    if (_pr == null) {
      _pr = createProcessResponseFn();
      _pe = createProcessErrorFn();
    }
    // Calls the host's bridge, which runs the request and answers through _pr or _pe. It returns a
    // JS handle exposing abort, which the returned request wraps.
    JavaScriptObject sr = executeViaBridge(service, args, ins, nbOutputs, _pr, _pe, rh);
    return new PluginServiceRequest(sr);
  }

  /**
   * The JSNI signature must match the Java execute method exactly, or the call cannot be resolved.
   */
  private static native JavaScriptObject createGlobalServerExecuteFn() /*-{
	return function(service, args, inputFiles, nbOutputs, rh) {
		return $entry(
				@arc.mf.client.PluginRemoteServer::execute(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;ILarc/mf/client/ResponseHandler;))(service, args,
								inputFiles, nbOutputs, rh);
	};
	}-*/;

  private static native JavaScriptObject createGlobalSessionIdFn() /*-{
	return function() {
		return @arc.mf.client.PluginRemoteServer::doSessionId()();
	};
	}-*/;

  /**
   * Wraps processResponseWithOutputs so the host can answer with rh, doc, xml and outputs.
   */
  private static native JavaScriptObject createProcessResponseFn() /*-{
	return function(rh, doc, xml, outputs) {
		@arc.mf.client.PluginRemoteServer::processResponseWithOutputs(Larc/mf/client/ResponseHandler;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/core/client/JavaScriptObject;[Lcom/google/gwt/core/client/JavaScriptObject;)(rh, doc, xml, outputs);
	};
	}-*/;

  /**
   * Answers fn (the caller's processResponse) with rh, a doc built from doc (service and ticket,
   * the raw xml, and one {sid, oid} per output; a null outs gives an empty array), xml and outs.
   */
  private static native void processResponse(JavaScriptObject fn, JavaScriptObject rh, JavaScriptObject doc, JavaScriptObject xml,
      JavaScriptObject[] outs)/*-{
	$entry(fn)(rh, {
		"service" : doc["service"],
		"ticket" : doc["ticket"],
		"response" : xml,
		"outputs" : (function() {
			var a = [];
			for (i = 0; i < (outs == null ? 0 : outs.length); i++) {
				a.push({
					"sid" : @arc.mf.client.PluginRemoteServer::outputSessionId(Lcom/google/gwt/core/client/JavaScriptObject;)(outs[i]) ,
					"oid" : @arc.mf.client.PluginRemoteServer::outputObjectId(Lcom/google/gwt/core/client/JavaScriptObject;)(outs[i])
				});
			}
			return a;
		})()
	}, xml, outs);
	}-*/;

  private static void processResponseWithOutputs(ResponseHandler rh, JavaScriptObject doc, JavaScriptObject xml, JavaScriptObject[] outs) {
    List<Output> outputs = null;
    if (outs != null) {
      outputs = new ArrayList<Output>(outs.length);
      for (int i = 0; i < outs.length; i++) {
        JavaScriptObject o = outs[i];
        String sid = outputSessionId(o);
        long oid = outputObjectId(o);
        outputs.add(new Output(sid, oid));
      }
    }
    rh.processResponse(new JavaScriptXmlElement(doc, xml), outputs);
  }

  private static native JavaScriptObject createProcessErrorFn() /*-{
	return function(rh) {
		@arc.mf.client.PluginRemoteServer::processError(Larc/mf/client/ResponseHandler;)(rh);
	};
	}-*/;

  /**
   * The host tells of a failed request without a reason.
   */
  private static void processError(ResponseHandler rh) {
    rh.processError(new Exception("The plug-in's request failed"));
  }

  private static native void processError(JavaScriptObject fn, JavaScriptObject rh)/*-{
	$entry(fn)(rh);
	}-*/;

  /**
   * String() converts sid to a string whatever JS type it holds.
   */
  private static final native String outputSessionId(JavaScriptObject output)/*-{
	return String(output.sid);
	}-*/;

  private static final native Long outputObjectId(JavaScriptObject output)/*-{
	return @java.lang.Long::valueOf(Ljava/lang/String;)(String(output.oid));
	}-*/;

  private static final native JavaScriptObject createResponseOutput(String sid, Long oid) /*-{
	return { "sid" : sid, "oid" : oid };
	}-*/;

  private native static JavaScriptObject executeViaBridge(String service, String args, String[] ins, int nbOutputs,
      JavaScriptObject processResponse, JavaScriptObject processError, ResponseHandler rh)/*-{
	return $entry(function() {
		return $wnd.dtiPlugin.execute(service, args, ins, nbOutputs, processResponse, processError, rh);
	})();
	}-*/;

  /**
   * Each input path is wrapped in LocalFilePath, which carries only the path. Its other properties
   * are fixed defaults.
   */
  private static JavaScriptObject doExecute(String service, String args, String[] ins, int nbOutputs, final JavaScriptObject processResponse,
      final JavaScriptObject processError, final JavaScriptObject rh) {
    List<LocalFile> inputs = null;
    if (ins != null) {
      inputs = new ArrayList<LocalFile>(ins.length);
      for (int i = 0; i < ins.length; i++) {
        inputs.add(new LocalFilePath(ins[i]));
      }
    }
    ServiceRequest sr = RemoteServer.execute(service, args, inputs, nbOutputs, new ResponseHandler() {

      // The caller hears of an error without its reason, as processError(rh).
      public void processError(Throwable se) {
        PluginRemoteServer.processError(processError, rh);
      }

      public void processResponse(XmlElement xe, List<Output> outputs) {
        // Only responses backed by JavaScriptXmlElement are forwarded, since doc and xml are read
        // from it.
        if (xe instanceof JavaScriptXmlElement) {
          JavaScriptXmlElement jse = (JavaScriptXmlElement) xe;
          JavaScriptObject outs[] = null;
          if (outputs != null) {
            outs = new JavaScriptObject[outputs.size()];
            int i = 0;
            for (Output o : outputs) {
              outs[i++] = createResponseOutput(o.sid(), o.id());
            }
          }
          PluginRemoteServer.processResponse(processResponse, rh, jse.document(), jse.xml(), outs);
        }
      }
    });
    // The abort function is created once and shared by every request handle.
    if (_abort == null) {
      _abort = createAbortFn();
    }
    return createRequestHandle(_abort, sr);
  }

  /**
   * The handle exposes only abort, which calls abort() on the Java ServiceRequest.
   */
  private static final native JavaScriptObject createRequestHandle(JavaScriptObject abortFn, ServiceRequest sr)/*-{
	var ab = function() {
		abortFn(sr);		
	};
	return { "abort" : ab };
	}-*/;

  private static final native JavaScriptObject createAbortFn()/*-{
	return function(sr) {
		@arc.mf.client.PluginRemoteServer::abort(Larc/mf/client/ServiceRequest;)(sr);
	};
	}-*/;

  /**
   * Expects a handle built by createRequestHandle, which has an abort member.
   */
  protected static native void abort(JavaScriptObject handle)/*-{
	handle.abort();
	}-*/;

  private static void abort(ServiceRequest sr) {
    sr.abort();
  }

  protected static native String sessionId()/*-{
	return $wnd.dtiPlugin.sessionId();
	}-*/;

  private static String doSessionId() {
    return RemoteServer.sessionId();
  }

  /**
   * A path-only LocalFile. The name is null, sizes and times are 0, and it is neither a file nor a
   * directory.
   */
  private static class LocalFilePath implements LocalFile {

    private String _path;

    public LocalFilePath(String path) {
      _path = path;
    }

    public boolean isBrowserObject() {
      return false;
    }

    public String path() {
      return _path;
    }

    public String name() {
      return null;
    }

    public boolean isDirectory() {
      return false;
    }

    public boolean isFile() {
      return false;
    }

    public String description() {
      return null;
    }

    public long length() {
      return 0;
    }

    public long lastModified() {
      return 0;
    }

    public boolean canWrite() {
      return false;
    }

    public String iconURL(int size) {
      return null;
    }

    public void files(Filter f, long start, long end, FileHandler fh) {
    }

    public void consumed() {

    }

  }
}
