package arc.utils;

import app.client.QuotedString;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the tokens of a command line. Tokens are separated by white space; '&lt;' and '&gt;' are
 * tokens of their own unless a backslash comes before them. A token that starts with a double
 * quote runs to the next double quote, white space included.
 */
public class Parser
{
   /** The input. */
   private Reader reader;

   /** The next character, or -1 at the end of the input. */
   private int next;

   /** The offset of the next character in the input. */
   private int position;

   public Parser(Reader reader) throws IOException
   {
      this.reader = reader;
      next = reader.read();
      position = 0;
   }

   /**
    * Skip white space and return the offset at which the next token starts.
    */
   public int getPosition() throws IOException
   {
      while ((next != -1) && Character.isWhitespace(next))
      {
         advance();
      }
      return position;
   }

   /**
    * Read the next token as it stands, quotes included.
    *
    * @return the token, or null at the end of the input.
    */
   public String readWord() throws IOException
   {
      getPosition();
      if (next == -1)
      {
         return null;
      }

      // A lone '<' or '>' is a token by itself.
      StringBuffer word = new StringBuffer();
      if ((next == '<') || (next == '>'))
      {
         word.append((char) advance());
         return word.toString();
      }

      while ((next != -1) && !Character.isWhitespace(next))
      {
         // An unescaped '<' or '>' ends the word.
         if (((next == '<') || (next == '>')) && ((word.length() == 0) || (word.charAt(word.length() - 1) != '\\')))
         {
            break;
         }
         word.append((char) advance());
      }
      return word.toString();
   }

   /**
    * Read the next token, taking off the quotes of a quoted one.
    *
    * @return the token, or null at the end of the input.
    */
   public QuotedString parseToken() throws IOException, Parser.ExMissingLeadingQuote, Parser.ExMissingClosingQuote
   {
      getPosition();
      if (next != '"')
      {
         String word = readWord();
         if (word == null)
         {
            return null;
         }

         // A quote inside a word closes a string that was never opened.
         if (word.indexOf('"') != -1)
         {
            throw new Parser.ExMissingLeadingQuote();
         }
         return new QuotedString(word, false);
      }

      // Read up to the closing quote.
      advance();
      StringBuffer text = new StringBuffer();
      while (next != '"')
      {
         if (next == -1)
         {
            throw new Parser.ExMissingClosingQuote();
         }
         text.append((char) advance());
      }
      advance();
      return new QuotedString(text.toString(), true);
   }

   /** Move on one character, returning the one passed. */
   private int advance() throws IOException
   {
      int c = next;
      next = reader.read();
      position++;
      return c;
   }

   /** A quote closes a token that did not start with one. */
   public static class ExMissingLeadingQuote extends Exception
   {
      public ExMissingLeadingQuote()
      {
         super("missing leading quote");
      }
   }

   /** A quoted token runs to the end of the input. */
   public static class ExMissingClosingQuote extends Exception
   {
      public ExMissingClosingQuote()
      {
         super("missing closing quote");
      }
   }
}
