package arc.mf.applet.dti.db;

/**
 * Extends Throwable directly, so callers must catch or declare it.
 */
public class XmlDB$ExNotFound extends Throwable {
    public XmlDB$ExNotFound(String collection, long id) {
        super("DTI-DB: Record not found: document=" + collection + ", id=" + id);
    }
}
