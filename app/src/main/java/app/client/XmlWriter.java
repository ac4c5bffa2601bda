/*
 * Abstract XML serializer that sends all output through emit. Elements are written either by the
 * streaming calls startElement, writeElementWithText and endElement, or by writeElement walking an
 * XmlElement tree. A stack of NamespaceScope entries for open elements decides whether a prefix
 * still needs an xmlns declaration, and tells endElement which closing tag to write, so each
 * startElement needs a matching endElement.
 */
package app.client;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public abstract class XmlWriter extends BaseWriter implements XmlHandler {
    /**
     * Holds one NamespaceScope per open element, innermost on top; reset clears it.
     */
    private Stack openElements = new Stack();
    private String name;
    private int depth;
    private boolean pretty;

    public XmlWriter(String logFileName) {
        name = logFileName;
        depth = 0;
        pretty = false;
    }

    public boolean isPretty() {
        return pretty;
    }

    @Override
    public void write(XmlElement element, boolean refAscendant) throws IOException {
        writeElement(element, null, refAscendant);
    }

    /**
     * With prefixAscendants false, the element's own tags, attributes and text are skipped and
     * only its children are written, each with its tags. A given context is narrowed to each
     * child's node by name.
     */
    public void writeElement(XmlElement xmlElement, NamespaceContext context, boolean prefixAscendants) throws IOException {
        // An element with neither children nor a value is written self-closing, as in <x/>.
        boolean hasContent = xmlElement.getChildren()!=null || xmlElement.getValue()!=null;

        // need to figure out parent-scope for ns-alias/prefixed things, so always do xml - just may leave out open/close tags

        NamespaceScope scope = null;
        if (prefixAscendants) {
            emit("<");
            String tag = xmlElement.getQualifiedName();
            emit(tag);

            scope = new NamespaceScope(tag, xmlElement.getAttributes());

            writeNamespaceDecl(scope);

            if (xmlElement.getAttributes()!=null) {
                for (NamedValue attr : (Vector<NamedValue>) xmlElement.getAttributes()) {
                    emit(" ");
                    emit(attr.getFullName());
                    emit("=\"");
                    writeEscaped(attr.getValue());
                    emit("\"");
                }
            }

            if (hasContent) {
                emit(">");
                String formatted;
                if ((formatted=xmlElement.format(context))!=null) writeText(formatted);
            } else {
                emit("/>");
            }
        }

        if (xmlElement.getChildren()!=null) {
            if (prefixAscendants && isPretty()) emit("\n");

            // The scope stays on the stack only while children are written, so a child reuses a
            // prefix this element declared instead of declaring it again.
            if (scope!=null) openElements.push(scope);

            for (XmlElement child : (Vector<XmlElement>) xmlElement.getChildren()) {
                writeElement(child, context==null ?null :context.getNode(child.getName()), true);
            }

            if (scope!=null) openElements.pop();
        }

        if (prefixAscendants && hasContent) {
            emit("</");
            emit(xmlElement.getQualifiedName());
            emit(">");
        }

        if (prefixAscendants && isPretty()) {
            emit("\n");
        }
    }

    @Override
    public void startElement(String tag, String[] nsAttrs) throws IOException {
        openStartTag(tag, nsAttrs, true);
    }

    /**
     * nsAttrs is a flat array of name, value pairs; a pair with a null value is skipped, so
     * {"id","7","x",null} writes only id="7".
     */
    private void writeAttributes(String[] nsAttrs) throws IOException {
        int i = 0;
        if (nsAttrs!=null) {
            while (i<nsAttrs.length) {
                if (nsAttrs[i+1]!=null) {
                    emit(" ");
                    emit(nsAttrs[i]);
                    emit("=\"");
                    writeEscaped(nsAttrs[i+1]);
                    emit("\"");
                }
                i+=2;
            }
        }
    }

    /**
     * The scope is pushed only after writeNamespaceDecl; pushed earlier, the element would count
     * its own prefix as declared, and its xmlns attribute would never be written.
     */
    private void openStartTag(String tag, String[] nsAttrs, boolean cr) throws IOException {
        NamespaceScope scope = new NamespaceScope(tag, nsAttrs);
        emit("<");
        emit(scope.getQualifiedName());

        writeNamespaceDecl(scope);

        openElements.push(scope);

        writeAttributes(nsAttrs);

        emit(">");

        if (cr && isPretty()) emit("\n");
    }

    /**
     * Returns the text before the first colon: "soap:Body" gives "soap", and a name without a
     * colon gives null.
     */
    static String prefixOf(String q) {
        int i = q.indexOf(':');
        return i==-1 ?null :q.substring(0, i);
    }

    private boolean isPrefixDeclared(String prefix) {
        // Checks every open scope, outermost first; a prefix counts as declared if an ancestor
        // uses it or declares it.
        for (int i=0; i<openElements.size(); i++) {
            if ((((NamespaceScope)openElements.get(i)).getPrefix()!=null && ((NamespaceScope)openElements.get(i)).getPrefix().equals(prefix)) ||
                ((NamespaceScope)openElements.get(i)).declaresPrefix(prefix))
            {
                return true;
            }
        }
        return false;
    }

    private void writeNamespaceDecl(NamespaceScope scope) {
        // Nothing is written when the scope is already declared or an open ancestor covers the
        // prefix; otherwise xmlns:prefix is written with the URI from uriOf.
        if (scope.isDeclared()) return;

        if (isPrefixDeclared(scope.getPrefix())) return;
        String uri = uriOf(scope.getPrefix());
        emit(" xmlns:");
        emit(scope.getPrefix());
        emit("=\"");
        emit(uri);
        emit("\"");
    }

    @Override
    public void writeElementWithText(String tag, String[] nsAttrs, String text) throws IOException {
        // Null text gives an empty element that is never pushed, so no endElement is needed;
        // non-null text is opened, written escaped and closed in this one call.
        if (text==null) {
            NamespaceScope scope = new NamespaceScope(tag, nsAttrs);
            emit("<");
            emit(scope.getQualifiedName());

            writeNamespaceDecl(scope);
            writeAttributes(nsAttrs);
            emit("/>");
        } else {
            openStartTag(tag, nsAttrs, false);

            writeText(text);

            endElement(false);
        }
        if (isPretty() && (text==null || !text.endsWith("\n"))) emit("\n");
    }

    public void writeEscaped(String data) throws IOException {
        XmlEscaper.escape(data, this);
    }

    public void writeRaw(String data) {
        emit(data);
    }

    @Override
    public void writeText(String data) throws IOException {
        writeText(data, true);
    }

    @Override
    public void writeText(String data, boolean escape) throws IOException {
        if (data!=null) {
            // In pretty mode a lone newline is dropped and one leading newline is cut, so "\nabc"
            // writes abc.
            if (isPretty()) {
                if (data.equals("\n")) return;
                else if (data.startsWith("\n")) data = data.substring(1);
            }
            if (escape) writeEscaped(data);
            else emit(data);
        }
    }

    protected abstract void emit(String data);

    @Override
    public void writeRawOptional(String data) {
        if (data!=null) emit(data);
    }

    @Override
    public void endElement() {
        endElement(true);
    }

    private void endElement(boolean cr) {
        // Pops the innermost scope, so closing tags follow the order of startElement calls; on an
        // empty stack, java.util.Stack throws EmptyStackException.
        NamespaceScope scope = (NamespaceScope)openElements.pop();

        emit("</");
        emit(scope.getQualifiedName());
        emit(">");
        if (cr && isPretty()) emit("\n");
    }

    public void endAll() {
        while (!openElements.empty()) endElement();
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // Drops the open scopes without writing their closing tags.
        openElements.clear();
        depth = 0;
    }
}
