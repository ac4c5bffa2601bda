package arc.network.secure;

/** Identity not found with alias. */
public class IdentityRepository$ExIdentityNotFound extends RuntimeException {
   /**
    * Unchecked, so callers need not declare it. The alias is quoted in the message.
    */
   public IdentityRepository$ExIdentityNotFound(String alias) {
      super(String.format("No X.509 identity found with alias '%s'.", alias));
   }
}
