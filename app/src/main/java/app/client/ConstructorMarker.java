/*
 * Empty marker type whose instance selects RemoteServerClient's public constructor.
 */
package app.client;

public class ConstructorMarker {
}
