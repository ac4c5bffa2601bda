package arc.shell;

import app.client.ArgSpec;
import app.client.NamedValue;
import app.client.XmlElement;
import app.client.QuotedString;
import app.client.StringBufferPool;
import app.client.PooledStringBuffer;
import arc.utils.Parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Parses shell command lines into element specifications.
 * <P>
 * An element starts with a token of the form <CODE>:name</CODE> and is followed by its text,
 * attributes given as <CODE>-name value</CODE> pairs, and an optional nested list of elements
 * enclosed in <CODE>&lt;</CODE> and <CODE>&gt;</CODE>.
 */
public class ShellSyntax
{
   /**
    * Parse the string and return a vector of argspec objects.
    *
    * @param args The arguments to this command.
    */
   public static Vector parse(String args) throws ShellSyntax.ExSyntax, IOException
   {
      // The whole string becomes one argument, so the space-quoting in parseArgs never applies
      // here.
      return parseArgs(new String[] { args }, 0);
   }

   /**
    * Parse the string and return a vector of argspec objects.
    *
    * @param args The arguments to this command.
    * @param position The starting element in the arguments list.
    *
    * @return A vector of <CODE>ArgSpec</CODE> entries.
    */
   public static Vector parseArgs(String[] args, int position) throws ShellSyntax.ExSyntax, IOException
   {
      // Return nothing if the command is totally blank.
      Vector vecSpecs = null;
      // Returns null, not an empty vector, when there is no argument at or after position.
      if ((args != null) && (args.length > position))
      {
         // Build the string.
         String strBuffer = null;
         // Borrowed from a pool. The text is copied out before the finally releases the buffer,
         // and the buffer is never used after release.
         PooledStringBuffer stringBuffer = StringBufferPool.get();
         try
         {
            // Add each argument in turn.
            for (int i = position; i < args.length; i++)
            {
               // Null arguments are skipped along with their separating space.
               if (args[i] != null)
               {
                  if (i > position)
                  {
                     stringBuffer.append(' ');
                  }
                  
                  // If there is more than one argument and this one contains a space
                  // and is not quoted then quote it.
                  boolean bQuote = false;
                  // Quotes only when there are two or more arguments, the argument has a space,
                  // and it has no leading quote. {":a", "b c"} becomes :a "b c".
                  if ((args.length > 1) && 
                     (args[i].indexOf(' ') != -1) && 
                     (!args[i].startsWith("\"")))
                  {
                     bQuote = true;
                     stringBuffer.append('"');
                  }
                  stringBuffer.append(args[i]);

                  // If we are quoting then add that last element.
                  if (bQuote)
                  {
                     stringBuffer.append('"');
                  }
               }
            }
            strBuffer = stringBuffer.toString();
         }
         finally
         {
            StringBufferPool.release(stringBuffer);
         }

         // Parse it down and return the vector of arguments.
         vecSpecs = parseElements(strBuffer, new Parser(new StringReader(strBuffer)), false);
      }
      // Null when nothing was supplied. Otherwise holds the top-level elements in input order.
      return vecSpecs;
   }

   /**
    * Convert a result list to an XML element tree.
    *
    * @param  list
    *         a collection of the argument specs describing the result.
    *
    * @return the result as an XML element tree.
    */
   public static XmlElement toResultTree(Collection list)
   {
      // Exit at once if there is nothing to convert.
      if (list == null)
         return null;

      // Create the element tree.
      XmlElement result = new XmlElement("result");
      // A null list gives null, while an empty collection still gives an empty result element.
      appendElements(result, list);

      // Return the result.
      return result;
   }

   /**
    * Parse a collection of elements.
    *
    * @param  input
    *         the input string being parsed.
    *
    * @param  parser
    *         the parser object associated with the current location in the input data.
    *
    * @param  bNested
    *         flag indicating that the parser is in a nested or apex position.
    *
    * @return a list of the elements.
    */
   private static Vector parseElements(String input, Parser parser, boolean bNested) throws ShellSyntax.ExSyntax, IOException
   {
      // Create the vector to hold the data spec objects.
      Vector vecSpecs = new Vector();

      // Initialise the different components of the data spec.
      Vector vecAttributes = null;
      Vector vecOptions = null;
      String strText = null;

      // Iterate over every object of interest on the command line.
      int position = 0;
      // position holds the offset where the current token began, so syntax errors point into input
      // at that token.
      boolean bFinal = false;
      String strToken = null;
      // strToken is still set here when the inner loop stopped on a token starting with ':'. That
      // token starts the next element without being read again.
      while (!bFinal)
      {
         // If there is no token then read the next one from the stream. If it is null
         // then loop appropriately.
         if (strToken == null)
         {
            // Save the current position in the parse.
            position = parser.getPosition();

            // Try reading the next token from the input. If it fails then abort.
            strToken = parser.readWord();
            if (strToken == null)
            {
               // End of input inside a sub-tree means its '>' is missing.
               if (bNested)
               {
                  throw new ShellSyntax.ExSyntax(input, position, "missing closing '>'");
               }
               // End of input between top-level elements ends the list normally.
               break;
            }
         }

         // If this is an end tag then end the current sub-tree.
         if (strToken.equals(">"))
         {
            // If this is not the end of a sub-tree in the header then it must be a
            // user error.
            if (!bNested)
            {
               // At top level a '>' with no open '<' is an error. When nested it closes the
               // sub-tree, for example right after '<' or after an element ended by quoted text.
               throw new ShellSyntax.ExSyntax(input, position, "unexpected end of element '>'");
            }

            // Break out of the current loop to finish compiling the current item.
            break;
         }

         // If the current element starts with a colon then make a new data spec and add
         // these data onto the object.
         if (strToken.charAt(0) == ':')
         {
            // Add the new data spec to the output vector.
            String strName = strToken.substring(1);

            // Parse the rest of the element: text, attributes and a nested sub-tree.
            boolean bFinished = false;
            // Loops until a quoted token, the next ':name', end of input or '>'. A '<' recurses
            // for a sub-tree, and a second '<' in the same element replaces the first sub-tree.
            while (!bFinished)
            {
               // Parse the next token, exiting if there isn't one.
               try
               {
                  // Save the current position in the input stream.
                  position = parser.getPosition();

                  // Parse and check the token.
                  QuotedString token = null;
                  // Unlike readWord, parseToken reports quoting and can throw the quote exceptions
                  // caught below.
                  token = parser.parseToken();
                  if (token != null)
                  {
                     // Get the token value, and get out if it is not a simple, unquoted
                     // string.
                     strToken = token.getText();
                     if (token.isQuoted())
                     {
                        // A quoted token replaces any unquoted text gathered so far and ends this
                        // element: :m a b "c d" gives text c d. Any token after it must start a
                        // new element.
                        strText = strToken;
                        // Cleared so the outer loop reads a fresh token instead of reusing this
                        // one.
                        strToken = null;
                        break;
                     }
                  }
                  else
                  {
                     // If we are nested at this point then we have fallen off the end of
                     // the header section without finding an end of sub-tree, which means
                     // we have illegal construct.
                     // Exit as normal.
                     if (bNested)
                     {
                        throw new ShellSyntax.ExSyntax(input, position, "missing closing '>'");
                     }
                     // At top level, end of input finishes the current element. The element is
                     // still added below, and the outer loop then stops.
                     bFinal = true;
                     break;
                  }

                  // Set when the token is to be added to the element text.
                  boolean bAddText = false;
                  // The '-' test comes first, so any unquoted token starting with '-' is taken as
                  // an attribute name.
                  if (strToken.charAt(0) == '-')
                  {
                     // If this is an attribute specifier then parse up the name and value and
                     // add them to the attributes collection.
                     String strAttrName = strToken.substring(1);

                     // If the attributes vector has not been created yet then create it now.
                     if (vecAttributes == null)
                     {
                        // Created lazily, so an element without attributes gets a null array
                        // rather than an empty one.
                        vecAttributes = new Vector();
                     }

                     // The next token holds the attribute value.
                     vecAttributes.add(strAttrName);

                     // Save the current position in the input stream.
                     int p = parser.getPosition();

                     // Try reading the token; if it isn't of the right type then this is an error
                     // and malformed data.
                     QuotedString namevalue = null;
                     // p marks the start of the value, so quote errors point at the value and not
                     // at the attribute name.
                     try
                     {
                        namevalue = parser.parseToken();
                     }
                     catch (Parser.ExMissingLeadingQuote e)
                     {
                        throw new ShellSyntax.ExSyntax(input, p, "missing leading quote");
                     }
                     catch (Parser.ExMissingClosingQuote e)
                     {
                        throw new ShellSyntax.ExSyntax(input, p, "missing closing quote");
                     }

                     // If there is nothing left then the user left out the attribute value.
                     if (namevalue == null)
                     {
                        throw new ShellSyntax.ExSyntax(input, p, "missing value for qualifier");
                     }

                     // Get the token value.
                     strToken = namevalue.getText();

                     // An unquoted value must not start with a colon or a minus.
                     if ((!namevalue.isQuoted()) && ((strToken.charAt(0) == ':') || (strToken.charAt(0) == '-')))
                     {
                        // Quoted values may start with ':' or '-'. For example, -n "-1" is
                        // accepted, but -n -1 is rejected.
                        throw new ShellSyntax.ExSyntax(input, p, "missing value for qualifier");
                     }

                     // Add the value.
                     vecAttributes.add(strToken);
                  }
                  else if (strToken.equals("\\\\<"))
                  {
                     // An escaped '<' is added to the text unescaped.
                     strToken = "<";
                     // The Java literal doubles each backslash, so this matches the
                     // three-character input \\< .
                     bAddText = true;
                  }
                  else if (strToken.equals("\\\\>"))
                  {
                     // An escaped '>' is added to the text unescaped.
                     strToken = ">";
                     bAddText = true;
                  }
                  else if (strToken.equals(":"))
                  {
                     // Since the token is a single colon then assume
                     // it is an escaped colon and add it to the current data.
                     strToken = ":";
                     // Inside an element a lone ':' is text, not the start of the next element.
                     bAddText = true;
                  }
                  else if (strToken.charAt(0) == ':')
                  {
                     // If the token starts with a colon then it must be the start of the next
                     // sub-tree. Leave now, forcing the header loop to only process what has been
                     // collected here.
                     break;
                  }
                  else if (strToken.equals("<"))
                  {
                     // Parse out the sub-tree for this tree.
                     vecOptions = parseElements(input, parser, true);
                  }
                  else if (strToken.equals(">"))
                  {
                     // An end of sub-tree is only valid when nested.
                     if (!bNested)
                     {
                        // A '>' ends both this element and the sub-tree. The element collected so
                        // far is still added below.
                        throw new ShellSyntax.ExSyntax(input, position, "unexpected end of element '>'");
                     }

                     // Exit as normal.
                     bFinal = true;
                     break;
                  }
                  else
                  {
                     // If we reach this point then we have a generic unescaped token which simply
                     // needs to be added to the value.
                     bAddText = true;
                  }

                  // Add the text onto the tree text.
                  if (bAddText)
                  {
                     // Each further word is appended after one space, so words a and b give the
                     // text a b.
                     if (strText == null)
                     {
                        strText = strToken;
                     }
                     else
                     {
                        strText += " " + strToken;
                     }
                  }
               }
               catch (Parser.ExMissingLeadingQuote e)
               {
                  // position is the start of the failing token, saved just before parseToken.
                  throw new ShellSyntax.ExSyntax(input, position, e.getMessage());
               }
               catch (Parser.ExMissingClosingQuote e)
               {
                  throw new ShellSyntax.ExSyntax(input, position, e.getMessage());
               }
            }

            // Get the attributes into an array if there were any.
            String[] astrAttributes = null;
            if (vecAttributes != null)
            {
               // Layout is name, value, name, value, so :f -a 1 -b x gives {a, 1, b, x}.
               astrAttributes = new String[vecAttributes.size()];
               vecAttributes.copyInto(astrAttributes);
            }

            // Create the data object and store it in the output.
            ArgSpec spec = new ArgSpec(strName, astrAttributes, strText, vecOptions);
            // Attributes, text and sub-tree are cleared after this, so the next element does not
            // inherit them.
            vecSpecs.add(spec);

            // Clear the collected data after the object is added to collection.
            vecAttributes = null;
            strText = null;
            vecOptions = null;
         }
         else
         {
            // If we reach this point then the first token was not a start tag, so it
            // must be something/anything else, which is illegal.
            throw new ShellSyntax.ExSyntax(input, position, "expected element name in the form ':name'. Found '" + strToken + "'");
         }
      }
      // A nested call returns only after its '>' has been consumed, so the caller continues after
      // the sub-tree.
      return vecSpecs;
   }

   /**
    * Append an element for each argument spec in the collection, with its attributes
    * and its children.
    * 
    * @param parent the parent node in the element tree.
    * @param collection the collection holding the arguments.
    */
   private static void appendElements(XmlElement parent, Collection collection)
   {
      // Return at once if there is nothing to process.
      if (collection == null)
         return;

      // Process each element in that group.
      Iterator it = collection.iterator();
      // Recursion depth follows the nesting of '<' sub-trees, and elements keep collection order.
      while (it.hasNext())
      {
         // Every entry must be an ArgSpec, or this throws ClassCastException.
         ArgSpec spec = (ArgSpec) it.next();

         // Create the element tree for this entry.
         String name = spec.getName();
         XmlElement elem = new XmlElement(name, spec.getLabel());

         // Append the attributes.
         String[] attrs = spec.getValues();
         if (attrs != null)
         {
            // Steps over name and value pairs, so an odd length would index past the end.
            // parseElements always stores each name together with its value.
            for (int i = 0; i < attrs.length; i += 2)
            {
               elem.addAttribute(new NamedValue(attrs[i], attrs[i + 1]));
            }
         }
         parent.addChild(elem);

         // Add the children.
         appendElements(elem, spec.getOptions());
      }
   }

   /**
    * The command line does not follow the syntax.
    */
   public static class ExSyntax extends Exception
   {
      public ExSyntax(String input, int position, String reason)
      {
         super("syntax error at position " + position + " of '" + input + "': " + reason);
      }
   }
}
