package arc.network.secure;

/** Trust item with alias already exists exception */
public class TrustRepository$ExTrustAlreadyExists extends RuntimeException {
   /**
    * Unchecked, so callers need not declare it. The alias is quoted in the message.
    */
   public TrustRepository$ExTrustAlreadyExists(String alias) {
      super(String.format("Entry with alias '%s' already contains " +
            "matching certificate.", alias));
   }
}
