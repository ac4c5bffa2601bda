package app.client;

/**
 * Empty class with no members or behaviour of its own.
 */
public class Placeholder  {    

    /** XmlDocDefinition makes one and calls nothing on it, so nothing is kept. */
    public Placeholder(Object value, int index) {
    }
}
