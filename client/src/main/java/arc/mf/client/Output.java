package arc.mf.client;

/**
 * An output of a service call, held by the server in the session that made the call until it is
 * fetched.
 */
public class Output {

    private String _sid;
    private long _id;

    public Output(String sid, long id) {
        _sid = sid;
        _id = id;
    }

    /**
     * The session the output belongs to.
     */
    public String sid() {
        return _sid;
    }

    /**
     * The output's id, as the server returned it.
     */
    public long id() {
        return _id;
    }
}
