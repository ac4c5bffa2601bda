/*
 * Four fixed instances name the value types. format defers to DataTypeFactory, and check parses
 * the text by the instance's type, turning any parse failure into one ParseException that names
 * the text, its path and the type.
 */
package arc.dtype;

import app.client.BooleanConverter;
import app.client.ElementType;
import app.client.LongConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The types of the values in a document, as DataTypeFactory formats them: any text, long, boolean
 * and date.
 */
public class XmlDocType implements ElementType {

    public static final XmlDocType DEFAULT = new XmlDocType("string");
    public static final XmlDocType LONG = new XmlDocType("long");
    public static final XmlDocType BOOLEAN = new XmlDocType("boolean");
    public static final XmlDocType DATE = new XmlDocType("date");

    private String name;

    private XmlDocType(String name) {
        this.name = name;
    }

    public String format(Object value) {
        return DataTypeFactory.format(value);
    }

    /**
     * The string type accepts any text, since no branch matches it. The date branch trims the text
     * and parses it with the same pattern that format writes.
     */
    public void check(String path, String text) throws ParseException {
        try {
            if (this == LONG) {
                LongConverter.parse(text);
            } else if (this == BOOLEAN) {
                BooleanConverter.parse(text);
            } else if (this == DATE) {
                new SimpleDateFormat(DataTypeFactory.DATE_FORMAT).parse(text.trim());
            }
        } catch (Exception e) {
            // Every failure, including a null text, reports error offset 0.
            throw new ParseException("'" + text + "' at '" + path + "' is not a " + name, 0);
        }
    }
}
