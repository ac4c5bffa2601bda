package app.client;

/**
 * The Compiler listener, to be notified of events during a compile.
 * 
 *
 */
public interface CompilerListener {

    /**
     * Called when a file is about to start processing.
     */
    void onFileStart(AssetRequest rule, String proposedName, long size);

    /**
     * Called when a file has successfully processed.
     */
    void onFileDone(AssetRequest rule, String proposedName, long size);

    /**
     * Called when a file has been skipped.
     */
    void onFileSkipped(AssetRequest rule, String proposedName, long size);

    /**
     * Called when a file has failed to process.
     */
    void onFileFailed(AssetRequest rule, String proposedName, long size);

    /**
     * Called when a bit of progress has been made.
     *
     * @param progressInBytes
     */
    void onProgress(long progressInBytes);

    /**
     * Called when a rule is about to start processing.
     */
    void onRuleStart(AssetRequest rule, String message);

    /**
     * Called when a rule has successfully processed.
     */
    void onRuleEnd(AssetRequest rule, String message, long timeInMillis);

    /**
     * Called when a rule has failed.
     */
    void onRuleError(AssetRequest rule, String message, Throwable cause);

    /**
     * Called when a rule has been skipped.
     */
    void onRuleSkipped(AssetRequest rule, String message);
}
