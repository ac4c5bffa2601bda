package app.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Encoder {

    /**
     * The Base64 of the text's UTF-8 bytes.
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
