package arc.file.matching;

import app.client.ArchiveCreator;
import app.client.ArchiveEntryWriter;
import app.client.AssetAttributes;
import app.client.AssetFactory;
import app.client.AssetRequest;
import app.client.AssetStream;
import app.client.CompilerConfig;
import app.client.CompilerListener;
import app.client.CompilerSettings;
import app.client.ConstructFrame;
import app.client.ConstructSource;
import app.client.FileSkipSource;
import app.client.ProgressStreamHandler;
import app.client.ArchiveStreamHandler;
import app.client.RootSource;
import app.client.RandomAccessFileStream;
import app.client.PositionedInputStream;
import app.client.ProgressInputStream;
import app.client.ProgressOutputStream;
import app.client.StreamCopier;
import arc.archive.ArchiveXmlOutput;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Walks a construct source, asks the current construct for a request per item and streams accepted
 * files, or archives of them, into assets made by the factory. Transient failures are retried, and
 * files are waited on until they settle.
 */
public class FileSystemCompiler
{
    public static final String separator = java.io.File.separator;

    private long settleTime;
    /** Max time we wait for a file to settle */
    private long	                maxWaitTime;
    /** Root-file of this compilation */
    private File                    rootFile;
    private String                  rootPath;
    // Reporting and statistics
    private long visitCount;
    private long processedCount;
    private long totalBytes;

    private Stack                   constructStack      = new Stack();
    private ConstructFrame          currentConstruct    = null;
    /** Indicates a termination request by reporting */
    private boolean                 terminated;
    /** Event listeners */
    private Vector                  listeners;
    /** Whether to skip unreadable files entirely */
    private boolean                 skipUnreadable;
    /** Maximum time we keep retrying after a transient failure */
    private long            retryWindow;
    private boolean         verbose;

    public FileSystemCompiler(File rootFile, ConstructFrame rootConstruct) {
        // The root frame is the bottom of the construct stack and the first current construct.
        pushConstruct(rootConstruct.getRoot());

        // Milliseconds: a file must be unchanged for 30 s, and waiting is capped at 10 min. Either
        // value at 0 turns settling off.
        this.settleTime         = 30000L;
        this.maxWaitTime        = 600000L;
        this.rootFile           = rootFile;
        // Parent's absolute path with no trailing separator, e.g. root /data/in gives /data and
        // root /in gives the empty string. It is null when the root has no parent, and
        // relativize() then returns paths unchanged.
        this.rootPath           = rootFile.getParentFile() == null ?
                null : rootFile.getParentFile().getAbsolutePath();
        if (rootPath != null && rootPath.endsWith(separator))
            rootPath = rootPath.substring(0, rootPath.length() - separator.length());
        this.visitCount         = 0L;
        this.processedCount     = 0L;
        this.totalBytes         = 0L;
        this.terminated         = false;
        this.listeners          = null;
        this.skipUnreadable     = true;
        // Compared against millisecond differences, so 86,400 allows about 86 seconds of retrying.
        this.retryWindow        = 60*60*24L;
        this.verbose            = false;
    }

    /**
     * Applies a compiler configuration by setting the current configuration
     * to the configuration values in the specified configuration container
     * @param config    the configuration parameters this compiler should
     *                  use for all following calls
     */
    public void applyConfig(CompilerConfig config) {
        // Delegates to the static CompilerSettings; no field of this compiler changes here.
        CompilerSettings.init(config);
    }

    /**
     * Adds listeners for events happening during compilation (for
     * statistical, status or logging purposes).
     * @param listener      the listener callback to be added
     */
    public void addListener(CompilerListener listener) {
        // Created on first use; null means events go nowhere. Listeners are called in the order
        // added, and one that throws stops the rest.
        if (listeners == null)
            listeners = new Vector();
        listeners.add(listener);
    }

    private void notifyProcessing(AssetRequest call, String path, long size) {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onFileStart(call, path, size);
    }

    private void notifyCompleted(AssetRequest call, String path, long size)  {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onRuleEnd(call, path, size);
    }

    private void notifyFailed(AssetRequest call, String path, long size)  {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onFileFailed(call, path, size);
    }

    private void notifySkipped(AssetRequest call, String path, long size) {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onFileSkipped(call, path, size);
    }

    private void notifyProgress(long size) {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onProgress(size);
    }

    private void notifyUnmatched(AssetRequest call, String path)  {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onRuleSkipped(call, path);
    }

    private void notifyFinished(AssetRequest call, String path, long size)  {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onFileDone(call, path, size);
    }

    private void notifyError(AssetRequest call, String path, Throwable error)  {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onRuleError(call, path, error);
    }

    private void notifyRetry(AssetRequest call, String path)  {
        if (listeners == null)
            return;
        for (int j = 0; j < listeners.size(); j++)
            ((CompilerListener) listeners.get(j)).onRuleStart(call, path);
    }

    /**
     * Return whether unreadable files should be skipped during
     * archiving (which is done by default)
     * @return              true or false
     */
    public boolean isSkipUnreadable() {
        return skipUnreadable;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    /**
     * Terminate compilation gracefully
     */
    public synchronized void terminate() {
        // Synchronized so a flag set from another thread is seen by the worker's isTerminated()
        // checks, which lead to FileSystemCompiler.ExTerminated.
        this.terminated  = true;
    }

    /**
     * Returns true if <b>this</b> construct has been terminated
     * asynchronuously
     * @return true if terminated, else false
     */
    public synchronized boolean isTerminated() {
        return this.terminated;
    }

    private void pushConstruct(ConstructFrame construct) {
        constructStack.push(construct);
        currentConstruct = construct;
    }

    /**
     * Popping the last frame empties the stack, and peek() then throws EmptyStackException.
     */
    public void popConstruct() {
        constructStack.pop();
        currentConstruct = (ConstructFrame) constructStack.peek();
    }

    /**
     * Convenience for compiling the compilers root file
     * @see #compile(app.client.ConstructSource, app.client.AssetFactory, boolean, boolean)
     */
    public boolean compile(AssetFactory factory, boolean ignoreSkip, boolean ignoreJoin)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
        RootSource rootSource = new RootSource(this.rootFile);
        return this.compile(rootSource, factory, ignoreSkip, ignoreJoin);
    }

    /**
     * Convert a construct-source into an archive file
     * @param constructSource   the source for {@link ConstructFrame}'s
     * @param factory           the factory for creating new assets
     */
    public boolean compile(ConstructSource constructSource,
                           AssetFactory factory, boolean ignoreSkip, boolean ignoreJoin)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
        return this.compile(constructSource, factory, ignoreSkip, ignoreJoin, false);
    }

    /**
     * A null request skips the item; a false result from a request stops the whole run. With
     * replace, the frame is popped once, after the first item only.
     */
    public boolean compile(ConstructSource constructSource,
                           AssetFactory factory, boolean ignoreSkip, boolean ignoreJoin,
                           boolean replace)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
        // Return nodes as long as there's a known type
        while (constructSource.hasNext()) {
            // Reporting and statistics
            ++this.visitCount;

            // Ask the current construct for a request for this source
            AssetRequest assetRequest = this.currentConstruct.findMatchingRule(this,
                    constructSource);
            // Process the asset request and create entries
            if (assetRequest == null)
                constructSource.skip();
            else if (!assetRequest.consume(this,
                    constructSource, factory, ignoreSkip , ignoreJoin))
                return false;

            // Pop the current construct once if requested
            if (replace) {
                popConstruct();
                replace = false;
            }
        }

        return true;
    }

    /**
     * Precondition: path starts with rootPath plus a separator. With rootPath /data,
     * /data/in/a.txt gives in/a.txt, and /data itself gives data.
     */
    private String relativize(String path) {
        if (rootPath == null)
            return path;

        if (path.equals(rootPath)) {
            int p = path.lastIndexOf(java.io.File.separator);
            if (p == -1)
                return path;

            return path.substring(p+1);
        }

        return path.substring(rootPath.length() + 1);
    }

    /**
     * Processes a {@link app.client.AssetRequest} and a {@link File} object
     * by creating an archive entry in the specified archive.
     *
     * @param assetRequest the source for the conversion
     * @param sourcePath    the complete source path
     * @param sourceFile    the source file
     * @param factory       the asset factory for asset-streamers
     * @return              <b>true</b> if the asset was processed otherwise <b>false</b>
     */
    public boolean processEntry(AssetRequest assetRequest, String sourcePath,
                               File sourceFile, AssetFactory factory, boolean ignoreSkip, boolean ignoreJoin)
            throws FileSystemCompiler.ExTerminated {
        // Encapsulated requests go to the archive route; only the plain route sets the request's
        // mime type here.
        if (this.isTerminated())
            throw new FileSystemCompiler.ExTerminated();

        AssetAttributes attributes = new AssetAttributes();

        // Get the vendor of this call
        attributes.setLogicalName(assetRequest.getVendor());

        if (assetRequest.isEncapsulated()) {
            // Encapsulate single-source constructs
            return this.archiveSingle(
                    assetRequest, sourcePath, sourceFile, assetRequest.getArchiveType(),
                    attributes, factory, ignoreSkip, ignoreJoin);
        } else
            attributes.setEncapsulation(assetRequest.getMimeType());

        // Emit the archive-entry for the specified file.
        return this.processWithRetry(assetRequest, sourcePath,
                sourceFile, attributes, factory, ignoreSkip, ignoreJoin);
    }

    // Handles a transient failure after a specified start-point
    // Throws the specified exception if the retry window has passed
    // (i.e. if we cannot wait any longer), otherwise waits and
    // returns silently
    private void handleTransientFailure(AssetRequest assetRequest, String sourcePath,
                                        Throwable throwable, long start) {
        try {
            if (this.isTerminated())
                throw new FileSystemCompiler.ExTerminated();
            if (System.currentTimeMillis() - start > this.retryWindow)
                throw throwable;

            // Report this failure
            this.notifyError(assetRequest, sourcePath, throwable);

            // A 10 seconds re-try interval
            for (int j = 0; j < 10; j++) {
                if (this.isTerminated())
                    throw new FileSystemCompiler.ExTerminated();
                Thread.sleep(1000);
            }

            // Report that the asset is tried again
            this.notifyRetry(assetRequest, sourcePath);
        } catch (Throwable t) {
            // Rethrown undeclared and unwrapped, so callers still catch the original exception
            // type.
            throw sneakyThrow(t);
        }
    }

    private ProgressOutputStream wrapOutput(OutputStream outputStream) {
        return new ProgressOutputStream(
                new ProgressStreamHandler(this), outputStream, -1, false);
    }

    private ProgressInputStream wrapInput(PositionedInputStream inputStream) {
        return new ProgressInputStream(
                new ArchiveStreamHandler(this), inputStream, false);
    }

    // Processes the requested file or directory (recursive)
    // Replies true in case of success or false if this assets shoud not
    // be encapsulated in a package
    private boolean processWithRetry(AssetRequest assetRequest, String sourcePath,
                                     File sourceFile, AssetAttributes assetAttributes,
                                     AssetFactory factory, boolean ignoreSkip, boolean ignoreJoin)
            throws FileSystemCompiler.ExTerminated {
        // Taken once outside the loop so each retry does not restart the window.
        long start = System.currentTimeMillis();

        // Process the asset and retry if needed
        while (true) {
            // Only TransientFailure and TransientIOFailure lead to another attempt; any other
            // throwable leaves this loop.
            try {
                return this.processFile(assetRequest, sourcePath,
                        sourceFile, assetAttributes, factory, ignoreSkip, ignoreJoin);
            } catch (TransientFailure e) {
                this.handleTransientFailure(assetRequest, sourcePath, e, start);
            } catch (TransientIOFailure e) {
                this.handleTransientFailure(assetRequest, sourcePath, e, start);
            }
        }
    }

    private boolean processFile(AssetRequest assetRequest, String sourcePath,
                                File sourceFile, AssetAttributes assetAttributes,
                                AssetFactory factory, boolean ignoreSkip, boolean ignoreJoin)
            throws FileSystemCompiler.ExTerminated, TransientFailure, TransientIOFailure {
        try {
            AssetStream             theAssetStream      = null;
            String                  currentPath         = null;
            File                    currentFile         = null;
            long                    fileSize            = -1L;

            // Check global termination
            if (this.isTerminated())
                throw new FileSystemCompiler.ExTerminated();

            // Build destination path
            String relativePath = this.relativize(sourcePath);

            // Browse the directory contents
            // fileSize is not set for directories
            if (sourceFile.isDirectory()) {
                // Recursive directory browsing
                currentFile = null;
                File[] fileList = sourceFile.listFiles();
                // Each child gets its own retry loop and window. The child path appends separator
                // and name so relativize() still works, and the first false stops the remaining
                // children. A directory that cannot be listed has none.
                for (int idx = 0; fileList != null && idx < fileList.length; ++idx) {
                    currentFile = fileList[idx];
                    if (!this.processWithRetry(assetRequest,
                            sourcePath + separator + currentFile.getName(), currentFile,
                            assetAttributes, factory, ignoreSkip, ignoreJoin))
                        return false;
                }
            } else {
                // set path for statistical purposes
                currentPath = sourceFile.getAbsolutePath();
                currentFile  = sourceFile;
                fileSize = currentFile.length();
                // Notify listener of this operation
                this.notifyProcessing(assetRequest, currentPath, fileSize);

                // Check whether this asset should be included into
                // the archive in the sense of it's attributes
                if (assetRequest.matchesFile(this, sourceFile)) {
                    // Wait for the file to settle
                    if (!this.waitForSettle(assetRequest, sourceFile))
                        return false;

                    // Initialize attributes and call the required streamer
                    assetAttributes.setTimestamp(sourceFile.lastModified());
                    assetAttributes.setSize(fileSize);
                    assetAttributes.setContent(new FileSkipSource(sourceFile));
                    // Acquisition start, when known, replaces the file's own modification time;
                    // acquisition end becomes the acquisition time.
                    if (assetRequest.getMetadata() != null && assetRequest.getMetadata().getAcquisitionStart() != null)
                        assetAttributes.setTimestamp(assetRequest.getMetadata().getAcquisitionStart().longValue());
                    if (assetRequest.getMetadata() != null && assetRequest.getMetadata().getAcquisitionEnd() != null)
                        assetAttributes.setAcquisitionTime(assetRequest.getMetadata().getAcquisitionEnd().longValue());
                    // Finally create a stream to consume the asset;
                    // null means the asset is skipped
                    theAssetStream = factory.consume(assetRequest, relativePath, assetAttributes);
                    // A null stream counts as a skip, and the method still returns true.
                    if (theAssetStream == null)
                        this.notifySkipped(assetRequest, currentPath, fileSize);
                    else {
                        // Now go ahead and copy the asset
                        this.notifyFailed(assetRequest, currentPath, fileSize);
                        FileInputStream inputStream = null;

                        try {
                            inputStream = new java.io.FileInputStream(sourceFile);
                        } catch (Throwable e) {
                            // Close the entry before reporting errors
                            theAssetStream.abort();
                            // With ignoreSkip the open failure propagates (only transient types
                            // are retried); otherwise the entry is aborted and false returned.
                            if (ignoreSkip)
                                throw e;
                            return false;
                        }
                        // Copy the data
                        try {
                            OutputStream outputStream = theAssetStream.getOutputStream();
                            try { // try/finally for outputStream
                                StreamCopier.copy(inputStream,
                                        this.wrapOutput(outputStream), sourceFile.length());
                            } finally {
                                outputStream.close();
                            }
                        } catch(Throwable copyFailure) {
                            // Try to close the stream
                            theAssetStream.abort();
                            copyFailure.printStackTrace();
                            // With neither flag set the asset yields false. Otherwise the failure
                            // is wrapped in a plain Exception, which the retry loop does not
                            // catch.
                            if (!ignoreSkip && !ignoreJoin)
                                return false;
                            throw new Exception("Error processing file: " +
                                    sourcePath + " [construct: " + assetRequest.getName() + "]: " +
                                    copyFailure.getClass() + ": " + copyFailure.getMessage(),
                                    copyFailure);
                        } finally {
                            inputStream.close();
                        }
                        // Close the entry
                        try {
                            theAssetStream.complete();
                        } catch (Throwable t) {
                            // processedCount rises only after complete() succeeds.
                            if (ignoreJoin)
                                throw new Exception("Could not consume file: " +
                                        sourceFile.getAbsolutePath() + ": " + t.getMessage());
                            return false;
                        }
                        // Finished
                        // Reporting and statistics
                        ++this.processedCount;
                        this.notifyFinished(assetRequest, currentPath, fileSize);
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Encapsulate a single (regular asset) into an archive
    private boolean archiveSingle(
            AssetRequest assetRequest, String sourcePath, File sourceAsset,
            int archiveMode, AssetAttributes assetAttributes, AssetFactory factory,
            boolean ignoreSkip, boolean ignoreJoin)
            throws FileSystemCompiler.ExTerminated {
        // A single file becomes a one-element list so it follows the same archive route as
        // multi-file constructs.
        java.util.List sourceFileList = new Vector(1);
        sourceFileList.add(sourceAsset);

        // This is now equivalent with the call to an encapsulated construct
        return archiveWithRetry(assetRequest, sourcePath, sourceFileList,
                archiveMode, assetAttributes, factory, ignoreSkip, ignoreJoin);
    }

    // Calls the archiver and retries in case of transient failures
    private boolean archiveWithRetry(AssetRequest assetRequest, String sourcePath,
                                     java.util.List sourceFiles, int archiveMode,
                                     AssetAttributes assetAttributes, AssetFactory factory,
                                     boolean ignoreSkip, boolean ignoreJoin)
            throws FileSystemCompiler.ExTerminated {
        long start = System.currentTimeMillis();

        // Process the asset and retry if needed
        while (true) {
            try {
                return this.archiveFiles(assetRequest, sourcePath, sourceFiles,
                        archiveMode, assetAttributes, factory, ignoreSkip, ignoreJoin);
            } catch (TransientFailure e) {
                this.handleTransientFailure(assetRequest, sourcePath, e, start);
            } catch (TransientIOFailure e) {
                this.handleTransientFailure(assetRequest, sourcePath, e, start);
            }
        }
    }

    // Copies multiple sources into an archive
    private boolean archiveFiles(AssetRequest assetRequest, String sourcePath,
                                 java.util.List sourceFiles, int archiveMode,
                                 AssetAttributes assetAttributes, AssetFactory factory,
                                 boolean ignoreSkip, boolean ignoreJoin)
            throws FileSystemCompiler.ExTerminated, TransientFailure, TransientIOFailure {
        try {
            AssetStream             assetStream     = null;
            String                  relativePath  = this.relativize(sourcePath);

            if (assetAttributes == null)
                assetAttributes = new AssetAttributes();
            // Null puts top-level entries at the archive root under their file names.
            String attName = null;
            // Read before the overwrite below, so top-level entries inside the archive keep the
            // request's mime type while the outer asset is marked as an archive.
            String mimeType = assetAttributes.getEncapsulation();
            long biggest = -1;
            // Gets the biggest time of modification
            for (int z = 0; z < sourceFiles.size(); ++z)
                biggest = latestModified((File) sourceFiles.get(z), biggest);
            // Overwrite to archive mime-type
            assetAttributes.setEncapsulation("application/arc-archive");
            assetAttributes.setTimestamp(biggest);
            if (assetRequest.getMetadata() != null
                    && assetRequest.getMetadata().getAcquisitionStart() != null
                    && assetRequest.getMetadata().getAcquisitionStart() > -1)
                assetAttributes.setAcquisitionTime(assetRequest.getMetadata().getAcquisitionStart().longValue());
            // Both checks write the acquisition time, so when start and end are both present the
            // end wins.
            if (assetRequest.getMetadata() != null
                    && assetRequest.getMetadata().getAcquisitionEnd() != null
                    && assetRequest.getMetadata().getAcquisitionEnd() > -1)
                assetAttributes.setAcquisitionTime(assetRequest.getMetadata().getAcquisitionEnd().longValue());

            // Create a new archive entry for this file
            assetStream = factory.consume(assetRequest, relativePath, assetAttributes);

            // Create a new entry in the new archive
            // write to requested output-stream
            if (assetStream != null) {
                OutputStream assetData = assetStream.getOutputStream();
                try {
                    ArchiveEntryWriter archiveWriter = ArchiveCreator.create(assetData, archiveMode, false);
                    try {
                        File currentFile = null;
                        for (int f = 0; f < sourceFiles.size(); ++f) {
                            // push reference before iterating
                            currentFile = (File) sourceFiles.get(f);

                            // Notify listeners of this file
                            this.notifyProcessing(assetRequest, currentFile.getAbsolutePath(),
                                    currentFile.isFile() ? currentFile.length() : 0);

                            // Check if this asset should be included in the archive
                            // in the sense of it's attributes
                            if (assetRequest.matchesFile(this, currentFile)) {
                                // Wait for the file and its contents to settle
                                if (!this.visit(assetRequest, currentFile)) {
                                    assetStream.abort();
                                    return false;
                                }

                                // Write a new entry
                                this.writeEntry(assetRequest, archiveWriter,
                                        attName, currentFile, mimeType);
                                // Counts top-level sources, not the files inside a directory
                                // source.
                                ++this.processedCount;
                            }
                        }
                    } finally {
                        // Always close the archive writer
                        archiveWriter.close();
                    }
                } catch (Throwable t) {
                    // Try to close the stream
                    assetStream.abort();
                    // Rethrow to the retry loop if requested
                    if (ignoreSkip)
                        throw t;
                    return false;
                } finally {
                    // The writer is closed in the inner finally, before this close of the
                    // underlying stream.
                    assetData.close();
                }

                try {
                    // Close the entry
                    assetStream.complete();
                } catch (Throwable t) {
                    if (ignoreJoin)
                        throw new Exception("Could not consume archive encapsulated files: " +
                                t.getMessage());
                    return false;
                }
            }

            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Returns the most recently modified time of this folder's contents
    // or the single supplied file
    private static long latestModified(File sourceFile, long lastModified) {
        long fileModified = sourceFile.lastModified();
        if (fileModified > lastModified)
            lastModified = fileModified;

        // Browse the directory contents
        if (sourceFile.isDirectory()) {
            // Recursive directory browsing
            File currentFile = null;
            File[] fileList = sourceFile.listFiles();
            for (int idx = 0; fileList != null && idx < fileList.length; ++idx) {
                currentFile = fileList[idx];
                fileModified = latestModified(currentFile, lastModified);
                if (fileModified > lastModified)
                    lastModified = fileModified;
            }
        }

        return lastModified;
    }

    /**
     * Archive paths always join with "/", whatever the platform separator: with sourcePath null,
     * dir "in" holding "a.txt" becomes "in/a.txt". Files below a directory get a null mime type.
     * The unreadable check runs before the termination check.
     */
    private void writeEntry(AssetRequest assetRequest, ArchiveEntryWriter archiveWriter,
                           String sourcePath, File sourceFile, String mimeType)
            throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, IOException {
        // Skip unreadable files if configured
        if (isSkipUnreadable() &&
                (!sourceFile.exists() || !sourceFile.canRead())) {
            this.notifyUnmatched(assetRequest, sourceFile.getAbsolutePath());
            return;
        }

        // Check global termination
        if (this.isTerminated())
            throw new FileSystemCompiler.ExTerminated();

        // Browse the directory contents
        if (sourceFile.isDirectory()) {
            // Recursive directory browsing
            File currentFile = null;
            String dirPath = sourcePath == null ?
                    sourceFile.getName() : sourcePath + "/" + sourceFile.getName();
            File[] fileList = sourceFile.listFiles();
            for (int idx = 0; idx < fileList.length; ++idx) {
                currentFile = fileList[idx];
                this.writeEntry(assetRequest, archiveWriter,
                        dirPath, currentFile, null);
            }
        } else {
            // Source path doesn't start with a "/"
            String dirPath = sourcePath == null ?
                    sourceFile.getName() : sourcePath + "/" + sourceFile.getName();

            // Notify listeners
            String infoPath     = sourceFile.getAbsolutePath();
            long   fileSize     = sourceFile.isFile() ? sourceFile.length() : 0L;
            this.notifyFailed(assetRequest, infoPath, fileSize);
            RandomAccessFileStream assetData = new RandomAccessFileStream(sourceFile);
            try {
                archiveWriter.add(mimeType, dirPath,
                        wrapInput(assetData));
            } finally {
                // Closed even when add() throws.
                assetData.close();
            }
            this.notifyFinished(assetRequest, infoPath, fileSize);
        }
    }

    /**
     * Iterates recursively through the specified file and
     * waits whether the file has settled.
     * @param localFile             the local file we want to check
     * @return                      check succeeded, we can process
     */
    public boolean visit(AssetRequest assetRequest, File localFile)
            throws FileSystemCompiler.ExTerminated, InterruptedException {
        // We will settle in case we're able to process this asset
        if (!this.waitForSettle(assetRequest, localFile))
            return false;
        // Check the directory contents as well
        if (localFile.isDirectory()) {
            File[] fileList = localFile.listFiles();
            if (fileList != null)
                for (int idx = 0; idx < fileList.length; idx++)
                    if (!this.visit(assetRequest, fileList[idx]))
                        return false;
        }

        return true;
    }

    /**
     * Graceful waiting strategy for files
     *
     * @param localFile             the file we wish to settle
     */
    public boolean waitForSettle(
            AssetRequest assetRequest, File localFile)
            throws FileSystemCompiler.ExTerminated, InterruptedException {
        // No settle-out configured
        if (this.maxWaitTime == 0 || this.settleTime == 0)
            return true;

        long timeElapsed = 0L;
        long now = System.currentTimeMillis();

        // The least expensive variant: The file has
        // settled according to our settle limit
        if (now - localFile.lastModified() >= this.settleTime)
            return true;
            // The file's timestamp lies in the future; wait
            // until it stops changing
        else if (localFile.lastModified() > now + this.settleTime)
            return this.waitForChangeStop(assetRequest, localFile);
            // We must wait for this file to settle
        else {
            // timeElapsed counts sleeps, not wall time, so 600000 ms allows up to 600 polls.
            while (timeElapsed < this.maxWaitTime) {
                // Progress event and 1 sec wait time
                this.notifyCompleted(assetRequest,
                        localFile.getAbsolutePath(), localFile.length());
                Thread.sleep(1000);
                // Termination by reporting
                if (this.isTerminated())
                    throw new FileSystemCompiler.ExTerminated();
                // Increment by the wait time
                timeElapsed += 1000;
                // We've already settled, stop waiting
                if (System.currentTimeMillis() - localFile.lastModified() >= this.settleTime)
                    return true;
            }
            // Waited 'maxWaitTime' without settling
            return false;
        }
    }

    // Waits until 'maxWaitTime' has passed for a file to change the
    // time of last modification. This is needed in case the file has
    // a modification date in the future
    private boolean waitForChangeStop(AssetRequest assetRequest,
                                      File localFile)
            throws FileSystemCompiler.ExTerminated, InterruptedException {
        // Settled means lastModified is unchanged across a whole settle period. The budget is
        // spent in settle-time steps: 600000 / 30000 gives at most 20 periods.
        long lastModified   = localFile.lastModified();
        long timeElapsed       = 0L;

        // Wait until 'maxWaitTime' (in milliseconds) has passed
        while (timeElapsed < this.maxWaitTime) {
            // Sleep for 'this.settleTime' milliseconds and notify
            for (long delay = 0L; delay < this.settleTime; delay += 1000L) {
                // Progress event and 1 sec wait time
                this.notifyCompleted(assetRequest,
                        localFile.getAbsolutePath(), localFile.length());
                Thread.sleep(1000);
                // Termination by reporting
                if (this.isTerminated())
                    throw new FileSystemCompiler.ExTerminated();
            }

            // We've slept the whole settlement time at this point
            long settledTime = localFile.lastModified();
            if (settledTime == lastModified)
                return true;

            // The file changed again; wait another period
            // until this file stops changing
            lastModified = settledTime;
            timeElapsed += this.settleTime;
        }

        // The file never stopped changing
        return false;
    }

    /**
     * Forwards progress notifications to the listeners of the compiler
     * @param progressDifference    the number of bytes difference
     */
    public static void notifyProgressOf(FileSystemCompiler compiler, long progressDifference) {
        // Static entry point for stream handlers to reach the private notifyProgress().
        compiler.notifyProgress(progressDifference);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable escapes undeclared. The return type only
        // lets callers write "throw sneakyThrow(t)"; the method never returns.
        throw (T) thrown;
    }

    /**
     * Raised when the compiler has been terminated.
     */
    public static class ExTerminated extends Exception {
        public ExTerminated() {
            super("Terminated");
        }
    }
}
