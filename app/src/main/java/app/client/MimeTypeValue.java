package app.client;

public class MimeTypeValue implements MimeType, Comparable {

    /**
     * The MIME type value
     */
    private String value;

    /**
     * Create a new MimeType. If the value is null or empty, the constructor will throw an assertion error.
     * 
     * @param value
     */
    public MimeTypeValue(String value) {
        this.value = value;

        if ((value == null) || (value.length() == 0)) {
            throw new AssertionError("MIME type cannot be null or empty");
        }
    }

    /**
     * Overrides hash code
     */
    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    /**
     * Check for equality
     */
    @Override
    public boolean equals(Object mt) {

        if (mt == null) {
            return false;
        }

        if (mt instanceof MimeType) {
            MimeType mimeType = (MimeType) mt;
            return this.getName().equals(mimeType.getName());
        } else {
            // Allow String MIME types
            return this.getName().equals(mt.toString());
        }
    }

    /**
     * Comparison with another MIME type
     * 
     * @param mimeType
     * @return
     */
    public int compareMimeTo(MimeType mimeType) {
        return this.getName().compareTo(mimeType.getName());
    }

    /**
     * Get the value
     */
    public String getName() {
        return this.value;
    }

    /**
     * Get the parent MIME type, or null if this is a top level MIME type.
     */
    public MimeType getParent() {
        int ix = this.value.indexOf('/');
        if (ix == -1) {
            return null;
        } else {
            return new MimeTypeValue(this.value.substring(0, ix));
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    public int compareTo(Object o) {
        return compareMimeTo((MimeType) o);
    }
}
