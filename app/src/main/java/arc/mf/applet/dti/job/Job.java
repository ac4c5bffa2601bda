/*
 * Describes a named, timestamped job that reports its status, can be terminated and writes itself
 * to a writer.
 */
package arc.mf.applet.dti.job;

import app.client.BaseWriter;
import app.client.JobStatus;

import java.io.IOException;
import java.util.Date;

public interface Job {
    public String getName();

    public Date getTimestamp();

    public JobStatus getStatus();

    public void terminate();

    public void writeTo(BaseWriter writer) throws IOException;

    public static class ExTerminated extends Throwable {
    }
}
