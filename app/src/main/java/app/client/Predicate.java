package app.client;

/**
 * A bracketed test of an XPath step. position counts from 1 among the children that the step's
 * name selects.
 */
public abstract class Predicate {

    public abstract boolean matches(XmlElement e, int position);

}
