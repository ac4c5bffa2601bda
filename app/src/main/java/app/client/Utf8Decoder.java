package app.client;

/**
 * The UTF-8 decoder of XmlUTF8Reader. Its reader makes one and calls nothing on it, so it holds
 * no members.
 */
public class Utf8Decoder
{
}
