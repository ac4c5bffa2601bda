package app.client;

/**
 * Copies of password characters, so that the holder's array and a caller's never share storage.
 */
public class PasswordChars {

    /** The copy a holder keeps of the given password. */
    public static char[] wrap(char[] password) {
        return password.clone();
    }

    /** The copy handed out of a held password. */
    public static char[] unwrap(char[] password) {
        return password.clone();
    }
}
