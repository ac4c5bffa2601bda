/*
 * Reads a file through RandomAccessFile so it can seek. The length is taken once at construction,
 * and remaining() is that length minus the channel position. Opening and closing are reported to
 * StreamTracker so it can count open streams. Once the stream is closed, the handle is dropped:
 * seek and bulk read then throw, and position() returns -1.
 */
package app.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileStream extends SeekableInputStream {

    public RandomAccessFileStream (File f) throws FileNotFoundException {
        this.file = f;
        this.randomAccessFile =new RandomAccessFile(file , "r");
        // The length is read only once here, so bytes appended to the file later are not counted
        // by length() or remaining().
        this.fileLength = file.length();
        this.deleteOnClose = false ;
        StreamTracker.onOpen(this, file);
    }

    public long seek(long pos) throws IOException {
        if (randomAccessFile == null) {
            throw new IOException("Cannot seek - stream has been closed.");
        }
        randomAccessFile.seek(pos);
        return pos;
    }

    public long position() {
        if (randomAccessFile == null) {
            return -1;
        }
        try {
            return randomAccessFile.getChannel().position();
        }
        catch (Throwable t) {
            return -1;
        }
    }

    public int read(byte[] buf, final int offset, final int length)
            throws IOException {

        if (randomAccessFile == null) {
            throw new IOException("Attempt to read from closed stream.");
        }

        // This is saved before the loop, so every retry rewinds to where the first attempt began
        // rather than to where a partial read left off.
        final long pos = randomAccessFile.getFilePointer();

        // Retry from the same position when the read was interrupted by a system call
        boolean retry = true;
        while (retry) {
            try {

                return randomAccessFile.read(buf, offset, length);
            }
            catch (IOException e) {
                // Only an exception whose message matches this text, ignoring case, is retried;
                // any other IOException propagates.
                if (e.getMessage().toLowerCase().equals(
                        "interrupted system call")) {
                    randomAccessFile.seek(pos);
                    retry = true;
                }
                else {
                    throw e;
                }
            }
        }

        return 0;

    }

    public int read() throws IOException{
        return randomAccessFile.read();
    }

    public long remaining() {
        return fileLength - position();
    }

    public long length() {
        return fileLength;
    }

    public long skip(long n) throws IOException {
        if (randomAccessFile == null) {
            return 0;
        }

        final long pos = position();
        final long len = randomAccessFile.length();

        // Skipping is clamped to the current end of the file: at position 90 of 100, skip(25)
        // seeks to 100 and returns 10.
        if (pos + n > len) {
            n = len - pos;
        }

        randomAccessFile.seek(pos + n);
        return n;
    }

    public void close() throws IOException{
        // A second close() finds the handle null and does nothing, so StreamTracker is decremented
        // once per stream.
        if (randomAccessFile != null) {
            randomAccessFile.close();
            randomAccessFile = null;
            StreamTracker.onClose(this, file);
            // The file is deleted only after its handle has been closed and untracked.
            if (deleteOnClose) {
                file.delete();
            }
        }
    }
    private File file;
    private RandomAccessFile randomAccessFile;

    private long fileLength;
    private boolean deleteOnClose;

}
