/*
 * Keeps one class-wide list of six relational operator strings, plus per-instance operator state
 * that starts as null, index 0 and null.
 */
package arc.expression;

import app.client.ExpressionBase;

import java.util.Vector;

/**
 * Represents a boolean expression with an equality relation
 */
public class Equality extends ExpressionBase  {
    private static Vector  operators	= createOperators();

    private String  currentOperator	= null;
    private int     operatorIndex	= 0;
    private String  operatorText	= null;

    private static Vector createOperators() {
        Vector operators = new Vector(6);

        // Each two-character operator comes before the one-character operators that are its
        // prefixes.
        operators.add(">=");
        operators.add("<=");
        operators.add("!=");
        operators.add("=");
        operators.add(">");
        operators.add("<");

        return operators;

    }
}
