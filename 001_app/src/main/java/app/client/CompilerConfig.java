package app.client;

/**
 * Settings handed to the file system compiler (FileSystemCompiler.applyConfig).
 */
public interface CompilerConfig {
}
