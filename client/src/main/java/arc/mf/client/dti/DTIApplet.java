package arc.mf.client.dti;

import arc.mf.client.dti.applet.AppletDriver;
import arc.mf.client.dti.file.DTIDirectory;
import arc.mf.client.dti.file.DTIFile;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlDoc;
import arc.mf.client.xml.XmlElement;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Timer;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the applet DOM element. The element is either given directly or looked up by id on first
 * use.
 */
public class DTIApplet {

	private String _id;
	private Element _ae;
	private boolean _aborted;
	private String _downloadPath;

	public DTIApplet(Element ae) {
		_id = null;
		_ae = ae;
		_aborted = false;
		_downloadPath = null;
	}

	public DTIApplet(String id) {
		_id = id;
		_ae = null;
		_aborted = false;
		_downloadPath = null;
	}

	public boolean aborted() {
		return _aborted;
	}

	/**
	 * Looks the element up again on each call until it exists. Until then, every query below
	 * returns its "unknown" value.
	 */
	protected Element applet() {
		if (_ae == null) {
			_ae = Document.get().getElementById(_id);
		}
		return _ae;
	}

	/**
	 * Set the applet container width.
	 * 
	 * @param w
	 *            width in pixels
	 */
	public void setWidth(int w) {
		Style s = applet().getStyle();
		s.setWidth(w, Style.Unit.PX);
	}

	/**
	 * Set the applet container height.
	 * 
	 * @param h
	 *            height in pixels
	 */
	public void setHeight(int h) {
		Style s = applet().getStyle();
		s.setHeight(h, Style.Unit.PX);
	}

	/**
	 * Check if the applet is ready.
	 * 
	 * @return true if ready, false otherwise.
	 */
	public boolean ready() {
		Element ae = applet();
		if (ae == null) {
			return false;
		}
		return AppletDriver.ready(ae);
	}

	/**
	 * Return the applet version string.
	 * 
	 * @return the applet version string.
	 */
	public String version() {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		return AppletDriver.version(ae);
	}

	/**
	 * Return the string describing the time the applet was built.
	 * 
	 * @return the string describing the time the applet was built.
	 */
	public String buildTime() {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		return AppletDriver.buildTime(ae);
	}

	/**
	 * Return the applet information.
	 * 
	 * @return the applet information.
	 */
	public String information() {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		return AppletDriver.information(ae);
	}

	/**
	 * Set the agent install path. If the agent is not installed, the applet
	 * will download it from here.
	 * 
	 * @param path
	 *            The URL from which the agent is downloadable.
	 */
	public void setAgentDownloadPath(String path) {
		_downloadPath = path;
	}

	/**
	 * Return the remote agent port number.
	 * 
	 * @return -1 if failed to start or connect, 0 if agent status currently
	 *         indeterminate, otherwise a valid port number to use to
	 *         communicate with the agent.
	 */
	public int agentPortNumber() {
		// The element is absent here, so the agent status is reported as indeterminate (0) rather
		// than failed.
		Element ae = applet();
		if (ae == null) {
			return 0;
		}
		return AppletDriver.agentPortNumber(ae, _downloadPath);
	}

	/**
	 * Return the proxy host.
	 * 
	 * @return the proxy host name or IP address, or null if not known.
	 */
	public String proxyHost() {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		return AppletDriver.proxyHost(ae);
	}

	/**
	 * Return the proxy port.
	 * 
	 * @return the proxy port, or -1 if not known.
	 */
	public int proxyPort() {
		Element ae = applet();
		if (ae == null) {
			return -1;
		}
		return AppletDriver.proxyPort(ae);
	}

	/**
	 * Send the specified server request to the remote agent.
	 * 
	 * @param request
	 *            The request to send.
	 * @return The response or null if no response.
	 * @throws Throwable
	 *             throws any error that occurs.
	 */
	public XmlElement sendRequestToAgent(String request) throws Throwable {
		Element ae = applet();
		if (ae == null) {
			return null;
		}
		String xml = AppletDriver.sendRequestToAgent(ae, request);
		if (xml == null) {
			return null;
		}
		return XmlDoc.parse(xml);
	}

	public void useHeavyDropZone() {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.useHeavyDropZone(ae);
	}

	public void showDropZoneAt(int x, int y) {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.showDropZoneAt(ae, x, y);
	}

	public void hideDropZone() {
		Element ae = applet();
		if (ae == null) {
			return;
		}
		AppletDriver.hideDropZone(ae);
	}

	/**
	 * Returns null if the element is absent, the drop is marked not visible, or the XML fails to
	 * parse. Returns an empty list if the applet reports nothing.
	 */
	public List<LocalFile> droppedFiles() {
		Element ae = applet();
		if (ae == null)
			return null;
		String fs = AppletDriver.droppedFiles(ae);
		if (fs == null) {
			return new ArrayList<LocalFile>(0);
		}
		try {
			XmlElement re = XmlDoc.parse(fs);
			if (!re.booleanValue("visible", true)) {
				return null;
			}
			// Files are listed before directories.
			List<LocalFile> files = new ArrayList<LocalFile>();
			List<XmlElement> fes = re.elements("file");
			if (fes != null) {
				for (XmlElement fe : fes) {
					files.add(new DTIFile(fe));
				}
			}
			List<XmlElement> des = re.elements("directory");
			if (des != null) {
				for (XmlElement de : des) {
					files.add(new DTIDirectory(de));
				}
			}
			return files;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Polls in two phases: first until the applet is ready, then until the agent reports a port.
	 * Each phase asks the status monitor whether to keep waiting.
	 */
	private static class Monitor {

		private DTIApplet _a;
		private boolean _ready;
		private int _maxTime;
		private DTIAppletStatusMonitor _monitor;
		private boolean _cancelled;

		public Monitor(DTIApplet a, int maxTime, DTIAppletStatusMonitor m) {
			_a = a;
			_ready = false;
			_maxTime = maxTime;
			_monitor = m;
			_cancelled = false;
		}

		public void start(int periodMillis) {
			// If the applet and agent are already up, no timer is started: the monitor is told at once.
			if (_a.ready() && _a.agentPortNumber() > 0) {
				_monitor.appletIsReady(_a);
				_monitor.agentIsReady(_a, _a.agentPortNumber());
				return;
			}
			final long startTime = System.currentTimeMillis();
			Timer t = new Timer() {
				public void run() {
					if (!checkStatus(this)) {
						// The timeout message names the phase: for 180000 ms it reads "180.0
						// second(s)".
						if ((System.currentTimeMillis() - startTime) > _maxTime) {
							this.cancel();
							if (_ready) {
								_monitor.agentFailedToStart(
										_a,
										"Failed to start agent within "
												+ (_maxTime / 1000.0)
												+ " second(s).");
							} else {
								_monitor.appletFailedToLoad(
										_a,
										"Failed to load applet within "
												+ (_maxTime / 1000.0)
												+ " second(s).");
							}
						}
					}
				}
			};
			t.scheduleRepeating(periodMillis);
		}

		/**
		 * Marks the monitor cancelled so any tick still pending returns at once.
		 */
		private void cancel(Timer t) {
			t.cancel();
			_cancelled = true;
		}

		/*
		 * return true for no further checks, false otherwise.
		 */
		private boolean checkStatus(Timer t) {
			if (_cancelled) {
				return true;
			}
			// An aborted applet stops polling without any callback.
			if (_a.aborted()) {
				cancel(t);
			} else {
				if (_ready) {
					return checkIfAgentStarted(t);
				} else {
					// After the applet becomes ready, the agent check starts on the next tick.
					checkIfReady(t);
				}
			}
			return false;
		}

		private void checkIfReady(Timer t) {
			if (_a.ready()) {
				_monitor.appletIsReady(_a);
				_ready = true;
			} else {
				if (!_monitor.appletIsNotReady(_a)) {
					cancel(t);
				}
			}
		}

		private boolean checkIfAgentStarted(Timer t) {
			// -1 means failed, 0 means still pending, and any positive number is the agent port.
			int port = _a.agentPortNumber();
			if (port == -1) {
				cancel(t);
				_monitor.agentFailedToStart(_a, "Failed to start or connect.");
			} else if (port == 0) {
				if (!_monitor.agentIsNotReady(_a)) {
					cancel(t);
				}
			} else {
				cancel(t);
				_monitor.agentIsReady(_a, port);
				return true;
			}
			return false;
		}
	}

	public void monitor(int periodMillis, int maxTime,
			DTIAppletStatusMonitor m) {
		new Monitor(this, maxTime, m).start(periodMillis);
	}

	public void abort() {
		_aborted = true;
	}

}
