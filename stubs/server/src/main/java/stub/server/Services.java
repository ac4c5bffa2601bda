/*
 * Part of the server stand-in (see Server.java): the services the project's clients call, with
 * the sessions, upload jobs and assets they work on. Asset content and uploads are kept as files
 * under the data folder; everything else is kept in memory. Arguments -> result children:
 *
 * system.logon            app, domain, user, password -> session (no session needed; a wrong
 *                         password fails with Authentication$ExFailure)
 * system.logoff           -> nothing; the session ends
 * system.service.describe -> service* (@name, description, access, can-abort)
 * system.session.task.abort     id (a seq of the session), if-possible -> status: aborted (it was
 *                         running), task-not-found (finished or unknown), abort-not-supported
 * system.session.task.describe  id, if-possible -> task (@id, name, state executing | completed |
 *                         failed | aborted, start-time, end-time: ms since 1970); no task when
 *                         unknown and if-possible is true, else an error
 * service.execute         service* (@name, @outputs, its arguments as children), input-ticket*,
 *                         reply (last | all), outputs-via (session) -> with reply last the last
 *                         service's result as response, else reply* (@service, response); the
 *                         finished jobs of the tickets and the request's inputs are the inputs
 * server.ping             (input?) -> size (bytes of the input)
 * server.io.job.create    type?, ext?, store? (asset:STORE) -> ticket
 * server.io.write         ticket, offset, exactly one input -> nothing; writes of one ticket may
 *                         come at once and in any order
 * server.io.write.finish  ticket, size -> nothing; fails unless size bytes were written
 * asset.namespace.store.name  namespace -> store
 * asset.create            namespace (@create)?, name?, ctype?, cext?, any other elements, which
 *                         the asset keeps as given; input? is the content -> id (@version)
 * asset.set               id (N or path=/ns/name), as asset.create -> id (@version); a new
 *                         version, elements given replace those of the same name; the children of
 *                         meta replace those of the same name unless replace-all-meta is true
 * asset.get               id, version? (0 or none: the latest) -> asset (@id, @version,
 *                         namespace, name, path, the kept elements, content (type, ext, size));
 *                         with @outputs 1 the content is output 1; namespace instead of id ->
 *                         asset (@id, @version)* of the assets whose latest version is there
 * Another service name fails with ServerClient$ExServiceNotFound; any service but system.logon
 * without a live session fails with Session$ExSessionInvalid; other failures are Services$ExError.
 */
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Services {

    /** Error classes the clients map (client/ RemoteServer.processResponse). */
    public static final String AUTHENTICATION_FAILURE = "arc.mf.authentication.Authentication$ExFailure";
    public static final String SESSION_INVALID = "arc.mf.server.Session$ExSessionInvalid";
    public static final String SERVICE_NOT_FOUND = "arc.mf.client.ServerClient$ExServiceNotFound";

    /** The one asset store of the stand-in; every namespace uses it. */
    public static final String STORE = "data";

    /** Name, access, whether a running call can be aborted, and the description. */
    private static final String[][] SERVICES = {
        {"system.logon", "ACCESS", "false", "Starts a session for a user of the settings file."},
        {"system.logoff", "ACCESS", "false", "Ends the session."},
        {"system.service.describe", "ACCESS", "true", "Describes the services."},
        {"system.session.task.abort", "ACCESS", "false", "Aborts a running request of the session."},
        {"system.session.task.describe", "ACCESS", "false", "Describes a request of the session."},
        {"service.execute", "ACCESS", "true", "Runs the services given as arguments."},
        {"server.ping", "ACCESS", "true", "Answers with the number of bytes sent."},
        {"server.io.job.create", "MODIFY", "true", "Creates an upload job and answers its ticket."},
        {"server.io.write", "MODIFY", "true", "Writes the input at an offset of a job."},
        {"server.io.write.finish", "MODIFY", "true", "Closes a job once all its bytes arrived."},
        {"asset.namespace.store.name", "ACCESS", "true", "Names the store of a namespace."},
        {"asset.create", "MODIFY", "true", "Creates an asset."},
        {"asset.set", "MODIFY", "true", "Sets the metadata or content of an asset."},
        {"asset.get", "ACCESS", "true", "Describes an asset; output 1 is its content."},
    };

    /** Arguments of asset.create/asset.set that are not kept as asset fields. */
    private static final String CONTROL_ARGS = " id namespace name ctype cext allow-incomplete-meta replace-all-meta ";

    private final Map<String, String> users;
    private final File contentDir;
    private final File jobDir;
    private final File tmpDir;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1);
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Asset> assets = new ConcurrentHashMap<>();
    private final Map<String, Long> paths = new ConcurrentHashMap<>();

    public Services(Map<String, String> users, File dataDir) throws IOException {
        this.users = users;
        this.contentDir = mkdir(new File(dataDir, "content"));
        this.jobDir = mkdir(new File(dataDir, "jobs"));
        this.tmpDir = mkdir(new File(dataDir, "tmp"));
    }

    private static File mkdir(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
        return dir;
    }

    public Session session(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    public Asset asset(long id) {
        return assets.get(id);
    }

    public File tempFile() throws IOException {
        return File.createTempFile("input", ".tmp", tmpDir);
    }

    /**
     * Parses the request envelope and registers the call as a task of its session. The top-level
     * service's arguments are the children of its <args> element.
     */
    public Call open(Element request, String cookieSession) throws ExError {
        Element svc = child(request, "service");
        if (!"request".equals(request.getTagName()) || svc == null) {
            throw new ExError("Expected <request><service name=...>");
        }
        Call c = new Call(svc.getAttribute("name"), child(svc, "args"), intAttr(svc, "outputs"));
        String sid = svc.hasAttribute("session") ? svc.getAttribute("session") : cookieSession;
        if (!c.service.equals("system.logon")) {
            c.session = session(sid);
            if (c.session == null) {
                throw new ExError(SESSION_INVALID, "The session is not valid or has expired");
            }
            long seq = svc.hasAttribute("seq") ? Long.parseLong(svc.getAttribute("seq")) : -1;
            if (seq >= 0) {
                Element inner = c.args == null ? null : child(c.args, "service");
                String name = c.service.equals("service.execute") && inner != null ? inner.getAttribute("name") : c.service;
                c.task = new Task(seq, name, canAbort(name));
                c.session.tasks.put(seq, c.task);
            }
        }
        return c;
    }

    /** Runs the call: the top-level result goes into result, outputs into c.outputs. */
    public void run(Call c, Element result) throws Exception {
        try {
            c.checkAborted();
            execute(c, c.service, c.args, c.inputs, c.nbOutputs, result);
            c.checkAborted();
            // The web transport cannot carry outputs, so they wait in the session for the output URL.
            if ((!c.dime || c.outputsViaSession) && !c.outputs.isEmpty()) {
                Element outs = add(result, "outputs", null);
                for (Output o : c.outputs) {
                    long id = ids.getAndIncrement();
                    c.session.outputs.put(id, o);
                    add(outs, "id", String.valueOf(id));
                }
                c.outputs.clear();
            }
            c.finish("completed");
        } catch (Exception e) {
            c.failed();
            throw e;
        }
    }

    private void execute(Call c, String service, Element args, List<Input> inputs, int nbOutputs, Element result) throws Exception {
        switch (service) {
        case "system.logon": logon(args, result); break;
        case "system.logoff": sessions.remove(c.session.id); break;
        case "system.service.describe": describeServices(result); break;
        case "system.session.task.abort": abortTask(c.session, args, result); break;
        case "system.session.task.describe": describeTask(c.session, args, result); break;
        case "service.execute": serviceExecute(c, args, inputs, result); break;
        case "server.ping": add(result, "size", String.valueOf(inputs.isEmpty() ? 0 : inputs.get(0).size)); break;
        case "server.io.job.create": createJob(c.session, args, result); break;
        case "server.io.write": write(c.session, args, inputs); break;
        case "server.io.write.finish": finish(c.session, args); break;
        case "asset.namespace.store.name": add(result, "store", STORE); break;
        case "asset.create": createAsset(args, inputs, result); break;
        case "asset.set": setAsset(args, inputs, result); break;
        case "asset.get": getAsset(c, args, nbOutputs, result); break;
        default: throw new ExError(SERVICE_NOT_FOUND, "There is no service '" + service + "'");
        }
    }

    private void logon(Element args, Element result) throws ExError {
        String key = text(args, "domain", "") + ":" + text(args, "user", "");
        String password = users.get(key);
        if (password == null || !password.equals(text(args, "password", null))) {
            throw new ExError(AUTHENTICATION_FAILURE, "Authentication failure for " + key);
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sid = new StringBuilder();
        for (byte b : bytes) {
            sid.append(String.format("%02x", b));
        }
        sessions.put(sid.toString(), new Session(sid.toString()));
        add(result, "session", sid.toString());
    }

    private static boolean canAbort(String service) {
        for (String[] s : SERVICES) {
            if (s[0].equals(service)) {
                return Boolean.parseBoolean(s[2]);
            }
        }
        return false;
    }

    private static void describeServices(Element result) {
        for (String[] s : SERVICES) {
            Element e = add(result, "service", null);
            e.setAttribute("name", s[0]);
            add(e, "description", s[3]);
            add(e, "access", s[1]);
            add(e, "can-abort", s[2]);
        }
    }

    private static void abortTask(Session s, Element args, Element result) throws ExError {
        Task t = s.tasks.get(Long.parseLong(text(args, "id", "-1")));
        String status;
        if (t == null || !t.state.equals("executing")) {
            status = "task-not-found";
        } else if (!t.canAbort) {
            status = "abort-not-supported";
        } else {
            t.aborted = true;
            status = "aborted";
        }
        add(result, "status", status);
    }

    private static void describeTask(Session s, Element args, Element result) throws ExError {
        String id = text(args, "id", "-1");
        Task t = s.tasks.get(Long.parseLong(id));
        if (t == null) {
            if (Boolean.parseBoolean(text(args, "if-possible", "false"))) {
                return;
            }
            throw new ExError("There is no task " + id + " in the session");
        }
        Element e = add(result, "task", null);
        e.setAttribute("id", id);
        add(e, "name", t.name);
        add(e, "state", t.state);
        add(e, "start-time", String.valueOf(t.start));
        if (t.end != 0) {
            add(e, "end-time", String.valueOf(t.end));
        }
    }

    /**
     * Runs each <service> child; its arguments are its own children. Input tickets and the call's
     * attachments are the inputs. reply "last" answers the last service's result as <response>,
     * otherwise each service answers <reply service="S"><response>...</response></reply>.
     */
    private void serviceExecute(Call c, Element args, List<Input> attached, Element result) throws Exception {
        List<Input> inputs = new ArrayList<>(attached);
        for (Element t : children(args, "input-ticket")) {
            Job job = c.session.jobs.remove(Long.parseLong(t.getTextContent().trim()));
            if (job == null || !job.finished) {
                throw new ExError("Input ticket " + t.getTextContent().trim() + " is unknown or not finished");
            }
            inputs.add(job.input);
            c.inputs.add(job.input);
        }
        c.outputsViaSession = "session".equals(text(args, "outputs-via", null));
        boolean last = "last".equals(text(args, "reply", "all"));
        List<Element> services = children(args, "service");
        for (int i = 0; i < services.size(); i++) {
            Element s = services.get(i);
            Element response = result.getOwnerDocument().createElement("response");
            execute(c, s.getAttribute("name"), s, inputs, intAttr(s, "outputs"), response);
            if (last && i == services.size() - 1) {
                result.appendChild(response);
            } else if (!last) {
                Element reply = add(result, "reply", null);
                reply.setAttribute("service", s.getAttribute("name"));
                reply.appendChild(response);
            }
        }
    }

    private void createJob(Session s, Element args, Element result) throws IOException, ExError {
        String store = text(args, "store", null);
        if (store != null && !store.equals("asset:" + STORE)) {
            throw new ExError("There is no store " + store);
        }
        Job job = new Job(ids.getAndIncrement());
        job.input.type = text(args, "type", null);
        job.input.ext = text(args, "ext", null);
        job.input.file = new File(jobDir, String.valueOf(job.ticket));
        job.channel = FileChannel.open(job.input.file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                       StandardOpenOption.TRUNCATE_EXISTING);
        s.jobs.put(job.ticket, job);
        add(result, "ticket", String.valueOf(job.ticket));
    }

    private static Job job(Session s, Element args) throws ExError {
        String ticket = text(args, "ticket", "-1");
        Job job = s.jobs.get(Long.parseLong(ticket));
        if (job == null || job.finished) {
            throw new ExError("There is no open job with ticket " + ticket);
        }
        return job;
    }

    /** Chunks of one job may arrive on several connections at once and in any order. */
    private static void write(Session s, Element args, List<Input> inputs) throws IOException, ExError {
        Job job = job(s, args);
        if (inputs.size() != 1) {
            throw new ExError("server.io.write expects 1 input, got " + inputs.size());
        }
        long offset = Long.parseLong(text(args, "offset", "0"));
        byte[] buf = Files.readAllBytes(inputs.get(0).file.toPath());
        ByteBuffer bb = ByteBuffer.wrap(buf);
        while (bb.hasRemaining()) {
            job.channel.write(bb, offset + bb.position());
        }
        job.received.addAndGet(buf.length);
    }

    private static void finish(Session s, Element args) throws IOException, ExError {
        Job job = job(s, args);
        long size = Long.parseLong(text(args, "size", "-1"));
        synchronized (job) {
            if (job.received.get() != size || job.channel.size() != size) {
                throw new ExError("Job " + job.ticket + " expects " + size + " bytes, received " + job.received.get());
            }
            job.channel.close();
            job.input.size = size;
            job.finished = true;
        }
    }

    private Asset find(String id) throws ExError {
        Long key = id.startsWith("path=") ? paths.get(id.substring(5)) : Long.valueOf(Long.parseLong(id));
        Asset a = key == null ? null : assets.get(key);
        if (a == null) {
            throw new ExError("Asset " + id + " does not exist");
        }
        return a;
    }

    private void createAsset(Element args, List<Input> inputs, Element result) throws Exception {
        Asset a = new Asset(ids.getAndIncrement());
        Version v = new Version();
        v.namespace = namespace(text(args, "namespace", "/"));
        v.name = text(args, "name", null);
        synchronized (paths) {
            if (v.name != null && paths.containsKey(v.path())) {
                throw new ExError("Asset " + v.path() + " already exists");
            }
            update(a, v, args, inputs);
            assets.put(a.id, a);
            result.appendChild(idElement(result, a));
        }
    }

    private void setAsset(Element args, List<Input> inputs, Element result) throws Exception {
        Asset a = find(text(args, "id", ""));
        synchronized (paths) {
            Version v = new Version(a.latest());
            if (child(args, "namespace") != null) {
                v.namespace = namespace(text(args, "namespace", "/"));
            }
            v.name = text(args, "name", v.name);
            Long other = paths.get(v.path());
            if (v.name != null && other != null && other != a.id) {
                throw new ExError("Asset " + v.path() + " already exists");
            }
            update(a, v, args, inputs);
            result.appendChild(idElement(result, a));
        }
    }

    /** Keeps every other argument as a field (replacing fields of that name) and the content. */
    private void update(Asset a, Version v, Element args, List<Input> inputs) throws IOException, ExError {
        if (inputs.size() > 1) {
            throw new ExError("Expected at most 1 input, got " + inputs.size());
        }
        Map<String, List<Element>> given = new LinkedHashMap<>();
        for (Element e : children(args, null)) {
            if (!CONTROL_ARGS.contains(" " + e.getTagName() + " ")) {
                given.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add((Element)v.holder.importNode(e, true));
            }
        }
        List<Element> meta = v.fields.get("meta");
        if (given.containsKey("meta") && meta != null && !"true".equals(text(args, "replace-all-meta", null))) {
            Element merged = given.get("meta").get(0);
            for (Element e : children(meta.get(0), null)) {
                if (child(merged, e.getTagName()) == null) {
                    merged.appendChild(e.cloneNode(true));
                }
            }
        }
        v.fields.putAll(given);
        int number = a.versions.size() + 1;
        if (!inputs.isEmpty()) {
            Input in = inputs.get(0);
            File file = new File(contentDir, a.id + "." + number);
            Files.move(in.file.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.file = null;
            v.content = new Output(file, in.type, in.ext);
        }
        if (v.content != null) {
            String ctype = text(args, "ctype", null);
            String cext = text(args, "cext", null);
            v.content = new Output(v.content.file, ctype != null ? ctype : v.content.type, cext != null ? cext : v.content.ext);
        }
        // Nothing above failed: the old path gives way to the new one.
        if (!a.versions.isEmpty() && a.latest().name != null) {
            paths.remove(a.latest().path());
        }
        a.versions.add(v);
        if (v.name != null) {
            paths.put(v.path(), a.id);
        }
    }

    private static Element idElement(Element result, Asset a) {
        Element e = result.getOwnerDocument().createElement("id");
        e.setAttribute("version", String.valueOf(a.versions.size()));
        e.setTextContent(String.valueOf(a.id));
        return e;
    }

    private void getAsset(Call c, Element args, int nbOutputs, Element result) throws ExError {
        if (child(args, "id") == null && child(args, "namespace") != null) {
            String ns = namespace(text(args, "namespace", "/"));
            for (Asset a : assets.values()) {
                if (ns.equals(a.latest().namespace)) {
                    Element e = add(result, "asset", null);
                    e.setAttribute("id", String.valueOf(a.id));
                    e.setAttribute("version", String.valueOf(a.versions.size()));
                }
            }
            return;
        }
        Asset a = find(text(args, "id", ""));
        Version v = a.version(Integer.parseInt(text(args, "version", "0")));
        if (v == null) {
            throw new ExError("Asset " + a.id + " has no version " + text(args, "version", "0"));
        }
        Element e = add(result, "asset", null);
        e.setAttribute("id", String.valueOf(a.id));
        e.setAttribute("version", String.valueOf(a.versions.indexOf(v) + 1));
        add(e, "namespace", v.namespace);
        if (v.name != null) {
            add(e, "name", v.name);
            add(e, "path", v.path());
        }
        for (List<Element> list : v.fields.values()) {
            for (Element f : list) {
                e.appendChild(result.getOwnerDocument().importNode(f, true));
            }
        }
        if (v.content != null) {
            Element ce = add(e, "content", null);
            add(ce, "type", v.content.type);
            if (v.content.ext != null) {
                add(ce, "ext", v.content.ext);
            }
            add(ce, "size", String.valueOf(v.content.size));
        }
        if (nbOutputs > 0) {
            if (v.content == null) {
                throw new ExError("Asset " + a.id + " has no content");
            }
            c.outputs.add(v.content);
        }
    }

    private static String namespace(String ns) {
        ns = ns.trim();
        while (ns.length() > 1 && ns.endsWith("/")) {
            ns = ns.substring(0, ns.length() - 1);
        }
        return ns.startsWith("/") ? ns : "/" + ns;
    }

    // XML helpers

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (name == null || name.equals(((Element)n).getTagName()))) {
                    list.add((Element)n);
                }
            }
        }
        return list;
    }

    static String text(Element parent, String name, String dflt) {
        Element e = child(parent, name);
        return e == null ? dflt : e.getTextContent().trim();
    }

    private static int intAttr(Element e, String name) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : 0;
    }

    static Element add(Element parent, String name, String value) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (value != null) {
            e.setTextContent(value);
        }
        parent.appendChild(e);
        return e;
    }

    // State

    /** A service error; type is the error class the reply names. */
    public static class ExError extends Exception {
        public final String type;

        public ExError(String message) {
            this(ExError.class.getName(), message);
        }

        public ExError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    public static class Session {
        final String id;
        final Map<Long, Task> tasks = new ConcurrentHashMap<>();
        final Map<Long, Job> jobs = new ConcurrentHashMap<>();
        final Map<Long, Output> outputs = new ConcurrentHashMap<>();

        Session(String id) {
            this.id = id;
        }

        public Output output(long id) {
            return outputs.get(id);
        }
    }

    /** A request of a session, found by its seq. */
    static class Task {
        final long seq;
        final String name;
        final boolean canAbort;
        final long start = System.currentTimeMillis();
        volatile String state = "executing";
        volatile boolean aborted;
        volatile long end;

        Task(long seq, String name, boolean canAbort) {
            this.seq = seq;
            this.name = name;
            this.canAbort = canAbort;
        }
    }

    /** One HTTP request: the service called, its inputs as they arrive and its outputs. */
    public static class Call {
        final String service;
        final Element args;
        final int nbOutputs;
        Session session;
        Task task;
        boolean dime;
        boolean outputsViaSession;
        final List<Input> inputs = new ArrayList<>();
        final List<Output> outputs = new ArrayList<>();

        Call(String service, Element args, int nbOutputs) {
            this.service = service;
            this.args = args;
            this.nbOutputs = nbOutputs;
        }

        void checkAborted() throws ExError {
            if (task != null && task.aborted) {
                throw new ExError("The request was aborted");
            }
        }

        void failed() {
            finish(task != null && task.aborted ? "aborted" : "failed");
        }

        void finish(String state) {
            if (task != null && task.end == 0) {
                task.state = state;
                task.end = System.currentTimeMillis();
            }
        }

        /** Deletes the input files no service kept. */
        void close() {
            for (Input in : inputs) {
                if (in.file != null) {
                    in.file.delete();
                }
            }
        }
    }

    /** An uploaded input: a file with its MIME type and extension, when known. */
    static class Input {
        File file;
        String type;
        String ext;
        long size;
    }

    /** Content handed back: an asset's content file. */
    public static class Output {
        final File file;
        final String type;
        final String ext;
        final long size;

        Output(File file, String type, String ext) {
            this.file = file;
            this.type = type == null ? "content/unknown" : type;
            this.ext = ext;
            this.size = file.length();
        }

        InputStream open() throws IOException {
            return new FileInputStream(file);
        }
    }

    static class Job {
        final long ticket;
        final Input input = new Input();
        final AtomicLong received = new AtomicLong();
        FileChannel channel;
        volatile boolean finished;

        Job(long ticket) {
            this.ticket = ticket;
        }
    }

    public static class Asset {
        final long id;
        final List<Version> versions = new CopyOnWriteArrayList<>();

        Asset(long id) {
            this.id = id;
        }

        Version latest() {
            return versions.get(versions.size() - 1);
        }

        /** Version 0 is the latest. */
        Version version(int n) {
            if (n == 0) {
                return latest();
            }
            return n > 0 && n <= versions.size() ? versions.get(n - 1) : null;
        }
    }

    /** One version of an asset: where it is, the fields set on it, and its content. */
    static class Version {
        final Document holder = Xml.newDocument();
        String namespace;
        String name;
        final Map<String, List<Element>> fields = new LinkedHashMap<>();
        Output content;

        Version() {
        }

        Version(Version v) {
            namespace = v.namespace;
            name = v.name;
            content = v.content;
            for (Map.Entry<String, List<Element>> f : v.fields.entrySet()) {
                List<Element> list = new ArrayList<>();
                for (Element e : f.getValue()) {
                    list.add((Element)holder.importNode(e, true));
                }
                fields.put(f.getKey(), list);
            }
        }

        String path() {
            return namespace.equals("/") ? "/" + name : namespace + "/" + name;
        }
    }
}
