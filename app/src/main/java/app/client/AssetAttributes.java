/*
 * Holds the attributes of one asset, as handed to an AssetFactory's consume: a logical name, an
 * encapsulation, sizes, a time stamp, an acquisition time and seekable content. Every field starts
 * unset, as null for objects and -1 for numbers.
 */
package app.client;

/**
 * Bean for storing a collection of attributes for an asset.
 */

public class AssetAttributes {
    private String logicalName = null;
    private String encapsulation = null;
    /**
     * Starts at -1 rather than 0, so an unset size stays distinct from an empty asset.
     */
    private long size = -1;
    private long compressedSize = -1;
    private long timestamp = -1;
    /**
     * The content acquisition end (caetime); the start is the time stamp (castime).
     */
    private long acquisitionTime = -1;
    private Seekable content = null;

    public String getLogicalName() {
        return logicalName;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    public String getEncapsulation() {
        return encapsulation;
    }

    public void setEncapsulation(String encapsulation) {
        this.encapsulation = encapsulation;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public void setCompressedSize(long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Seekable getContent() {
        return content;
    }

    public void setContent(Seekable content) {
        this.content = content;
    }

    /**
     * Stored in acquisitionTime and read back only through getCaeTime.
     */
    public void setAcquisitionTime(long acquisitionTime) {
        this.acquisitionTime = acquisitionTime;
    }

    /**
     * Returns the acquisition time under the caetime name; there is no getter named after the
     * field.
     */
    public long getCaeTime() {
        return acquisitionTime;
    }
}
