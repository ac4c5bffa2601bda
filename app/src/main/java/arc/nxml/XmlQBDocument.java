package arc.nxml;

import app.client.ExpandingBuffer;

import java.util.Stack;

public class XmlQBDocument
{
   /** The document data. */
   private ExpandingBuffer buffer;

   /** The open element tags. */
   private Stack openElements;
   
// METHODS ***********************************************************************************************

   // The constructors.

   /** Create a new XML document. */
   public XmlQBDocument()
   {
      buffer		= new ExpandingBuffer(1024);
      // Starts null, so code using the open-element stack must create it before pushing.
      openElements	= null;
   }
}
