/*
 * Keeps one process-wide desktop integration applet and the state of its local agent in static
 * fields. install() adds a hidden, semi-transparent div holding an applet element to the page,
 * then starts a polling monitor that passes each applet and agent event to the caller's monitor
 * and to the registered ready listeners. When the agent reports a port, the server address is sent
 * to it, and listeners are told activated() only once that succeeds. In a plugin environment,
 * enabled(), serviceURL() and the listener methods are handled by PluginDTI. The remaining methods
 * move or hide the drop target, read dropped files and send service requests to the agent, and
 * deinstall() clears the state so install() can run again.
 */
package arc.mf.client.dti;

import arc.mf.client.AppletServiceRequest;
import arc.mf.client.LocalAgent;
import arc.mf.client.Output;
import arc.mf.client.RemoteServer;
import arc.mf.client.ResponseHandler;
import arc.mf.client.ServiceRequest;
import arc.mf.client.dti.file.FileTasks;
import arc.mf.client.dti.plugin.PluginDTI;
import arc.mf.client.file.LocalFile;
import arc.mf.client.plugin.Plugin;
import arc.mf.client.util.UserAgent;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;

import java.util.ArrayList;
import java.util.List;

public class DTI {

	/*
	 * Maximum time to wait for the applet and agent to become ready.
	 */
	public static int MAX_TIME_TO_MONITOR = 180000; // 3 minutes

	/**
	 * Side of the square drop zone in pixels; the half size is 10 by integer division and is used
	 * to centre the div on the pointer.
	 */
	public static final int DROP_ZONE_SIZE = 21;
	public static final int DROP_ZONE_HALF_SIZE = DROP_ZONE_SIZE / 2;
	/**
	 * Off-screen position used to hide the container; hideInternalDropTarget checks _cx against
	 * HIDDEN_X to tell whether the container is already hidden.
	 */
	public static final int HIDDEN_X = -1000;
	public static final int HIDDEN_Y = -1000;

	/**
	 * Set when the agent reports a port, and cleared on a handshake error or by deinstall(); while
	 * it is false, enabled() returns false whatever _enabled holds.
	 */
	private static boolean _activated = false;
	private static boolean _enabled = true;

	private static Element _container = null;
	private static Style _containerStyle = null;
	/**
	 * Last centre applied to the container, so a repeated position skips the style writes.
	 */
	private static int _cx = HIDDEN_X;
	private static int _cy = HIDDEN_Y;
	/**
	 * A non-null applet means DTI is installed, and install() returns early while it is set.
	 */
	private static DTIApplet _applet = null;
	private static boolean _appletIsReady = false;
	/**
	 * -1 means no agent port is known, and serviceURL() then returns null.
	 */
	private static int _port = -1;

	private static List<DTIReadyListener> _listeners = new ArrayList<DTIReadyListener>();

	private static LocalFileSystem _fileSystem = null;
	private static boolean _declaredTasks = false;
	/**
	 * Once set, the internal div is never moved again, and the applet is switched to its heavy
	 * drop zone either at once or when it becomes ready.
	 */
	private static boolean _heavyDropZone = false;
	
	public static void initialize() {
		PluginDTI.initialize();
	}

	/**
	 * Outside a plugin environment, this is true only after the agent has reported a port and
	 * disable() has not been called.
	 */
	public static boolean enabled() {
		initialize();
		if (Plugin.isPluginEnvironment()) {
			return PluginDTI.enabled();
		}
		if (!_activated) {
			return false;
		}
		return _enabled;
	}

	public static String serviceURL() {
		initialize();
		if (Plugin.isPluginEnvironment()) {
			return PluginDTI.serviceURL();
		}
		if (_port == -1) {
			return null;
		}
		return "http://localhost:" + _port + "/__svc__";
	}

	/**
	 * A listener added after activation gets activated() at once, so it does not miss the event.
	 */
	public static void addReadyListener(DTIReadyListener l) {
		initialize();
		if (Plugin.isPluginEnvironment()) {
			PluginDTI.addReadyListener(l);
			return;
		}
		_listeners.add(l);
		if (enabled()) {
			l.activated();
		}
	}

	public static void removeReadyListener(DTIReadyListener l) {
		initialize();
		if (Plugin.isPluginEnvironment()) {
			PluginDTI.removeReadyListener(l);
			return;
		}
		_listeners.remove(l);
	}

	/**
	 * Requires a logged-in session, otherwise it throws AssertionError.
	 */
	public static void install(final DTIAppletStatusMonitor statusMonitor) {
		if (_applet != null) {
			return;
		}
		if (!RemoteServer.haveSession()) {
			throw new AssertionError("The DTI can only be installed within a valid session - that is, user has logged in.");
		}
		declareTasks();
		Document doc = Document.get();
		_container = doc.createDivElement();
		_containerStyle = _container.getStyle();
		// The new container starts hidden, whatever the last one showed.
		_cx = HIDDEN_X;
		_cy = HIDDEN_Y;
		Style s = _containerStyle;
		s.setPosition(Style.Position.ABSOLUTE);
		s.setTop(HIDDEN_Y, Style.Unit.PX);
		s.setLeft(HIDDEN_X, Style.Unit.PX);
		s.setWidth(DROP_ZONE_SIZE, Style.Unit.PX);
		s.setHeight(DROP_ZONE_SIZE, Style.Unit.PX);
		// The maximum z-index keeps the drop zone above all page content.
		s.setZIndex(Integer.MAX_VALUE);
		UserAgent ua = UserAgent.agent();
		// IE takes opacity through the filter property, and other browsers take it through
		// opacity.
		switch (ua.browser()) {
		case IE:
			s.setProperty("filter", "alpha(opacity=40)");
			break;
		default:
			s.setOpacity(0.4);
			break;
		}
		doc.getBody().appendChild(_container);
		// Both jars sit under the module base URL; the agent path is given to the applet, which
		// uses it when the agent port is queried.
		String appletPath = GWT.getModuleBaseURL() + "dti/dti.jar";
		String agentPath = GWT.getModuleBaseURL() + "dti/dtiagent.jar";
		Element ae = doc.createElement("applet");
		ae.setAttribute("name", "Desktop Integration");
		ae.setAttribute("code", "arc.mf.dti.applet.DTIApplet.class");
		ae.setAttribute("archive", appletPath);
		ae.setAttribute("MAYSCRIPT", "true");
		_container.appendChild(ae);
		_applet = new DTIApplet(ae);
		_applet.setWidth(DROP_ZONE_SIZE);
		_applet.setHeight(DROP_ZONE_SIZE);
		_applet.setAgentDownloadPath(agentPath);
		// Polls every 1000 ms for up to MAX_TIME_TO_MONITOR; this wrapper adds teardown and
		// listener notification around the caller's monitor.
		_applet.monitor(1000, MAX_TIME_TO_MONITOR,
				new DTIAppletStatusMonitor() {

					@Override
					public boolean appletIsNotReady(DTIApplet applet) {
						// If the caller stops retrying, DTI is deinstalled so a later install()
						// starts fresh.
						boolean retry = statusMonitor.appletIsNotReady(applet);
						if (retry) {
							return true;
						} else {
							DTI.deinstall();
							return false;
						}
					}

					@Override
					public void appletIsReady(DTIApplet applet) {
						// From here on, drop zone calls are forwarded to the applet.
						_appletIsReady = true;
						if(_heavyDropZone) {
							_applet.useHeavyDropZone();
						}
						statusMonitor.appletIsReady(applet);
					}

					@Override
					public void appletFailedToLoad(DTIApplet applet,
							String reason) {
						statusMonitor.appletFailedToLoad(applet, reason);
						DTI.deinstall();
						// Iterates over a copy, so a listener that removes itself in failed()
						// cannot break the loop.
						for (DTIReadyListener l : new ArrayList<DTIReadyListener>(
								_listeners)) {
							l.failed(reason);
						}
					}

					@Override
					public void agentFailedToStart(DTIApplet applet,
							String reason) {
						statusMonitor.agentFailedToStart(applet, reason);
						DTI.deinstall();
						for (DTIReadyListener l : new ArrayList<DTIReadyListener>(
								_listeners)) {
							l.failed(reason);
						}
					}

					@Override
					public boolean agentIsNotReady(DTIApplet applet) {
						boolean retry = statusMonitor
								.agentIsNotReady(applet);
						if (retry) {
							return true;
						} else {
							DTI.deinstall();
							return false;
						}
					}

					@Override
					public void agentIsReady(final DTIApplet applet,
							final int port) {
						// These are set before the address handshake ends, so enabled() and
						// serviceURL() already report the agent while it runs.
						_activated = true;
						_port = port;
						LocalAgent.sendServerAddressToAgent(true,
								new ResponseHandler() {
									@Override
									public void processError(Throwable se) {
										// A handshake error revokes activation and is reported to
										// the caller as an agent start failure.
										_activated = false;
										statusMonitor.agentFailedToStart(
												applet, se.getMessage());
										List<DTIReadyListener> ls = new ArrayList<DTIReadyListener>(
												_listeners);
										for (DTIReadyListener l : ls) {
											l.failed(se.getMessage());
										}
									}

									@Override
									public void processResponse(XmlElement xe,
											List<Output> outputs) {
										// The caller and listeners are told the agent is ready
										// only after it accepts the server address.
										statusMonitor.agentIsReady(applet,
												port);
										List<DTIReadyListener> ls = new ArrayList<DTIReadyListener>(
												_listeners);
										for (DTIReadyListener l : ls) {
											l.activated();
										}
									}

								});

					}
				});
	}

	/**
	 * Can be called before or after the applet is ready; if it is called before, the ready
	 * callback applies it.
	 */
	public static void useHeavyDropZone() {
		_heavyDropZone = true;
		if(_appletIsReady) {
			_applet.useHeavyDropZone();
		}
	}
	
	/**
	 * (sx, sy) go to the applet's own drop zone once it is ready, and (x, y) position the page
	 * div.
	 */
	public static void showFileDropTargetAt(int x, int y, int sx, int sy) {
		if (_appletIsReady) {
			_applet.showDropZoneAt(sx, sy);
		}
		showInternalDropTargetAt(x, y);
	}

	private static void showInternalDropTargetAt(int x, int y) {
		if(_heavyDropZone) {
			return;
		}
		if (_cx == x && _cy == y) {
			return;
		}
		_cx = x;
		_cy = y;
		Style s = _containerStyle;
		// Centres the div on the point; x=100 puts its left edge at 90.
		s.setLeft(_cx - DROP_ZONE_HALF_SIZE, Style.Unit.PX);
		s.setTop(_cy - DROP_ZONE_HALF_SIZE, Style.Unit.PX);
		s.setZIndex(Integer.MAX_VALUE);
	}

	public static void hideFileDropTarget() {
		if (_appletIsReady) {
			_applet.hideDropZone();
		}
		hideInternalDropTarget();
	}

	private static void hideInternalDropTarget() {
		// Already hidden, so there is nothing to write.
		if (_cx == HIDDEN_X) {
			return;
		}
		System.out.println("Hiding..");
		_cx = HIDDEN_X;
		_cy = HIDDEN_Y;
		Style s = _containerStyle;
		s.setLeft(_cx, Style.Unit.PX);
		s.setTop(_cy, Style.Unit.PX);
	}

	/**
	 * Reads from the applet, so install() must have run and deinstall() must not have.
	 */
	public static List<LocalFile> droppedFiles() {
		return _applet.droppedFiles();
	}

	private static void declareTasks() {
		if (_declaredTasks) {
			return;
		}
		_declaredTasks = true;
		FileTasks.declare();
	}

	/**
	 * A null container means DTI is not installed; abort() makes the applet's monitor cancel its
	 * timer on the next tick.
	 */
	public static void deinstall() {
		if (_container == null) {
			return;
		}
		_applet.abort();
		_applet = null;
		_appletIsReady = false;
		_container.removeFromParent();
		_container = null;
		_activated = false;
	}

	public static void enable() {
		_enabled = true;
	}

	public static void disable() {
		_enabled = false;
	}

	/**
	 * Returns null when no applet is installed.
	 */
	public static String proxyHost() {
		if (_applet == null) {
			return null;
		}
		return _applet.proxyHost();
	}

	/**
	 * Returns -1 when no applet is installed.
	 */
	public static int proxyPort() {
		if (_applet == null) {
			return -1;
		}
		return _applet.proxyPort();
	}

	/**
	 * Created on first use and shared afterwards.
	 */
	public static LocalFileSystem fileSystem() {
		if (_fileSystem == null) {
			_fileSystem = new LocalFileSystem();
		}
		return _fileSystem;
	}

	/**
	 * Sends the request by AJAX to the local agent's service URL, through RemoteServer.
	 */
	public static ServiceRequest sendRequestToServer(ServiceRequest r, String sid, int seq,
			String service, String args, List<LocalFile> inputs, int nbOutputs,
			ResponseHandler rh) {
		return RemoteServer.sendAJAXRequestToServer(serviceURL(), true, r, sid, seq, service, args,
				nbOutputs, rh);
	}

	/**
	 * Builds request XML with the current session id and sends it through the applet; a thrown
	 * error or a null reply goes to rh.processError, and r is returned unchanged, possibly null.
	 */
	public static ServiceRequest sendRequestToApplet(ServiceRequest r, int seq, String service,
			String args, int nbOutputs, ResponseHandler rh) {
		String request = RemoteServer.createRequestXML(RemoteServer.sessionId(), seq, service, args,
				nbOutputs);
		XmlElement re;
		try {
			re = _applet.sendRequestToAgent(request);
		} catch (Throwable t) {
			rh.processError(t);
			return r;
		}
		if (re == null) {
			rh.processError(new Exception("Failed to send service request to applet"));
			return r;
		}
		// With no request supplied, one is created for the local service URL so the reply can be
		// processed against it.
		if (r == null) {
			r = new AppletServiceRequest(serviceURL(), true, service, args, nbOutputs, rh);
		}
		RemoteServer.processResponse(re, r, rh);
		return r;
	}
}
