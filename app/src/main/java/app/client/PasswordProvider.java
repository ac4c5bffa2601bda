package app.client;

/**
 * Defines a container for a password.
 */
public interface PasswordProvider {

    /**
     * Returns the password as a char array.
     *
     * @return Char array containing the password.
     */
    public char[] getPassword();

}
