package app.client;

/**
 * Login identity settings.
 *
 */
public class IdentitySettings {

    //
    // *************** MEMBERS ***************
    //

    /** Whether to use an identity at all */
    private boolean enabled = false;

    /** Named alias of the key held in the key store */
    private String keyAlias = null;

    /** The identifying subject (a distinguished name) */
    private String subject = null;

    /** Length in hours that the identity is valid for */
    private int validityHours = 24;

    /**
     * The key store identity, or null.
     */
    private ListenerRegistry identity = null;

    //
    // *************** METHODS ***************
    //

    public boolean isEnabled() {
        return enabled;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    /**
     * @return the selected identity, or null
     */
    public ListenerRegistry getIdentity() {
        return identity;
    }

    public String getSubject() {
        return subject;
    }

    public int getValidityHours() {
        return validityHours;
    }
}
