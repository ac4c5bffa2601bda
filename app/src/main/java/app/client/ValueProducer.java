/*
 * Supplies a string on demand; DynamicValueRegistry stores these under names.
 */
package app.client;

public interface ValueProducer {

	public String produce();

}
