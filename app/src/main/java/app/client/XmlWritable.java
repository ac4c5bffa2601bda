/*
 * Contract for objects that write themselves into an XmlStringWriter.
 */
package app.client;

public interface XmlWritable {

    void writeXml(XmlStringWriter w);

}
