/*
 * Matches when any operand predicate matches, trying them in order and stopping at the first; an
 * empty list matches nothing.
 */
package app.client;

import java.util.Vector;

public class OrExpr extends Predicate {
    private Vector operands;

    public OrExpr(Vector operands) {
        this.operands = operands;
    }

    public boolean matches(XmlElement e, int position) {
        for (int i = 0; i < operands.size(); i++) {
            if (((Predicate) operands.get(i)).matches(e, position)) {
                return true;
            }
        }
        return false;
    }
}
