/*
 * Matches only the element whose 1-based position among the step's selected children equals the
 * stored number.
 */
package app.client;

/**
 * "file[2]" selects the second file.
 */
public class PositionPredicate extends Predicate {
    private int position;

    public PositionPredicate(int position) {
        this.position = position;
    }

    public boolean matches(XmlElement e, int position) {
        return position == this.position;
    }
}
