package app.client;

/**
 * Told of the bytes a copy moves, and of the end of each file.
 */
public interface ProgressListener {

    public void progress(long bytes);

    public void complete();
}
