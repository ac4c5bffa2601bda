package app.client;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Rule to consume an Asset archived as a directory, containing a number of files.
 *
 */
public abstract class DirectoryRule extends AssetRequest {

    public DirectoryRule(String name) {
        super(name);
    }

    @Override
    public boolean consume(FileSystemCompiler compiler, ConstructSource s, AssetFactory f, boolean doubleMatchControl, boolean retainExisting)
            throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
        File file = s.next();
        if (isIncluded()) {
            //-- Included block, so including the input directory.
            if (getMetadata() != null) {
                try {
                    // The metadata reads a sorted cursor over the directory's contents, not the
                    // outer source.
                    getMetadata().process(new SortedFileCursor(file), file);
                } catch (Throwable t) {
                    throw new ConstructMetadata.ConstructMetadataException(file, t);
                }
            }
            return compiler.processEntry(this, file.getAbsolutePath(), file, f, doubleMatchControl, retainExisting);

        } else {
            //-- Excluded block, so just traversing down the children..
            if (file.isDirectory() == false) {
                return false;
            }

            // An excluded directory is not consumed itself. Its children are visited in sorted
            // order, and the compiler's result is returned.
            if (compiler.compile(new SortedFileCursor(file), f, doubleMatchControl, retainExisting) == false) {
                return false;
            }
            return true;
        }
    }
}
