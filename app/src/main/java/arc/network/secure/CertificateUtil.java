/*
 * Holds one compiled regular expression for finding PEM certificate blocks in text.
 */
package arc.network.secure;

import java.util.regex.Pattern;

public class CertificateUtil
{
   /**
    * (?s) lets the dot cross line breaks, and the lazy .+? ends each match at the nearest END
    * marker.
    */
   private static final Pattern certificatePattern = 
      Pattern.compile(
            String.format("(?s)%s.+?%s|%s.+?%s|%s.+?%s",
               "-----BEGIN CERTIFICATE-----",
               "-----END CERTIFICATE-----",
               "-----BEGIN TRUSTED CERTIFICATE-----",
               "-----END TRUSTED CERTIFICATE-----",
               "-----BEGIN X509 CERTIFICATE-----",
               "-----END X509 CERTIFICATE-----"));
}
