package arc.shell;

/** Command not understood. */
public class ExUnknownCommand extends RuntimeException
{
   /** command which was not understood. */
   private final String command;

   /**
    * Construct an exception indicating that the value supplied was not
    * understood.
    *
    * @param  command
    *         the command that was not understood.
    */
   public ExUnknownCommand(String command)
   {
      super(String.format("Unknown command '%s'.", command));
      // Keeps the raw command apart from the formatted message. Unchecked, so callers need not
      // declare it.
      this.command = command;
   }
}
