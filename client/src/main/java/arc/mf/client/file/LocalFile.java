package arc.mf.client.file;

/**
 * A file or directory on the user's machine: one the local agent lists, or one the browser holds
 * (isBrowserObject), such as a file the user picked.
 */
public interface LocalFile {

    public static enum Filter {
        ANY,
        DIRECTORIES,
        FILES;
    }

    public String path();

    public String name();

    public boolean isDirectory();

    public boolean isFile();

    public String description();

    public long length();

    public long lastModified();

    public boolean canWrite();

    public String iconURL(int size);

    /**
     * Lists the entries of a directory from index start to end through fh.
     */
    public void files(Filter f, long start, long end, FileHandler fh);

    public boolean isBrowserObject();

    /**
     * Called once the file has been sent and the object is used up.
     */
    public void consumed();
}
