/*
 * Empty abstract base class with no fields or methods of its own.
 */
package app.client;

public abstract class ExpressionBase {

}
