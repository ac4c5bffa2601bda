/*
 * Name/value string pair with no setters, ordered by name alone.
 */
package app.client;

public class NameValuePair implements Comparable {
    private String name;
    private String value;

    public NameValuePair() {
        name = null;
        value = null;
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public int compareTo(Object other) {
        NameValuePair nvp = (NameValuePair)other;
        // Values are ignored: a null name sorts before any non-null name, and two null names
        // compare equal.
        if (name==null) return nvp.name==null ?0 :-1;
        else if (nvp.name==null) return 1;
        else return name.compareTo(nvp.name);
    }

    @Override
    public String toString() {
        return getName() + "=" + getValue();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
