package app.client;

import arc.xml.XmlDoc;

import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One parser, handler and error log are reused by every parse call, so an instance must not parse
 * on two threads at once.
 */
public class XmlParser implements ErrorHandler{

	public XmlParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the reader report prefix mappings, which the handler turns
		// into xmlns attributes.
		factory.setNamespaceAware(true);
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser = factory.newSAXParser();
		errors = new ParseErrorLog();
		parser.getXMLReader().setErrorHandler(this);
		handler = new XmlSaxHandler();
		parser.getXMLReader().setContentHandler(handler);
	}

	public XmlElement parse(Reader input, XmlDoc xmlDoc) throws XmlDoc.ExParseError {
		InputSource is = new InputSource(input);
		is.setEncoding("UTF-8");

		try {
			handler.setDocument(xmlDoc);
			errors.clear();
			try {
				parser.getXMLReader().parse(is);
			} catch (Throwable e) {
				// A message from the error log takes precedence over the exception's own text.
				String err = errors.getMessage();
				if (err == null)
					err = e.getMessage();
				throw new XmlDoc.ExParseError(err);
			}

			return handler.getRoot();
		} finally {
			// Runs after the root has been read, so the next parse starts with no root and no open
			// frames.
			handler.reset();
		}
	}

	/**
	 * Receive notification of a warning.
	 * 
	 * Parser warnings are issued when the parser encounters something that is
	 * not usually allowed, but doesn't stop the parse. Information on the
	 * warning may be obtained from the supplied exception.
	 */
	public void warning(SAXParseException e) {
		// Gives text such as "line 12: column 5".
		String prefix = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
		errors.addWarning(prefix, e.getLocalizedMessage());
	}

	/**
	 * Receive notication of a recoverable error.
	 * 
	 * Recoverable parser errors occur when the parser encounters some violation
	 * of the parsing rules but is capable of recovering to keep parsing (more
	 * errors may be found if the parse continues).
	 */
	public void error(SAXParseException e) {
		String prefix = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
		errors.addError(prefix, e.getLocalizedMessage());
	}

	/**
	 * Receive notification of a non-recoverable error.
	 * 
	 * Non-recoverable errors stop the parse.
	 */
	public void fatalError(SAXParseException e) {
		String prefix = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
		errors.addFatalError(prefix, e.getLocalizedMessage());
	}

	private SAXParser parser;

	private ParseErrorLog errors;

	private XmlSaxHandler handler;

}
