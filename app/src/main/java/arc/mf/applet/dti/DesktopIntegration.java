package arc.mf.applet.dti;

import app.client.AppDirectory;
import app.client.AssetSubmitTask;
import app.client.CanDeleteCheck;
import app.client.ConfigLocator;
import app.client.CountFilesTask;
import app.client.CreateDbTask;
import app.client.DeleteDbTask;
import app.client.DeleteTask;
import app.client.DirectoryExistsCheck;
import app.client.DownloadAssetsTask;
import app.client.ExternalAppExistsCheck;
import app.client.FileExistsCheck;
import app.client.FileImport;
import app.client.ImportAssetsTask;
import app.client.JobRegistry;
import app.client.LaunchExternalApp;
import app.client.ListDirectories;
import app.client.ListFiles;
import app.client.ListFilesAndDirectories;
import app.client.ListRootDirectories;
import app.client.ProxyAuthCheck;
import app.client.RetrieveDbTask;
import app.client.SearchDbTask;
import app.client.ServerConnection;
import app.client.ServerSession;
import app.client.TaskDispatcher;
import app.client.UpdateDbTask;
import app.client.VersionInfo;
import app.client.XmlElement;
import app.client.XmlStringWriter;
import arc.mf.applet.dti.db.XmlDB;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JApplet;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DesktopIntegration extends JApplet {

	// ==================================================
	// Constants
	// ==================================================

	/** The default HTTP port number (HTTP) */
	public static final int DEFAULT_HTTP_PORT = 80;

	/** The default HTTP port number (HTTPS) */
	public static final int DEFAULT_HTTPS_PORT = 443;

	/** Service to create an asset */
	public static final String SERVICE_CREATE = "asset.create";

	/** Service to get an asset */
	public static final String SERVICE_ASSET_GET = "asset.get";

	/** Launcher to use */
	public static final String DEFAULT_LAUNCHER = "/bin/cat";

	// ==================================================
	// Data
	// ==================================================

	/** The working application directory */
	private File workDir = null;

	/** Database ready flag */
	private boolean dbReady = false;

	/** The applet initialised flag */
	private boolean initialized = false;
	
	// ==================================================
	// Init
	// ==================================================

	/**
	 * Initialise the Applet.
	 */
	@Override
	public void init() {

		// Get the host and port information
		final String host = getCodeBase().getHost();
		final boolean encrypted = getCodeBase().getProtocol().equalsIgnoreCase(
				"https");
		int port = getCodeBase().getPort();
		if (port == -1) {
			if (encrypted) {
				port = DEFAULT_HTTPS_PORT;
			} else {
				port = DEFAULT_HTTP_PORT;
			}
		}

		System.out.println("DTI: Init: version="+this.version()+", host="+host+", port="+port+", encrypted="+encrypted);

		try {

			// Set up the connection to the server
			ServerConnection.configure(host, port, encrypted);

			// Set up the application configuration
			ConfigLocator locator = new ConfigLocator();
			this.workDir = locator.getFile("DTI");

			// Set up the local directories
			this.setUpDirectories(workDir);
			
			ServerSession.start();

		} catch (Throwable t) {
			t.printStackTrace();
			this.initialized = false;
		}
	}

	/**
	 * Set up the local directories: the database and the working area.
	 * 
	 * @param baseDir
	 *            The base application directory.
	 */
	private void setUpDirectories(File baseDir) {

		this.dbReady = true;
		if (!baseDir.exists()) {
			boolean ok = baseDir.mkdirs();
			if (!ok) {
				this.dbReady = false;
				System.out
						.println("DTI: ERROR: failed to make local DTI directory: "
								+ baseDir);
			}
		}

		if (this.dbReady) {
			// the database
			File dbFile = new File(baseDir, ".DB");

			try {
				XmlDB.setDirectory(dbFile);
			} catch (Throwable e) {
				e.printStackTrace();
				this.dbReady = false;
			}
		}

		// Set up the working area
		File workingDir = new File(baseDir, "Working");
		AppDirectory.setBaseDir(workingDir);

		// We are initialised
		this.initialized = true;
	}

	/**
	 * Return the version of this applet.
	 */
	public String version() {

		return VersionInfo.getVersion();
	}

	/**
	 * Return information about this applet.
	 */
	@Override
	public String getAppletInfo() {

		return "Desktop Integration for Mediaflux Desktop";
	}

	/**
	 * Return whether or not applet is ready (initialised).
	 */
	public boolean isReady() {

		return this.initialized;
	}

	/**
	 * Ask whether we require proxy authentication.
	 * 
	 * @param url
	 *            The server URL
	 */
	public boolean requireProxyAuthentication(String url) {

		ProxyAuthCheck check = new ProxyAuthCheck(url);
		check.submitAndWait();
		return check.waitForCompletion();
	}

	/**
	 * Set the user who wants to use a proxy to access the server.
	 * 
	 * @param domain
	 *            The user domain for the proxy server.
	 * @param user
	 *            The user name for the proxy server.
	 * @param password
	 *            The password for the proxy server.
	 */
	public boolean setProxyUser(String domain, String user, String password) {

		return ServerConnection.setProxyUser(domain, user, password);
	}

	/**
	 * Set the HTTP cookie to use for the server connection.
	 * 
	 * @param cookie
	 *            The HTTP cookie
	 */
	public void setHttpCookie(String cookie) {

		ServerConnection.setHttpCookie(cookie);
	}

	@Override
	public synchronized void start() {

		// Start the TaskDispatcher ...
		System.err.println("Starting applet");
		TaskDispatcher.startDispatcher();
	}

	@Override
	public synchronized void stop() {

		// Stop the TaskDispatcher ...
		System.err.println("Stopping applet");
		TaskDispatcher.stopDispatcher();
	}

	/**
	 * Return the absolute pathname of the top level work area used by this
	 * application.
	 * 
	 * @return The pathname.
	 */
	public String workAreaPath() {

		return AppDirectory.getBaseDir().getAbsolutePath();
	}

	/**
	 * List the roots of the file system.
	 * 
	 * @return XML describing roots.
	 */
	public String listRootDirectories() {

		ListRootDirectories l = new ListRootDirectories();
		return l.list();
	}

	/**
	 * List the contents of a directory.
	 * 
	 * @return XML describing the contents.
	 */
	public String listFilesAndDirectories(String pathName) {

		ListFilesAndDirectories l = new ListFilesAndDirectories(pathName);
		return l.list();
	}

	public String listDirectories(String pathName) {

		ListDirectories l = new ListDirectories (pathName);
		return l.list();
	}

	public String listFiles(String pathName) {

		ListFiles l = new ListFiles(pathName);
		return l.list();
	}

	public boolean fileExists(String pathName) {

		FileExistsCheck e = new FileExistsCheck(pathName);
		e.submitAndWait();
		return e.waitForCompletion();
	}

	public boolean directoryExists(String pathName) {

		DirectoryExistsCheck de = new DirectoryExistsCheck(pathName);
		de.submitAndWait();
		return de.waitForCompletion();
	}

	public long numberOfFiles(String localPathName) {

		return countEntries(new File(localPathName));
	}

	private long countEntries(File at) {

		if (at.isFile()) {
			return 1;
		}
		long n = 1;
		File[] children = at.listFiles();
		if (children == null) {
			return at.exists() ? n : 0;
		}
		for (int i = 0; i < children.length; i++) {
			n += this.countEntries(children[i]);
		}
		return n;
	}

	
	public String countReadableFiles(String pathName) throws IOException {

		CountFilesTask job = new CountFilesTask(new File(pathName), true);
		job.submit();
		// Add as a job to registry to get its ticket
		long ticket = JobRegistry.addJob(job);
		// Describe it
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.document();
	}

	public String countFiles(String pathName) throws IOException {

		CountFilesTask job = new CountFilesTask(new File(pathName), false);
		job.submit();
		// Add as a job to registry to get its ticket
		long ticket = JobRegistry.addJob(job);
		// Describe it
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.document();
	}

	public String canDeleteFileOrDirectory(String pathName) throws IOException {

		CanDeleteCheck check = new CanDeleteCheck(pathName);
		check.submitAndWait();
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("can-delete", check.waitForCompletion());
		w.pop();
		return w.document();
	}

	public String deleteFileOrDirectory(String pathName) throws IOException {

		DeleteTask delete = new DeleteTask(pathName);
		delete.submitAndWait();
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("nb-directories", delete.getDirectoryCount());
		w.add("nb-files", delete.getFileCount());
		if (delete.getFailed() != null) {
			w.add("failed", delete.getFailed());
		}
		w.pop();
		return w.document();
	}

	/**
	 * Import a set of files as assets. Starts an import job and returns XML
	 * holding the job's ticket, or null if no files are given.
	 * 
	 * @param url
	 * @param meta
	 * @return
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws ExSyntaxError
	 * @throws XmlDoc.ExParseError
	 * @throws XmlDoc.ExInvalidPathSyntax
	 */
	public String importAssets(String url, String meta)
			throws XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError,
			ExSyntaxError, IOException, ParserConfigurationException,
			SAXException {

		XmlElement xe = new XmlDoc().parseString(meta);

		// Global asset importer
		String namespace = xe.selectText("namespace");
		XmlElement geoshape = xe.findElement("geoshape");
		XmlElement metaElement = xe.findElement("meta");
		XmlElement related = xe.findElement("related");

		// Per file import details
		Collection cf = xe.selectElements("file");
		if (cf == null) {
			return null;
		}
		Vector v = new Vector(cf.size());
		Iterator it = cf.iterator();
		while (it.hasNext()) {

			XmlElement fileElement = (XmlElement) it.next();
			String filePath = fileElement.selectText("path");
			String profile = fileElement.selectText("profile");
			FileImport fop = new FileImport(filePath, namespace,
					geoshape, metaElement, related, profile);
			v.add(fop);
		}

		// Create our Task
		ImportAssetsTask job = new ImportAssetsTask(url, v);
		job.submit();

		// Add as a job to registry to get its ticket
		long ticket = JobRegistry.addJob(job);

		// Describe it
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.document();
	}


	
	private String submitAsset (
		String url,
		String meta
		
	) throws XmlDoc.ExInvalidPathSyntax,
			XmlDoc.ExParseError,
			ExSyntaxError, IOException, ParserConfigurationException,
			SAXException {

		XmlElement xe = new XmlDoc().parseString(meta);
		long id = xe.selectLongOrDefault("id", -1);
		String namespace = xe.selectText("namespace");

		String name = xe.selectText("name");
		String pcid = xe.selectText("pcid");
		Vector acl = xe.selectElements("acl");
		XmlElement metaElement = xe.findElement("meta");
		
		boolean replaceAllMeta = xe.selectBoolean("replace-all-meta");
		long onlyIfTime = xe.selectLongOrDefault("replace-all-meta"
				+ "/@only-if-time", 0);
		XmlElement geoshape = xe.findElement("geoshape");
		XmlElement related = xe.findElement("related");
		Vector files = xe.selectElements("file");
		if (files == null) {
			return null;
		}

		Vector pathName = new Vector(files.size());
		Iterator it = files.iterator();
		while (it.hasNext()) {
			XmlElement fileElement = (XmlElement) it.next();
			String filePath = fileElement.selectText("path");
			pathName.add(filePath);
		}
		AssetSubmitTask job = new AssetSubmitTask(url, id,
				namespace, name, pcid, geoshape, acl, metaElement, replaceAllMeta, onlyIfTime,
				related, pathName);

		// Start it going
		job.submit();

		// Add as a job to registry to get its ticket
		long ticket = JobRegistry.addJob(job);

		// Describe it
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.document();
	}

	
	// ==================================================
	/**
	 * Create an asset.
	 */
	public String createAsset(String url, String meta)
			throws XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError,
			ExSyntaxError, IOException, ParserConfigurationException,
			SAXException {

		return submitAsset (url, meta);
		
	}
	
	
	
	public String modifyAsset(String url, String meta)
			throws XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError,
			ExSyntaxError, IOException, ParserConfigurationException,
			SAXException {

		return submitAsset (url, meta);
	}

	public String statusOfJob(String meta)
			throws XmlDoc.ExParseError, ParserConfigurationException,
			SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		long id = xe.selectLong("ticket");
		return JobRegistry.getStatus(id);
	}

	public String describeJob(String meta)
			throws XmlDoc.ExParseError, IOException, ParserConfigurationException,
			SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);
		long id = xe.selectLong("ticket");
		return JobRegistry.describeJob(id);
	}

	public String describeAllJobs() throws IOException {

		return JobRegistry.describeAllJobs();
	}

	public void terminateJob(String meta)
			throws XmlDoc.ExParseError,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		long id = xe.selectLong("ticket");
		boolean removeToo = xe.selectBoolean("remove");
		JobRegistry.terminateJob(id, removeToo);
	}

	public boolean removeJob(String meta)
			throws XmlDoc.ExParseError, ParserConfigurationException,
			SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		long id = xe.selectLong("ticket");
		return JobRegistry.removeFinished(id);
	}

	public String searchDB(String meta)
			throws XmlDoc.ExParseError, ExSyntaxError, IOException,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		String dbName = xe.selectText("document");
		String xpath = xe.selectText("xpath");

		SearchDbTask sj = new SearchDbTask(dbName, xpath);
		sj.submitAndWait();
		Collection ids = sj.waitForCompletion();
		if (ids == null) {
			return null;
		}

		XmlStringWriter w = new XmlStringWriter();
		w.push("results");
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			Long id = (Long) it.next();
			w.add("id", id.longValue());
		}
		w.pop();
		return w.document();
	}

	public long createDB(String meta)
			throws XmlDoc.ExParseError, ExSyntaxError,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		String dbName = xe.selectText("document");
		XmlElement element = doc.parseString(xe.selectText("xml"));

		CreateDbTask cj = new CreateDbTask(dbName, element);
		cj.submitAndWait();
		return cj.waitForCompletion();

	}

	public String retrieveDB(String meta)
			throws XmlDoc.ExParseError, ExSyntaxError,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		String dbName = xe.selectText("document");
		long id = xe.selectLong("id");

		RetrieveDbTask rj = new RetrieveDbTask(dbName, id);
		rj.submitAndWait();
		return rj.waitForCompletion().toString();
	}

	public void updateDB(String meta)
			throws XmlDoc.ExParseError, ExSyntaxError,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		String dbName = xe.selectText("document");
		long id = xe.selectLong("id");
		XmlElement element = doc.parseString(xe.selectText("xml"));

		UpdateDbTask uj = new UpdateDbTask(dbName, id, element);
		uj.submitAndWait();
		return;
	}

	public void deleteDB(String meta)
			throws XmlDoc.ExParseError, ExSyntaxError,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		String dbName = xe.selectText("document");
		long id = xe.selectLong("id");

		DeleteDbTask dj = new DeleteDbTask(dbName, id);
		dj.submitAndWait();
		return;
	}

	// ==================================================
	/**
	 * Download assets selected by ID or namespace. Starts a download job and
	 * returns XML holding the job's ticket.
	 */
	public String downloadAssets(String url, String meta)
			throws XmlDoc.ExParseError, ExSyntaxError, IOException,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);
		Collection ids = xe.selectNodes("id");
		Collection namespaces = xe.selectNodes("namespace");
		boolean lock = xe.selectBooleanOrDefault("lock", false);
		String comment = xe.selectText("comment");

		// Other options for download
		boolean unzip = xe.selectBooleanOrDefault("decompress", false);
		boolean replaceExisting = xe.selectBooleanOrDefault("overwrite",
				false);
		String to = xe.selectText("to");

		File output = new File(to);
		DownloadAssetsTask job = new DownloadAssetsTask(url, ids, namespaces,
				lock, comment, unzip, output, replaceExisting);

		// Start it going
		job.submit();

		// Add as a job to registry to get its ticket
		long ticket = JobRegistry.addJob(job);

		// Describe it
		XmlStringWriter w = new XmlStringWriter();
		w.push("result");
		w.add("ticket", ticket);
		w.pop();
		return w.document();
	}

	/**
	 * Return whether an external application exists
	 */
	public boolean externalApplicationExists(String cmd) {

		ExternalAppExistsCheck ea = new ExternalAppExistsCheck(cmd);
		ea.submitAndWait();
		return ea.waitForCompletion();
	}

	/**
	 * Launch an external application
	 */
	public long launchExternalApplication(String meta)
			throws XmlDoc.ExParseError, ExSyntaxError,
			ParserConfigurationException, SAXException {

		XmlDoc doc = new XmlDoc();
		XmlElement xe = doc.parseString(meta);

		Collection cargs = xe.selectNodes("arg");
		String[] args = new String[cargs.size()];
		Iterator it = cargs.iterator();
		int i = 0;
		while (it.hasNext()) {
			args[i++] = ((XmlElement) it.next()).getValue();
		}

		// Create the job
		System.out.println("DTI - launching: ");
		for (int j = 0; j < args.length; j++) {
			System.out.println("  [" + j + "]: " + args[j]);
		}
		LaunchExternalApp job = new LaunchExternalApp(args);

		// Do it
		job.submitAndWait();

		return job.waitForCompletion();
	}
}
