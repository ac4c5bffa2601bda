package app.client;

import java.text.ParseException;

/**
 * The type of a node of a document definition: it formats the node's values and checks its text.
 */
public interface ElementType extends NodeFormatter {

    /**
     * Throws when the text of the element at path is not a value of this type.
     */
    void check(String path, String text) throws ParseException;

}
