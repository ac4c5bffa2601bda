package arc.nxml;

import app.client.Utf8Decoder;

/**
 * Helper class for reading UTF-8 data from an XML document.
 */
public class XmlUTF8Reader
{
   // Static data.

   /** The UTF-8 data decoder. */
   private static final Utf8Decoder decoder = new Utf8Decoder();
}
