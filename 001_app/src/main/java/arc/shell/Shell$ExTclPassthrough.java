package arc.shell;

import tcl.lang.TclException;

/** Exception to be thrown passing through a Tcl error. */
public class Shell$ExTclPassthrough extends TclException
{
   /** The original exception from the command. */
   private Throwable cause;

   public Shell$ExTclPassthrough(Throwable cause)
   {
      // Completion code 1 is TCL_ERROR, so the Tcl interpreter treats this as a command error.
      super(1);
      this.cause = cause;
   }
}
