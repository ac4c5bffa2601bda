package app.client;

/**
 * Where an XPathCompiler lookahead started and how far it reached, chained per scan entry point.
 */
public class LookaheadBucket {

    public int tokenIndex;

    public Token startToken;

    public int depth;

    public LookaheadBucket next;

}
