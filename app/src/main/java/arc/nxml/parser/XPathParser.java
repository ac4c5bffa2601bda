/*
 * Fills a static table of ten int flags once, from the static initializer, when the class is first
 * initialized.
 */
package arc.nxml.parser;

public class XPathParser
{
   private static int[] tokenFlags;

   static
   {
      initialize();
   }

   private static void initialize()
   {
      tokenFlags = new int[] 
         { 
            0x000080000, 0x000080000, 0x000080000, 0x000440400, 0x000100000, 
            0x000400000, 0x000000040, 0x000000020, 0x0003f000, 0x000000300
         };
   }
}
