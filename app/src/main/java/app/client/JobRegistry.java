/*
 * Keeps a process-wide registry of jobs under increasing numeric ids, and lets callers look them
 * up, terminate them, prune finished ones and describe them as XML. Ids come from a static counter
 * that starts at 1 and is never decremented, so ids are not reused. The TreeMap keeps entries in
 * id order, so the all-jobs listing comes out sorted by id. Reads and writes of the map go through
 * class-level synchronized methods.
 */
package app.client;

import arc.mf.applet.dti.job.Job;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class JobRegistry {

    /**
     * Incremented only inside the synchronized addJob, so concurrent adds receive distinct ids.
     */
    private static long nextId = 1L;
    /**
     * Maps a Long id to its Job; with raw types, values are cast back to Job on each read.
     */
    private static Map jobs = new TreeMap();

    public static synchronized long addJob(Job job) {
        long id = nextId++;
        jobs.put(new Long(id), job);
        return id;
    }

    public static synchronized Job getJob(long id) {
        return (Job) jobs.get(new Long(id));
    }

    /**
     * Returns true if the id is unknown or its job had finished and has now been removed; false
     * means the job is still active and stays registered.
     */
    public static boolean removeFinished(long id) {
        Job job = getJob(id);
        if (job == null) {
            return true;
        }
        if (isDone(job)) {
            removeJob(id, job);
            return true;
        }
        return false;
    }

    private static synchronized void removeJob(long id, Job job) {
        jobs.remove(new Long(id));
    }

    /**
     * Only COMPLETED and ERROR count as finished; any other status keeps the job in the registry.
     */
    public static boolean isDone(Job job) {
        JobStatus status = job.getStatus();
        if (status == JobStatus.COMPLETED) {
            return true;
        }
        if (status == JobStatus.ERROR) {
            return true;
        }
        return false;
    }

    public static String getStatus(long id) {
        Job job = getJob(id);
        if (job == null) {
            return null;
        }
        // Lower-cases the enum name, so COMPLETED is reported as "completed"; null means no job
        // has that id.
        return job.getStatus().name().toLowerCase();
    }

    public static void terminateJob(long id, boolean remove) {
        Job job = getJob(id);
        if (job == null) {
            return;
        }
        // The job is terminated even when remove is false, in which case its entry stays
        // registered and can still be queried.
        job.terminate();
        if (remove) {
            removeJob(id, job);
        }
    }

    public static String describeJob(long id) throws IOException {
        Job job = getJob(id);
        if (job == null) {
            return null;
        }
        XmlStringWriter w = new XmlStringWriter();
        // A new formatter is made on each call because SimpleDateFormat instances must not be
        // shared between threads; the pattern gives day, short month name, year and 24-hour time.
        String ctime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(job.getTimestamp());
        // Gives the age in whole seconds, truncated; for example, 90500 ms elapsed gives 90.
        long duration = (System.currentTimeMillis() - job.getTimestamp().getTime()) / 1000L;
        // Attributes go in as alternating name and value pairs; writeTo then adds the job's own
        // content inside this element before pop closes it.
        w.push("job",
                new String[] { "id", String.valueOf(id), "type", job.getName(), "status",
                        job.getStatus().name().toLowerCase(), "ctime", ctime, "duration", String.valueOf(duration) });
        job.writeTo(w);
        w.pop();
        return w.document();
    }

    public static synchronized String describeAllJobs() throws IOException {
        XmlStringWriter w = new XmlStringWriter();
        w.push("jobs");
        // This loop runs under the class lock, so no job can be added or removed while the listing
        // is built.
        for (Iterator i = jobs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            long id = ((Long) e.getKey()).longValue();
            Job job = (Job) e.getValue();
            String ctime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(job.getTimestamp());
            long duration = (System.currentTimeMillis() - job.getTimestamp().getTime()) / 1000L;
            w.push("job",
                    new String[] { "id", String.valueOf(id), "type", job.getName(), "status",
                            job.getStatus().name().toLowerCase(), "ctime", ctime, "duration", String.valueOf(duration) });
            job.writeTo(w);
            w.pop();
        }
        w.pop();
        return w.document();
    }
}
