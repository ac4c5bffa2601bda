/*
 * Runs a unit of work once, on a thread given by TaskDispatcher, and lets any number of callers
 * wait for its text result. submit queues the task at most once, and run executes it, recording
 * either the result or the thrown Throwable. Either outcome sets done and wakes every waiter.
 * getResult submits if needed, blocks until done, then answers the result or rethrows the failure.
 * The flags and result are shared across threads and read and written only under the object's
 * monitor.
 */
package app.client;

import arc.archive.ArchiveXmlOutput.ExInvalidType;
import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.mf.applet.dti.db.XmlDB.ExNotFound;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.XmlDoc.ExParseError;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

public abstract class Task {

    public abstract String getName();

    protected abstract String execute() throws ExInvalidType, ConstructMetadataException, ExNotFound,
            Job.ExTerminated, ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer,
            ExSessionInvalid, ExInvalidPathSyntax, ExParseError, ExSyntaxError, IOException, DataFormatException,
            ParserConfigurationException, SAXException;

    private boolean queued = false;
    private boolean done = false;
    private Throwable error = null;
    private String result = null;

    // PUBLIC

    public synchronized void submit() {
        // A second submit, or a getResult after the task already ran, does not queue it again.
        if (queued) {
            return;
        }
        queued = true;
        TaskDispatcher.submit(this);
    }

    public synchronized void submitAndWait() {
        submit();
        waitForCompletion();
    }

    public synchronized String getResult() {
        submitAndWait();
        return result;
    }

    // WAITING
    @SneakyThrows
    private synchronized void waitForCompletion() {
        // Loops because wait can return spuriously; only setResult or setError set done.
        while (!done) {
            // An interrupt ends the wait: SneakyThrows lets it out.
            wait();
        }
        // A failure from execute is rethrown unchanged in the waiting thread, even a checked
        // exception not declared here.
        if (error != null) {
            throw error;
        }
    }

    // EXECUTION /////////////////

    private synchronized void setResult(final String result) {
        this.result = result;
        done = true;
        notifyAll();
    }

    private synchronized void setError(final Throwable error) {
        this.error = error;
        done = true;
        notifyAll();
    }

    public final void run() {
        // execute runs outside the monitor, so waiters parked in wait() do not block it. Any
        // Throwable, errors included, goes to setError, so waiters are woken on failure too.
        try {
            System.out.println("RUNNING TASK: " + getName());
            String r = execute();
            System.out.println("COMPLETED: " + r);
            setResult(r);
        } catch (Throwable t) {
            System.out.println("ERROR: " + t.getMessage());
            setError(t);
        }
    }

}
