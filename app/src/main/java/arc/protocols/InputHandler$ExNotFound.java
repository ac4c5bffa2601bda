/*
 * Checked exception whose message quotes the requested input type name.
 */
package arc.protocols;

/** Input type not found. */
public class InputHandler$ExNotFound extends Exception 
{
   public InputHandler$ExNotFound(String type)
   {
      super("There is no input type of '"+type+"'"); 
   }
}
