/*
 * Asset factory that prints one line for each consumed asset and then passes the call on to an
 * optional delegate. consume builds the line from the destination name, the rule name, the logical
 * name and encapsulation from the attributes, and the names of the rule's metadata elements when
 * there are any. It returns the delegate's stream, or null when there is no delegate, which
 * callers read as the asset not being consumed.
 */
package app.client;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Consumer implementation which logs consumed files to the specified
 * <code>PrintStream</code> and passes them on to the delegate, if any.
 *
 */
public class LoggingConsumer implements AssetFactory {

	private PrintStream out;
	private AssetFactory delegate;

	public LoggingConsumer(PrintStream out, AssetFactory delegate) {
		this.out = out;
		this.delegate = delegate;
	}

	public AssetStream consume(AssetRequest rule, String destinationName, AssetAttributes attr)
			throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
			ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid,
			XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, ExSyntaxError, IOException, ParserConfigurationException, SAXException
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Consume: " + destinationName + " ");
		builder.append("[");
		builder.append("construct: " + rule.getName());
		builder.append(", logical: " + attr.getLogicalName());
		builder.append(", encapsulation: " + attr.getEncapsulation());
		// Both checks are needed: the rule may have no metadata, and the metadata may have a null
		// or empty element list; in either case the metadata part is left out.
		if (rule.getMetadata() != null) {
			if (rule.getMetadata().getElements() != null && rule.getMetadata().getElements().size() > 0) {
				builder.append(", metadata: " + metadataNames(rule.getMetadata().getElements()));
			}
		}
		builder.append("]");
		out.println(builder.toString());

		if (delegate != null) {
			return delegate.consume(rule, destinationName, attr);
		}
		return null;
	}

	private List metadataNames(List metadataElements) {
		List names = null;
		if (metadataElements != null) {
			names = new ArrayList();
			Iterator metadataElementItr = metadataElements.iterator();
			while(metadataElementItr.hasNext()) {
				XmlElement elem = (XmlElement)metadataElementItr.next();
				// A raw-xml element is named by its first child, so one holding a child named dc
				// gives raw-xml/dc; if getChild throws or returns null, that element adds no name.
				if (elem.getName().equals("raw-xml")) {
					XmlElement child = null;
					try {
						child = elem.getChild(0);
					} catch (Throwable t) {
					}
					if (child != null) {
						names.add("raw-xml/" + child.getName());
					}
				} else {
					names.add(elem.getName());
				}
			}
		}
		// Null only when the input list is null.
		return names;
	}
}
