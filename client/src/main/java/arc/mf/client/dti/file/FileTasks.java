package arc.mf.client.dti.file;

/**
 * The file tasks of desktop integration. DTI declares them once per page when it installs the
 * applet; this client has no task registry to declare them to, so there is nothing to declare.
 */
public class FileTasks {

    public static void declare() {
    }
}
