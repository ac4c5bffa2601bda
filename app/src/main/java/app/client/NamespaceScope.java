package app.client;

import java.util.Vector;

/**
 * The qualified name of an open element, its prefix, and the prefixes its xmlns attributes
 * declare.
 */
public class NamespaceScope {
    private String qualifiedName;
    private String prefix;
    private Vector declared = new Vector();

    public NamespaceScope(String tag, String[] nsAttrs) {
        this(tag);
        for (int i = 0; nsAttrs != null && i < nsAttrs.length; i += 2) {
            declare(nsAttrs[i]);
        }
    }

    public NamespaceScope(String tag, Vector attributes) {
        this(tag);
        for (int i = 0; attributes != null && i < attributes.size(); i++) {
            declare(((NamedValue) attributes.get(i)).getFullName());
        }
    }

    private NamespaceScope(String tag) {
        qualifiedName = tag;
        prefix = XmlWriter.prefixOf(tag);
    }

    private void declare(String attrName) {
        if (attrName.startsWith("xmlns:")) {
            declared.add(attrName.substring(6));
        }
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean declaresPrefix(String prefix) {
        return declared.contains(prefix);
    }

    /**
     * True when the element needs no declaration of its own prefix: it has none, or declares it.
     */
    public boolean isDeclared() {
        return prefix == null || declaresPrefix(prefix);
    }
}
