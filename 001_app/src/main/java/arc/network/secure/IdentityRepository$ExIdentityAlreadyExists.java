package arc.network.secure;

/** Identity with alias already exists. */
public class IdentityRepository$ExIdentityAlreadyExists extends RuntimeException {
   /**
    * Unchecked, so callers need not declare it. The alias is quoted in the message.
    */
   public IdentityRepository$ExIdentityAlreadyExists(String alias) {
      super(String.format("Entry with alias '%s' already contains " +
            "matching identity.", alias));
   }
}
