package app.client;

final class ProgressForwarder implements TraversalListener {

	// Fields

	final ProgressListener target;

	// Constructors

	ProgressForwarder(ProgressListener target) {
		this.target = target;
	}

	// Methods

	public boolean isCancelled() {
		return false;
	}

	public void onDepth(int level) {
		// Nothing to do
	}

	public void onEntry(int level, long count) {
		// Nothing to do
	}

	public void onExit(int level, long count) {
		// Nothing to do
	}

	public void onLeave(int level) {
		// Nothing to do
	}

	public void checkLimit(long count) {
		this.target.progress(count);
	}
}
