/*
 * Every event callback is empty and isCancelled always returns false, so the traversal can only be
 * stopped by the exception that checkLimit throws.
 */
package app.client;

import arc.file.matching.FileSystemCompiler;

/**
 * Listener which passes progress on to the compiler and stops once the
 * compiler has been terminated.
 */
public class ProgressStreamHandler implements TraversalListener {

	final FileSystemCompiler compiler;

	public ProgressStreamHandler(FileSystemCompiler compiler) {
		this.compiler = compiler;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void onEntry(int type, long totalSize) {
	}

	@Override
	public void onExit(int type, long totalSize) {
	}

	@Override
	public void onDepth(int depth) {
	}

	@Override
	public void onLeave(int depth) {
	}

	@Override
	public void checkLimit(long progressTick) throws FileSystemCompiler.ExTerminated {

		// The termination check comes first, so a terminated compiler gets no further progress
		// ticks; the exception passes out to whatever called checkLimit.
		if (compiler.isTerminated()) throw new FileSystemCompiler.ExTerminated();
		FileSystemCompiler.notifyProgressOf(compiler, progressTick);
	}

}
