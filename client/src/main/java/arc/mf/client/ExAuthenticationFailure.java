package arc.mf.client;

/**
 * The server refused the logon: unknown domain or user, or a wrong password.
 */
public class ExAuthenticationFailure extends Exception {

    public ExAuthenticationFailure() {
        super("Authentication failure: invalid domain, user or password");
    }
}
