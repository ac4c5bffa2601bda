/*
 * Negates another predicate: an element matches exactly when the operand rejects it there.
 */
package app.client;

public class NotExpr extends Predicate {
    private Predicate operand;

    public NotExpr(Predicate operand) {
        this.operand = operand;
    }

    public boolean matches(XmlElement e, int position) {
        return !operand.matches(e, position);
    }
}
