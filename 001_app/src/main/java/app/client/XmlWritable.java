package app.client;

public interface XmlWritable {

    void writeXml(XmlWriter2 w);

}
