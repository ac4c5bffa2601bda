/*
 * One applet in the Java plug-in stand-in (see PluginHost): its class loader over the applet's jars,
 * its AppletStub and AppletContext, the window it shows in, its life cycle (construction, init and
 * start on the event dispatch thread; stop and destroy there too) and the calls page script makes.
 */
package stub.plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

	/** How long stop and destroy may take on unload or exit. */
	private static final long STOP_TIMEOUT_MILLIS = 10000;

	private interface Step {
		void run() throws Exception;
	}

	public final String id;
	final String name;
	private final PluginHost host;
	private final URL documentBase;
	private final URL codeBase;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Dimension size;
	private final URLClassLoader loader;
	private final Class<?> appletClass;
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Applet applet;
	private volatile boolean active;
	private volatile Throwable failure;
	private JFrame frame;

	AppletHost(PluginHost host, String id, URL documentBase, URL codeBase, URL[] archive,
			String code, String name, int width, int height, Map<String, String> params)
			throws Exception {
		this.host = host;
		this.id = id;
		this.name = name;
		this.documentBase = documentBase;
		this.codeBase = codeBase;
		for (Map.Entry<String, String> e : params.entrySet()) {
			this.params.put(e.getKey().toLowerCase(), e.getValue());
		}
		this.size = new Dimension(width > 0 ? width : 100, height > 0 ? height : 100);
		// Like the plug-in: the applet's classes come from its jars, not from the host's class path.
		this.loader = new URLClassLoader(archive, ClassLoader.getPlatformClassLoader());
		try {
			this.appletClass = Class.forName(code, false, loader);
			if (!Applet.class.isAssignableFrom(appletClass)) {
				throw new ClassCastException(code + " is not an applet");
			}
		} catch (Exception e) {
			loader.close();
			throw e;
		}
	}

	/**
	 * Constructs the applet in its window, then runs init and start, on the applet's own thread
	 * handing each step to the event dispatch thread.
	 */
	void start() {
		new Thread(() -> {
			try {
				onEventThread(() -> {
					applet = (Applet) appletClass.getDeclaredConstructor().newInstance();
					applet.setStub(this);
					applet.setPreferredSize(size);
					frame = new JFrame(name != null ? name : appletClass.getName());
					frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
					frame.add(applet);
					frame.pack();
					applet.init();
					frame.setVisible(true);
					applet.start();
					active = true;
				}, 0);
			} catch (Throwable t) {
				failure = t;
				System.err.println("plugin: applet " + id + " failed to start:");
				t.printStackTrace();
			} finally {
				started.countDown();
			}
		}, "applet-" + id + "-" + appletClass.getName()).start();
	}

	/**
	 * Waits until init and start have run; throws if they failed.
	 */
	public void awaitStart() throws InterruptedException {
		started.await();
		if (failure != null) {
			throw new IllegalStateException("applet " + id + " failed to start: " + failure, failure);
		}
	}

	/**
	 * Runs stop and destroy, closes the window and the class loader.
	 */
	void stop() {
		try {
			started.await(STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
			onEventThread(() -> {
				if (active) {
					active = false;
					applet.stop();
				}
				if (applet != null) {
					applet.destroy();
				}
				if (frame != null) {
					frame.dispose();
				}
			}, STOP_TIMEOUT_MILLIS);
			loader.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Runs the step on the event dispatch thread with the applet's class loader as context, and
	 * waits for it (at most timeoutMillis, if above 0).
	 */
	private void onEventThread(Step step, long timeoutMillis) throws Throwable {
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			Thread t = Thread.currentThread();
			ClassLoader old = t.getContextClassLoader();
			t.setContextClassLoader(loader);
			try {
				step.run();
			} catch (InvocationTargetException e) {
				thrown[0] = e.getCause();
			} catch (Throwable e) {
				thrown[0] = e;
			} finally {
				t.setContextClassLoader(old);
				done.countDown();
			}
		});
		if (timeoutMillis > 0) {
			done.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} else {
			done.await();
		}
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	Applet applet() {
		return applet;
	}

	/**
	 * The names of the applet's own public methods (those not declared by the JDK's classes): the
	 * ones page script is given on the applet element.
	 */
	public Set<String> methodNames() {
		Set<String> names = new TreeSet<String>();
		for (Method m : appletClass.getMethods()) {
			if (!m.getDeclaringClass().getName().startsWith("java")) {
				names.add(m.getName());
			}
		}
		return names;
	}

	/**
	 * The public method of that name and number of arguments, one taking only strings first; null
	 * if there is none.
	 */
	public Method method(String name, int arity) {
		Method found = null;
		for (Method m : appletClass.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == arity
					&& (found == null || Arrays.stream(m.getParameterTypes())
							.allMatch(t -> t == String.class))) {
				found = m;
			}
		}
		return found;
	}

	/**
	 * Calls the method on the calling thread, once the applet has started, with each string
	 * converted to the parameter's type as page script's values are; throws what the method throws.
	 */
	public Object invoke(Method m, String[] args) throws Throwable {
		awaitStart();
		Class<?>[] types = m.getParameterTypes();
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = convert(args[i], types[i]);
		}
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(loader);
		try {
			return m.invoke(applet, values);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			t.setContextClassLoader(old);
		}
	}

	/**
	 * Calls the public method of that name with string arguments; the result as text, or null.
	 */
	public String call(String name, String... args) throws Throwable {
		Method m = method(name, args.length);
		if (m == null) {
			throw new NoSuchMethodException(appletClass.getName() + "." + name);
		}
		Object r = invoke(m, args);
		return r == null ? null : String.valueOf(r);
	}

	private static Object convert(String s, Class<?> type) {
		if (s == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("null for a " + type.getName() + " argument");
			}
			return null;
		}
		if (type == String.class || type == Object.class) {
			return s;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(s);
		}
		throw new IllegalArgumentException("cannot pass a string as " + type.getName());
	}

	// AppletStub

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public URL getDocumentBase() {
		return documentBase;
	}

	@Override
	public URL getCodeBase() {
		return codeBase;
	}

	@Override
	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
		EventQueue.invokeLater(() -> {
			applet.setPreferredSize(new Dimension(width, height));
			frame.pack();
		});
	}

	// AppletContext: what a browser page gives its applets

	@Override
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	@Override
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String name) {
		return host.applets(documentBase, name).stream().findFirst().orElse(null);
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(host.applets(documentBase, null));
	}

	@Override
	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	/**
	 * There is no browser window to show it in: the request is written to the console.
	 */
	@Override
	public void showDocument(URL url, String target) {
		System.out.println("plugin: applet " + id + " asks to show " + url + " in " + target);
	}

	@Override
	public void showStatus(String status) {
		System.out.println("plugin: applet " + id + " status: " + status);
	}

	@Override
	public void setStream(String key, InputStream stream) throws IOException {
		if (stream == null) {
			host.streams.remove(key);
		} else {
			host.streams.put(key, stream);
		}
	}

	@Override
	public InputStream getStream(String key) {
		return host.streams.get(key);
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return host.streams.keySet().iterator();
	}
}
