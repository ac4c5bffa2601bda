/*
 * Traversal listener that ignores entry, exit and depth events and never reports cancellation. Its
 * only work is in checkLimit, which stops the traversal once the compiler is terminated and
 * otherwise passes the byte count on as progress.
 */
package app.client;

import arc.file.matching.FileSystemCompiler;

public class ArchiveStreamHandler implements TraversalListener {

	final FileSystemCompiler compiler;

	public ArchiveStreamHandler(FileSystemCompiler compiler) {
		this.compiler = compiler;
	}

	public boolean isCancelled() {
		return false;
	}

	public void onEntry(int type, long totalSize) {
	}

	public void onExit(int type, long totalSize) {
	}

	public void onDepth(int depth) {

	}

	public void onLeave(int depth) {
	}

	public void checkLimit(long bytes) throws FileSystemCompiler.ExTerminated {

		// Checked before the progress call, so a terminated compiler gets no further progress
		// reports.
		if (compiler.isTerminated()) {

			//-- Terminate signalled, so throw the signal for terminating..
			throw new FileSystemCompiler.ExTerminated();
		}

		//-- Progress callback
		FileSystemCompiler.notifyProgressOf(compiler, bytes);
	}

}
