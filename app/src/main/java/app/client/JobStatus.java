package app.client;

/**
 * Status of a Job.
 */

public enum JobStatus {
	/**
	 * Declared in lifecycle order. Reordering changes ordinal() and compareTo results.
	 */
	WAITING,	/* Job is not yet started */
	PREPARING,	/* Job is being prepared for execution */
	EXECUTING,	/* Job is executing */
	ERROR,		/* Job failed */
	TERMINATING,/* Job is in the middle of terminating */
	TERMINATED,	/* Job has been terminated */
	COMPLETED;	/* Job completed successfully */
}
