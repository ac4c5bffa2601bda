package app.client;

/**
 * Holder for a password.
 */
public class PasswordHolder implements PasswordProvider {

    private final char[] password;

    /**
     * Create the password holder.
     * 
     * @param password
     *                The password.
     */
    public PasswordHolder(char[] password) {
        this.password = PasswordChars.wrap(password);
    }

    public char[] getPassword() {
        return PasswordChars.unwrap(password);
    }
}
