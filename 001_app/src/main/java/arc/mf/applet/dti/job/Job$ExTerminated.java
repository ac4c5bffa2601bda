package arc.mf.applet.dti.job;

/**
 * Extends Throwable directly, so callers must catch or declare it.
 */
public class Job$ExTerminated extends Throwable {
}
