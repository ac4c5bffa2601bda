package arc.shell;

import app.client.KeyValue;

import java.util.Stack;
import java.util.Vector;

import tcl.lang.TclObject;
import tcl.lang.VarListener;
import tcl.lang.TclException;
import tcl.lang.TCL;

/**
 * A shell that records Tcl variable assignments in its current scope.
 */
public class Shell extends ShellSyntax implements VarListener
{
   /** The stack of active scopes in the shell. */
   private Stack scopes;

   /** Whether variable assignments are being recorded. */
   private boolean recording;

   /** Called when a Tcl variable is set; records it in the current scope. */
   public void tclSetVar(String name, String index, TclObject newValue, TclObject oldValue)
   {
      // If we aren't recording then leave at once.
      if (!recording)
      {
         return;
      }

      // Do nothing if there are no active scopes.
      if (!scopes.isEmpty())
      {
         // Check each variable in the current scope for a match.
         int found = 0;
         // Only the top scope is searched and extended, so a variable recorded in an outer scope
         // is recorded again here. scopes must be non-null while recording.
         Vector scope = (Vector) scopes.peek();
         for (int i = 0; i < scope.size(); i++)
         {
            KeyValue item = (KeyValue) scope.get(i);

            // If this item has the same name then check to see if the
            // qualifier is the same.
            if (item.key.equals(name))
            {
               // A null index matches only a null qualifier, and non-null ones compare with
               // equals, so Tcl variables a and a(1) are separate entries.
               if (index == null)
               {
                  if (item.qualifier == null)
                  {
                     found = 1;
                  }
               }
               else
               {
                  if (item.qualifier != null)
                  {
                     if (item.qualifier.equals(index))
                     {
                        found = 1;
                     }
                  }
               }

               // If the qualifier matched then the variable is already recorded.
               if (found != 0)
               {
                  break;
               }
            }
         }

         // Create a new keyvalue object to describe this new data item
         // if it has not already been created.
         if (found == 0)
         {
            // Only the first assignment of each name and index in a scope is stored. Later sets
            // keep that first value.
            KeyValue kv = new KeyValue(null);
            kv.key = name;
            kv.qualifier = index;

            // Set the key value.
            if (newValue == null)
            {
               // A null new value is stored as null, not as the text "null".
               kv.value = null;
            }
            else
            {
               kv.value = newValue.toString();
            }
            scope.add(kv);
         }
      }
   }

   /** Called when a Tcl variable is unset. */
   public void tclUnsetVar(String name, String index)
   {
   }

   /** Exception to be thrown passing through a Tcl error. */
   public static class ExTclPassthrough extends TclException
   {
      /** The original exception from the command. */
      private Throwable cause;

      public ExTclPassthrough(Throwable cause)
      {
         // Completion code 1 is TCL_ERROR, so the Tcl interpreter treats this as a command error.
         super(TCL.ERROR);
         this.cause = cause;
      }
   }

   /**
    * The constructor is private and there are no members, so no other class can instantiate it.
    */
   static class ExitHandler  { private ExitHandler() {}

      /**
       * The constructor is private, so no other class can create one. Extends Throwable directly.
       */
      static class ExExit extends Throwable { private ExExit() {}
      }
   }
}
