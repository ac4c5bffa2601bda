package arc.mf.client.file;

import java.util.List;

/**
 * Receives a listing: the entries from index start to end (inclusive) of total. files is null when
 * there are none or the listing failed.
 */
public interface FileHandler {

    public void process(long start, long end, long total, List<LocalFile> files);
}
