/*
 * Callbacks that a traversal reports to, with depth and preorder counts, plus a cancellation query
 * and a limit check that may throw.
 */
package app.client;

import arc.file.matching.FileSystemCompiler;

public interface TraversalListener {
void onExit(int depth, long preorder);
void onEntry(int depth, long preorder);

boolean isCancelled();
void checkLimit(long preorder) throws FileSystemCompiler.ExTerminated;

void onDepth(int depth);
void onLeave(int depth);
}
