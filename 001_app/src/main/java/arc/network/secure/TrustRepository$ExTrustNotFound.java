package arc.network.secure;

/** Trust not found with alias exception */
public class TrustRepository$ExTrustNotFound extends RuntimeException {
   /**
    * Unchecked, so callers need not declare it. The alias is quoted in the message.
    */
   public TrustRepository$ExTrustNotFound(String alias) {
      super(String.format("No X.509 certificate found with alias '%s'.",
           alias));
   }
}
