/*
 * Creates an empty variable map and one Equality instance in its constructor.
 */
package arc.expression;

import java.util.HashMap;
import java.util.Map;

public class ExpressionParser {
	
	private Map variables;
	private Equality equality;

	public ExpressionParser() {
		variables = new HashMap();
		equality = new Equality();
	}

}
