package arc.network.secure;

/**
 * A key store could not be opened, loaded or read, or its key or trust manager not made.
 */
public class ExKeyStoreProblem extends RuntimeException
{
   public ExKeyStoreProblem(String message, Throwable cause)
   {
      super(message, cause);
   }
}
