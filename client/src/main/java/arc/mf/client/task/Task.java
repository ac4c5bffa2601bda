package arc.mf.client.task;

import arc.mf.client.xml.XmlElement;

/**
 * A task the server runs for a request, as system.session.task.describe describes it:
 * <task id="ID"><name>SERVICE</name><state>STATE</state>...</task>.
 */
public class Task {

    private long _id;
    private String _name;
    private String _state;

    /**
     * Throws when the element has no numeric id.
     */
    public Task(XmlElement te) throws Throwable {
        _id = te.longValue("@id");
        _name = te.value("name");
        _state = te.value("state");
    }

    public long id() {
        return _id;
    }

    public String name() {
        return _name;
    }

    public String state() {
        return _state;
    }
}
