/*
 * Compiles a slash-separated path of steps (names, qualified names or "@"-prefixed attributes,
 * each optionally followed by a bracketed position number or boolean condition) into a ParsedPath.
 * The static compile method borrows a pooled instance, runs the recursive-descent parse from
 * parseExpression down to single tokens, and maps a ParseException to an ExSyntaxError listing the
 * tokens that could have appeared. Parse methods peek through fetchNextKind and advance through
 * consume. Where one token can't decide, a scan entry point looks further ahead without consuming.
 * Each lookahead is recorded in a bucket so buildParseException can replay it, together with the
 * per-choice expectation masks, to list the expected tokens.
 */
package arc.xml.xpath.parser;

import app.client.StringEscapes;
import app.client.ParsedPath;
import app.client.AndExpr;
import app.client.AttributeStep;
import app.client.AttributeTest;
import app.client.ElementStep;
import app.client.ElementTest;
import app.client.Predicate;
import app.client.PositionPredicate;
import app.client.XPathStep;
import app.client.NotExpr;
import app.client.OrExpr;
import app.client.CharStreamReader;
import app.client.Token;
import app.client.LookaheadBucket;
import app.client.XPathParser;
import app.client.TokenManager;
import arc.xml.xpath.ExSyntaxError;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/** Compiles an XPath expression into a ParsedPath. */
public class XPathCompiler implements XPathParser {

   private List spareOperands = new Vector();

   /**
    * Shared scratch list for or/and operands. Each parse level adds to it only after its recursive
    * call has returned, and clears it before returning its expression.
    */
   private List operands = new Vector();

   /**
    * Idle compilers kept for reuse. acquire and release are synchronized on the class, so an
    * instance handed out by acquire is held by one caller until it is released.
    */
   private static Stack compilerPool = new Stack();

   /**
    * Returns a pooled compiler pointed at the new input through reset, or a new one when the pool
    * is empty.
    */
   private synchronized static XPathCompiler acquire( Reader xpathStream ) {
      if ( compilerPool.isEmpty() ) {
         return new XPathCompiler( xpathStream );
      } else {
         XPathCompiler compiler = (XPathCompiler) compilerPool.pop();
         compiler.reset( xpathStream );
         return compiler;
      }
   }

   private synchronized static void release( XPathCompiler compiler ) {
      compilerPool.push( compiler );
   }

   /**
    * Example: "a/b[2]" yields a ParsedPath with an ElementStep for a and one for b carrying
    * PositionPredicate 2. The finally block returns the compiler to the pool whether parsing
    * succeeded or failed.
    */
   public static ParsedPath compile( String expression )
           throws ExSyntaxError {
      Reader xpathReader = new StringReader( expression );
      XPathCompiler compiler = acquire(new BufferedReader( xpathReader ));

      try {
         return compiler.parseExpression();
      } catch ( ParseException e ) {

         if ( e.currentToken == null ) {
            // without a current token only the message is available
            throw new ExSyntaxError( expression, -1, e.getMessage() );
         }
         // currentToken is the last token consumed, so its next is the token that failed to match.
         // The message is "Found", the unquoted literal of that token's kind, a colon and the text
         // actually found.
         String msg = "Found " + tokenLiteral(e.currentToken.next.kind);
         msg += ": " + e.currentToken.next.image;
         throw new ExSyntaxError( expression,
                                   e.currentToken.next.beginLine,
                                   expectedTokenImages( e ),
                                   msg );
      } finally {
         release( compiler );
      }
   }

   /**
    * Joins the token images of each expected kind sequence with spaces and appends "..." when the
    * sequence doesn't end at EOF, so a sequence [OR, NAME] becomes the two images, each followed
    * by a space, then three dots.
    */
   private static Vector expectedTokenImages( ParseException e ) {
      Vector expected = new Vector( e.expectedTokenSequences.length );
      for ( int i = 0; i < e.expectedTokenSequences.length; ++i ) {
         String expdTokenSeq = "";
         for ( int j = 0; j < e.expectedTokenSequences[i].length; ++j ) {
            expdTokenSeq += e.tokenImage[e.expectedTokenSequences[i][j]] + " ";
         }
         // encode expansion of non-terminal in three dots
         if ( e.expectedTokenSequences[i][e.expectedTokenSequences[i].length-1] != EOF ) {
            expdTokenSeq += "...";
         }
         expected.add( expdTokenSeq );
      }
      return expected;
   }

   private static String tokenLiteral( int kind ) {
      // strip the surrounding quotes from the token image
      String literal = tokenImage[kind];
      return literal.substring(1, literal.length()-1);
   }

   /**
    * Builds the character stream and token manager over the reader and starts from an empty
    * sentinel token with no peeked kind. All 13 choice points are marked -1, so none equals
    * tokenCount (which starts at 0) until that choice point is visited.
    */
   public XPathCompiler( java.io.Reader stream ) {
      charStream = new CharStreamReader(stream, 1, 1);
      tokenManager = new TokenManager( charStream);
      token = new Token();
      nextKind = -1;
      tokenCount = 0;
   for ( int i = 0; i < 13; i++) expectedFlags[i] = -1;

      // Each of the four scan entry points owns one bucket chain: 0 position predicate, 1 or,
      // 2 and, 3 relational.
      for (int i = 0; i < lookaheads.length; i++) {
         lookaheads[i] = new LookaheadBucket();
      }
   }

   /**
    * Re-initializes the same state as the constructor on the existing stream and token manager, so
    * a pooled instance starts a fresh parse. New buckets discard the lookaheads recorded for the
    * previous input.
    */
   public void reset(java.io.Reader stream) {
      charStream.reinit(stream, 1, 1);
      tokenManager.reInit(charStream);
      token = new Token();
      nextKind = -1;
      tokenCount = 0;
      for (int i = 0; i < 13; i++) expectedFlags[i] = -1;

      for (int i = 0; i < lookaheads.length; i++) {
         lookaheads[i] = new LookaheadBucket();
      }
   }

    /**
     * Advances to the next token, reusing one already fetched by a peek or lookahead, and returns
     * it if its kind matches. On mismatch the old position is restored, the wanted kind is left in
     * pendingExpectedKind for buildParseException, and that exception is thrown. Either way the
     * cached peek kind is cleared.
     */
    private final Token consume( int expectedKind ) throws ParseException
    {
       Token oldToken;
       if ((oldToken = this.token).next != null) {
         this.token = this.token.next;
      } else this.token = this.token.next = tokenManager.getNextToken();
      nextKind = -1;
      if (this.token.kind == expectedKind) {
          ++tokenCount;
         // On every 101st successful consume, buckets whose lookahead didn't reach the current
         // position drop their start token. runLookaheads would never replay these buckets again,
         // since tokenCount only grows.
         if (++resetCounter > 100) {
            resetCounter = 0;
            for (int i = 0; i < lookaheads.length; i++) {
               LookaheadBucket currLa = lookaheads[i];
               do {
                  if (currLa.tokenIndex < tokenCount) {
                     currLa.startToken = null;
                  }
                  currLa = currLa.next;
               } while (currLa != null);
            }
         }
            return this.token;
        } else
        {
            this.token = oldToken;
        pendingExpectedKind = expectedKind;
            throw buildParseException();
        }
   }

   /**
    * Single preallocated signal, thrown when a lookahead has matched all the tokens it was asked
    * for.
    */
   private final LookaheadSuccess lookaheadSuccess = new LookaheadSuccess();

    /**
     * Moves the scan one token on and returns true for a mismatch and false for a match, the
     * convention the scan methods share. Each step onto a token not examined before lowers
     * lookaheadDepth by one, fetching from the token manager if needed. A match when the depth
     * hits 0 means the whole lookahead succeeded, and LookaheadSuccess unwinds to the entry point.
     */
    private final boolean lookaheadMatch(int expectedKind)
    {
        if (scanToken == scanLimit) {
            --lookaheadDepth;
            if (scanToken.next == null)
            {
                Token t = scanToken;
                t.next = tokenManager.getNextToken();
                scanLimit = scanToken = t.next;
            }
            else
            {
               scanLimit = scanToken = scanToken.next;
            }
        } else {
            scanToken = scanToken.next;
        }

        // Only runs during error replay. depth is the scan token's distance from the last consumed
        // token (1 for the token right after it) and becomes the kind's position in the sequence
        // being recorded.
        if (scanning) {
            int depth = 0;
            Token tok;
            for (tok = this.token;
                 tok != null && tok != scanToken; tok = tok.next) {
                 ++depth;
            }
          if (tok != null) recordExpectedSequence(expectedKind, depth);
        }

        if (scanToken.kind != expectedKind) return true;

        if (lookaheadDepth == 0 && scanToken == scanLimit) {
            throw lookaheadSuccess;
        }

        return false;
    }

    /**
     * Peeks at the kind of the token after the current one, fetching it if the chain ends there.
     * The kind is cached in nextKind so the switch pattern reads it without another fetch until
     * consume clears it.
     */
    private final int fetchNextKind()
    {
      if ((nextToken = this.token.next) == null) {
         this.token.next = tokenManager.getNextToken();
         return nextKind = this.token.next.kind;
      } else {
         return nextKind = nextToken.kind;
      }
    }

   /**
    * Distinct expected token sequences collected while building a ParseException.
    */
   private Vector expectedSequences = new Vector();
   private int[] expectedSequence;
   private int pendingExpectedKind = -1;
   /**
    * Sequence under construction during replay, indexed by depth minus 1; depths of 100 or more
    * are ignored.
    */
   private int[] currentSequence = new int[100];
   private int currentSequenceLength;

   /**
    * Extends the current sequence when depth is one past its length. Otherwise it stores the
    * sequence (unless an identical one is already stored) and restarts it with expectedKind at
    * position depth - 1, keeping the prefix. Example: (OR,1) then (NAME,2) build [OR, NAME], and a
    * following (AND,1) stores that and leaves [AND]. When the sequence is empty, only depth 1
    * starts one, and depth 0 only flushes.
    */
   private void recordExpectedSequence(int expectedKind, int depth)
   {
      if (depth >= 100) return;
      if (depth == currentSequenceLength + 1) {
         currentSequence[currentSequenceLength++] = expectedKind;
      } else {
         if (currentSequenceLength != 0) {
            expectedSequence = new int[currentSequenceLength];
            for (int i = 0; i < currentSequenceLength; i++) {
               expectedSequence[i] = currentSequence[i];
            }
            boolean alreadyStored = false;
            for (Enumeration storedSequences = expectedSequences.elements();
                 storedSequences.hasMoreElements();) {
               int[] stored = (int[]) storedSequences.nextElement();
               if (stored.length == expectedSequence.length) {
                  alreadyStored = true;
                  for (int i = 0; i < expectedSequence.length; i++) {
                     if (stored[i] != expectedSequence[i]) {
                        alreadyStored = false;
                        break;
                     }
                  }
                  if (alreadyStored) break;
               }
            }
          if (!alreadyStored) expectedSequences.addElement(expectedSequence);
          if (depth != 0) {
             currentSequence[(currentSequenceLength = depth) - 1] = expectedKind;
          }
          return;
         }
       }
    }

   /**
    * Gathers every kind that could have come next. These are the kind consume was waiting for, the
    * mask bits of each choice point whose expectedFlags entry equals tokenCount (visited at the
    * failing position), and the longer sequences found by replaying recorded lookaheads. Single
    * kinds become one-element sequences.
    */
   public ParseException buildParseException()
   {
       expectedSequences.removeAllElements();

       boolean[] tokenSet = new boolean[36];
      for (int i = 0; i < tokenSet.length; i++)
         tokenSet[i] = false;
      if (pendingExpectedKind >= 0) {
         tokenSet[pendingExpectedKind] = true;
         pendingExpectedKind = -1;
      }
      // Bit j of expectedMasksLow[i] marks kind j, and bit j of expectedMasksHigh[i] marks kind 32
      // + j, as acceptable at choice point i.
      for (int i = 0; i < 13; i++) {
         if (expectedFlags[i] == tokenCount) {
            for (int j = 0; j < 32; j++) {
               if ((expectedMasksLow[i] & (1 << j)) != 0) {
                  tokenSet[j] = true;
               }
               if ((expectedMasksHigh[i] & (1 << j)) != 0) {
                  tokenSet[32 + j] = true;
               }
            }
         }
      }
      for (int i = 0; i < tokenSet.length; i++) {
         if (tokenSet[i]) {
            expectedSequence = new int[1];
                expectedSequence[0] = i;
                expectedSequences.addElement(expectedSequence);
         }
      }
      currentSequenceLength = 0;
       runLookaheads();
       // Depth 0 flushes the last sequence built by the replay.
       recordExpectedSequence(0,0);
       int[][] exptokseq = new int[expectedSequences.size()][];
       for (int i = 0; i < expectedSequences.size(); i++) {
            exptokseq[i] = (int[]) expectedSequences.elementAt(i);
        }
       return new ParseException(token, exptokseq, tokenImage);
   }

    public TokenManager tokenManager;
    CharStreamReader charStream;
    /**
     * Last consumed token; its next chain holds tokens already fetched by peeks or lookaheads.
     */
    public Token token;
    public Token nextToken;
    /**
     * Kind of the peeked token, or -1 when no peek is cached.
     */
    private int nextKind;
    /**
     * Scan cursor, and below it the furthest token the current lookahead has examined.
     */
    private Token scanToken;
    private Token scanLimit;
    /**
     * Number of new tokens the current lookahead may still examine before it counts as successful.
     */
    private int lookaheadDepth;
    public boolean trace = false;
    /**
     * Count of consumed tokens; expectedFlags entries and bucket tokenIndex values are compared
     * against it.
     */
    private int tokenCount;
    /**
     * For each choice point, the tokenCount at which its fall-through branch was last taken.
     */
    private final int []expectedFlags = new int[13];
    private static int[] expectedMasksLow;
    private static int[] expectedMasksHigh;

   /**
    * One bucket chain per scan entry point, indexed as listed in the constructor.
    */
   private final LookaheadBucket lookaheads[] = new LookaheadBucket[4];
    /**
     * True only while runLookaheads replays buckets, which makes lookaheadMatch record expected
     * kinds.
     */
    private boolean scanning = false;
    private int resetCounter = 0;

    /**
     * The path must use up the whole input, so any trailing token after the last step fails at
     * consume(EOF).
     */
    public final ParsedPath parseExpression() throws ParseException {
      ParsedPath path = parseLocationPath();
      consume(EOF);
      return path;
  }

   public final ParsedPath parseLocationPath() throws ParseException {
       ParsedPath path = new ParsedPath();
       String lastAttribute = null;
       XPathStep step = parseStep();
       path.addStep(step);
       if (step instanceof AttributeStep) lastAttribute = step.getName();

    steps:
    while (true) {
      switch (nextKind == -1 ?
             fetchNextKind() : nextKind)
      {
      case SLASH:;
        break;
      default:
          // No further slash: marking choice point 0 here lets its mask feed the expected tokens
          // if the next consume fails at this position.
          expectedFlags[0] = tokenCount; break steps;

      }
      consume(SLASH);
       step = parseStep();
       if (lastAttribute != null) {
           throw new ParseException("Attribute node can only be the last node in the path. Found path components after /@"+lastAttribute+"/...");
       }
       path.addStep(step);
       if (step instanceof AttributeStep) lastAttribute = step.getName();
    }
       return path;
  }

  public final XPathStep parseStep() throws ParseException {

      Predicate predicate = null;
   Token token = parseNameToken();
      switch (nextKind == -1 ?
             fetchNextKind() : nextKind)
      {
          case OPEN_BRACKET: predicate = parsePredicate(); break;
      default:
          expectedFlags[1] = tokenCount; break;

      }
      if (token.image.startsWith("@")) {
          // attribute
          if (predicate != null) throw new ParseException("Selection expression not valid for attribute "+token.image);
    return new AttributeStep(token.image.substring(1));
       } else {
          // element
          return new ElementStep(token.image, predicate);
       }
  }

   /**
    * Uses a two-token lookahead: "[" followed by an INTEGER or DECIMAL is a position, so "[3]"
    * gives PositionPredicate 3 and "[2.7]" gives 2 by intValue truncation. Any other "[" is read
    * as an or-expression up to "]".
    */
   public final Predicate parsePredicate() throws ParseException {
      Predicate predicate;

      if ( scanPositionPredicate( 2 ) ) {
         consume(OPEN_BRACKET);
         Number number = parseUnsignedNumber();
         consume(CLOSE_BRACKET);
         predicate = new PositionPredicate( number.intValue() );
      } else {
         switch (nextKind == -1 ?
                fetchNextKind() : nextKind) {
            case OPEN_BRACKET: {
               consume(OPEN_BRACKET);
               predicate = parseOrExpr();
               consume(CLOSE_BRACKET);
               break;
            }
            default: {
               expectedFlags[2] = tokenCount;
               // Calls consume with kind -1, so its mismatch path builds the exception listing the
               // tokens expected at this position.
               consume(-1);
               throw new ParseException();
            }
         }
      }
      return predicate;
   }

   /**
    * Reads and-expressions joined by "or". The two-token lookahead accepts "or" only when an
    * operand start (name, qualified name, attribute or NOT) follows. The recursive call takes the
    * rest of the chain, so comparisons p or q or r yield OrExpr[p, OrExpr[q, r]], and a lone
    * operand is returned unwrapped.
    */
   public final Predicate parseOrExpr() throws ParseException {
       Predicate val = null;
       Predicate operand = parseAndExpr();

    orOperands:
    while (true) {
      if (scanOrOperand(2)) {;
      } else {
        break orOperands;
      }
      consume(OR);
       val = parseOrExpr();

           operands.add( val );
    }

       if ( val == null ) {  // no further operands, return the single one
          return operand;
       }
       // the operands list is reused as a buffer; the expression gets a copy
       operands.add(0, operand);
       // Inserting the first operand at index 0 keeps the operands in source order.
       OrExpr orExpr = new OrExpr( new Vector( operands ) );
       operands.clear();
       return orExpr;
  }

   /**
    * Same shape as parseOrExpr one level down: unary expressions joined by "and", nested to the
    * right, so p and q and r yield AndExpr[p, AndExpr[q, r]].
    */
   public final Predicate parseAndExpr() throws ParseException {
      Predicate val = null;
      Predicate operand = parseUnaryExpr();

      for (;; ) {
         if (scanAndOperand(2)) {
            ;
         } else {
            break;
         }
         consume(AND);
         val = parseAndExpr();

         operands.add( val );
      }

      if ( val == null ) {  // no further operands, return the single one
         return operand;
      }
      // the operands list is reused as a buffer; the expression gets a copy
      operands.add( 0, operand );
      AndExpr andExpr = new AndExpr( new Vector( operands ) );
      operands.clear();
      return andExpr;
   }

   /**
    * Either not followed by a parenthesized or-expression, wrapped in NotExpr, or a comparison
    * that starts with a name, qualified name or attribute token.
    */
   public final Predicate parseUnaryExpr() throws ParseException {

    switch (nextKind == -1 ?
           fetchNextKind() : nextKind)
    {
        case NOT: {
            consume(NOT);
            consume(OPEN_PAREN);
            Predicate expr = parseOrExpr();
            consume(CLOSE_PAREN);
            return new NotExpr(expr);
        }
    case NAME: case QNAME: case ATTRIBUTE:;
      return parseRelationalExpr();
    default:
        expectedFlags[3] = tokenCount; consume(-1);
           throw new ParseException();
    }

  }

   public final Predicate parseRelationalExpr() throws ParseException {
      if (scanRelational(3)) {
          Token token = parseNameToken();
          int axisSpec =parseAxisSpec();
          Number number = parseSignedNumber();

          if ( token.image.startsWith("@") ) {
          // attribute
              return new AttributeTest(token.image.substring(1), axisSpec, number);
       } else {
          // element
              return new ElementTest(token.image, axisSpec, number);
          }
      } else {
    switch (nextKind == -1 ?
           fetchNextKind() : nextKind)
    {
    case NAME: case QNAME: case ATTRIBUTE:;
        Token token = parseNameToken();
        int axisSpec = parseAxisSpecDefault();
        String literal = parseLiteral();
      if ( token.image.startsWith("@") ) {
      // attribute
      return new AttributeTest(token.image.substring(1), axisSpec, literal);
     } else {
        // element
         return new ElementTest(token.image, axisSpec, literal);
      }
    default:
        expectedFlags[4] = tokenCount; consume(-1);
           throw new ParseException();
    }
      }
  }

   /**
    * Reads an optional sign, then an INTEGER parsed as Long or a DECIMAL parsed as Double; a minus
    * negates, so "-2.5" gives Double -2.5. An integer beyond the long range makes Long.parseLong
    * throw NumberFormatException rather than a ParseException.
    */
   public final Number parseSignedNumber() throws ParseException {
    boolean sign = false;
    switch (nextKind == -1 ?
           fetchNextKind() : nextKind)
    {
    case PLUS: case MINUS:;
      sign = parseSignToken();
      break;
    default:
        expectedFlags[5] = tokenCount; break;
    }

    switch (nextKind == -1 ?
           fetchNextKind() : nextKind)
    {
    case INTEGER:
        long longValue = Long.parseLong( consume( INTEGER ).image );
      if (sign) {
        return new Long(-longValue);
      } else {
        return new Long(longValue);
      }
    case DECIMAL:
        double value = Double.parseDouble( consume( DECIMAL ).image );
      if (sign) {
        return new Double(-value);
      } else {
        return new Double(value);
      }
    default:
        expectedFlags[6] = tokenCount; consume(-1);
           throw new ParseException();
    }
  }


    /**
     * Accepts the same number forms as parseSignedNumber but without a sign; position predicates
     * use it.
     */
    public final Number parseUnsignedNumber() throws ParseException {
        switch (nextKind == -1 ?
                fetchNextKind() : nextKind) {
            case INTEGER:
                long longValue = Long.parseLong(consume(INTEGER).image);
                return new Long(longValue);
            case DECIMAL:
                double value = Double.parseDouble(consume(DECIMAL).image);
                return new Double(value);
            default:
                expectedFlags[9] = tokenCount;
                consume(-1);
                throw new ParseException();
        }
    }

   /**
    * Both axis entry points delegate unchanged to parseAxisToken.
    */
   public final int parseAxisSpec() throws ParseException {

   return parseAxisToken();
  }

   public final int parseAxisSpecDefault() throws ParseException {
   return parseAxisToken();
  }

   /**
    * Maps EQUAL to 1 and NOT_EQUAL to 2; these codes are passed into AttributeTest and
    * ElementTest.
    */
   public final int parseAxisToken() throws ParseException {

    switch (nextKind == -1 ?
           fetchNextKind() : nextKind)
    {
    case EQUAL:;
      consume(EQUAL);
    return 1;
    case NOT_EQUAL:;
      consume(NOT_EQUAL);
    return 2;
    default:
        expectedFlags[10] = tokenCount; consume(-1);
           throw new ParseException();
    }
  }

   /**
    * Drops the first and last characters of the LITERAL image and unescapes the rest with a single
    * quote as the quote character. Any failure is rethrown as a ParseException carrying its
    * message.
    */
   public final String parseLiteral() throws ParseException {

    Token token = consume(LITERAL);
      try {
          return StringEscapes.unescape( token.image.substring(1, token.image.length() - 1), '\'' );
      } catch ( Throwable t ) {
          throw new ParseException( t.getMessage() );
      }
  }

   /**
    * Returns the token itself so callers can check its image for a leading "@".
    */
   public final Token parseNameToken() throws ParseException {

    switch (nextKind == -1 ?
           fetchNextKind() : nextKind)
    {
    case NAME:;
      return consume(NAME);
    case QNAME:;
      return consume(QNAME);
    case ATTRIBUTE:;
      return consume(ATTRIBUTE);
    default:
        expectedFlags[11] = tokenCount; consume(-1);
           throw new ParseException();
    }
  }

   /**
    * Returns true for MINUS so callers negate, and false for PLUS.
    */
   public final boolean parseSignToken() throws ParseException {

    switch (nextKind == -1 ?
           fetchNextKind() : nextKind)
    {
    case PLUS:;
      consume(PLUS);
    return false;
    case MINUS:;
      consume(MINUS);
    return true;
    default:
        expectedFlags[12] = tokenCount; consume(-1);
           throw new ParseException();
    }
  }

   /**
    * The four entry points share one shape: they scan from the current token for up to la new
    * tokens. The result is true when all la tokens matched (LookaheadSuccess) or the rule ended
    * early with a match (scan returned false). The finally block records the attempt in this
    * entry's bucket chain, 0 here, whatever the outcome.
    */
   private final boolean scanPositionPredicate(int la) {
      lookaheadDepth = la;
      scanToken = token;
      scanLimit = scanToken;
      try {
            return !scanBracketedNumber();
      }
      catch(LookaheadSuccess ls) { return true; }
      finally {
          saveLookahead(0, la);
      }
  }

    /**
     * Bucket 1: "or" followed by an operand start.
     */
    private final boolean scanOrOperand(int la) {
      lookaheadDepth = la;
      scanToken = token;
      scanLimit = scanToken;
      try {
          return !scanOrThenOperand();
      }
      catch(LookaheadSuccess ls) { return true; }
      finally {
          saveLookahead(1, la);
      }
  }

    /**
     * Bucket 2: "and" followed by an operand start.
     */
    private final boolean scanAndOperand(int la) {
      lookaheadDepth = la;
      scanToken = token;
      scanLimit = scanToken;
      try {
            return !scanAndThenOperand();
      }
      catch(LookaheadSuccess ls) { return true; }
      finally {
          saveLookahead(2, la);
      }
  }

    /**
     * Bucket 3: name token, comparison operator, then the start of a number.
     */
    private final boolean scanRelational(int la) {
      lookaheadDepth = la;
      scanToken = token;
      scanLimit = scanToken;
      try {
          return !scanNumericTest();
      }
      catch(LookaheadSuccess ls) { return true; }
      finally {
          saveLookahead(3, la);
      }
  }

    /**
     * Scan rules mirror the parse rules but return true on failure. A choice saves scanToken,
     * tries one alternative, and rewinds to try the next only if it failed.
     */
    private final boolean scanAndThenOperand() {
    if (lookaheadMatch(AND)) return true;
    return scanPrimary();
  }

   private final boolean scanInteger() {
   if (lookaheadMatch(INTEGER)) return true;
   return false;
  }

    private final boolean scanSign() {
    return scanSignToken();
  }

    private final boolean scanNot() {
    return lookaheadMatch(NOT);
  }

    /**
     * Optional sign, where a failed sign scan is rewound; then INTEGER or, failing that, DECIMAL.
     */
    private final boolean scanSignedNumber() {
    Token tk;
    tk = scanToken;
      if (scanSign()) scanToken = tk;
    tk = scanToken;
      if (scanInteger()) {
        scanToken = tk;
        if (scanDecimal()) return true;
      }
    return false;
  }

    private final boolean scanAxisSpec() {
    return scanAxisToken();
  }

    private final boolean scanRelationalExpr() {
    return scanRelative();
  }

    /**
     * Tries the start of a comparison first, then a NOT token.
     */
    private final boolean scanUnaryExpr() {
    Token tk;
    tk = scanToken;
    if (scanRelationalExpr()) {
      scanToken = tk;
      if (scanNot()) return true;
    }
    return false;
  }

    private final boolean scanPrimary() {
    return scanOperand();
  }

   private final boolean scanMinus() {
      return lookaheadMatch(MINUS);
  }

   private final boolean scanPlus() {
   if (lookaheadMatch(PLUS)) return true;
   return false;
  }

    private final boolean scanSignToken() {
    Token tk;
    tk = scanToken;
    if (scanPlus()) {
      scanToken = tk;
      if (scanMinus()) return true;
    }
    return false;
  }

    /**
     * "[" followed by an unsigned number.
     */
    private final boolean scanBracketedNumber() {
    if (lookaheadMatch(OPEN_BRACKET)) return true;
    if (scanUnsignedNumber()) return true;
    return false;
  }

   private final boolean scanAttribute() {
   if (lookaheadMatch(ATTRIBUTE)) return true;
   return false;
  }

    private final boolean scanLiteralTestStart() {
    return scanNameToken();
  }

   private final boolean scanNotEqual() {
   if (lookaheadMatch(NOT_EQUAL)) return true;
   return false;
  }

    private final boolean scanEqual() {
    return lookaheadMatch(EQUAL);
  }

    private final boolean scanAxisToken() {
    Token tk;
    tk = scanToken;
    if (scanEqual()) {
      scanToken = tk;
      if (scanNotEqual()) return true;
    }
    return false;
  }

   private final boolean scanQName() {
   if (lookaheadMatch(QNAME)) return true;
   return false;
  }

    /**
     * Tries NAME, then QNAME, then ATTRIBUTE, rewinding between attempts.
     */
    private final boolean scanNameToken() {
    Token tk;
    tk = scanToken;
    if (scanName()) {
      scanToken = tk;
      if (scanQName()) {
        scanToken = tk;
        if (scanAttribute()) return true;
      }
    }
    return false;
  }

   private final boolean scanName() {
   if (lookaheadMatch(NAME)) return true;
   return false;
  }

    private final boolean scanOperand() {
    return scanUnaryExpr();
  }

    /**
     * A numeric comparison, or failing that a name token alone, the start of the literal form.
     */
    private final boolean scanRelative() {
    Token tk;
    tk = scanToken;
    if (scanNumericTest()) {
      scanToken = tk;
      if (scanLiteralTestStart()) return true;
    }
    return false;
  }

    /**
     * Sequence of name token, axis token and signed number; the first part that fails fails the
     * whole rule.
     */
    private final boolean scanNumericTest() {
    if (scanNameToken()) return true;
    if (scanAxisSpec()) return true;
    if (scanSignedNumber()) return true;
    return false;
  }

    private final boolean scanOrThenOperand() {
    if (lookaheadMatch(OR)) return true;
    return scanPrimary();
  }

   private final boolean scanUnsignedDecimal() {
   if (lookaheadMatch(DECIMAL)) return true;
   return false;
  }

   private final boolean scanDecimal() {
   if (lookaheadMatch(DECIMAL)) return true;
   return false;
  }

    /**
     * INTEGER or, failing that, DECIMAL.
     */
    private final boolean scanUnsignedNumber() {
    Token tk;
    tk = scanToken;
    if (scanUnsignedInteger()) {
      scanToken = tk;
      if (scanUnsignedDecimal()) return true;
    }
    return false;
  }

   private final boolean scanUnsignedInteger() {
   if (lookaheadMatch(INTEGER)) return true;
   return false;
  }

  /**
   * For each choice point i (the index written to expectedFlags), a bit mask of the kinds 0 to 31
   * acceptable there.
   */
  static private void initExpectedMasksLow() {
    expectedMasksLow = new int[] {
    0x8000,0x10000,0x10000,0x20000000,0x0,0xc0000,0x3000,0xc0000,0xc0000,0x3000,0x300000,0x0,0xc0000,      };
}
  /**
   * The same masks for kinds from 32 upward.
   */
  static private void initExpectedMasksHigh() {
    expectedMasksHigh = new int[] {
    0x0,0x0,0x0,0x7,0x7,0x0,0x0,0x0,0x0,0x0,0x0,0x7,0x0,      };
}

    static {
        initExpectedMasksLow();
        initExpectedMasksHigh();
    }

   // replays the recorded lookaheads to collect the expected token sequences
   private final void runLookaheads() {
      // With scanning on, every bucket whose lookahead reached past the current position is
      // replayed from its start token and depth, so lookaheadMatch records the kinds it expected.
      // A LookaheadSuccess ends the replay of that chain only; the other chains still run.
      scanning = true;
      for (int i = 0; i < 4; i++) {
         try {
            LookaheadBucket bucket = lookaheads[i];
            do {
               if (bucket.tokenIndex > tokenCount) {
                  lookaheadDepth = bucket.depth;
                  scanLimit = scanToken = bucket.startToken;
                  switch (i) {
                     case 0: scanBracketedNumber(); break;
                     case 1: scanOrThenOperand(); break;
                     case 2: scanAndThenOperand(); break;
                     case 3: scanNumericTest(); break;
                     default: break;
                  }
               }
               bucket = bucket.next;
            } while (bucket != null);
         } catch (LookaheadSuccess ls) { }
      }
      scanning = false;
   }

   // remembers where a lookahead started so it can be replayed for error reporting
   private final void saveLookahead(int index, int la) {
      LookaheadBucket bucket;
      // Reuses the first bucket whose lookahead didn't reach past the current position, appending
      // a new one when every bucket in the chain did.
      for (bucket = lookaheads[index]; bucket.tokenIndex > tokenCount; bucket = bucket.next) {
         if (bucket.next == null) {
            bucket = bucket.next = new LookaheadBucket();
            break;
         }
      }
      // tokenIndex is the position the scan reached: with la 2 and both tokens examined,
      // lookaheadDepth is 0, giving tokenCount + 2.
      bucket.tokenIndex = tokenCount + la - lookaheadDepth;
      bucket.startToken = token;
      bucket.depth = la;
   }

    /**
     * Extends Error, so it passes through the scan methods without throws clauses until an entry
     * point or runLookaheads catches it.
     */
    private static final class LookaheadSuccess extends Error {
    }

}
