/*
 * Declares an empty class with no fields or methods.
 */
package app.client;

public class Constants {
}
