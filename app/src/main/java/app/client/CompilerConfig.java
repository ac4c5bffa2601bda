package app.client;

/**
 * Configuration a compiler is given through applyConfig; CompilerSettings holds the current one.
 */
public interface CompilerConfig {
}
