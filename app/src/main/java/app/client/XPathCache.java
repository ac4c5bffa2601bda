package app.client;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.parser.XPathCompiler;

import java.util.HashMap;
import java.util.Map;

/**
 * Compiled paths by expression, so that a path is compiled once. The cache is emptied when it
 * reaches its size limit.
 */
public class XPathCache {
    private static final int MAX_SIZE = 256;

    private static Map paths = new HashMap();

    public static synchronized ParsedPath get(String expression) throws ExSyntaxError {
        ParsedPath path = (ParsedPath) paths.get(expression);
        if (path == null) {
            path = XPathCompiler.compile(expression);
            if (paths.size() >= MAX_SIZE) {
                paths.clear();
            }
            paths.put(expression, path);
        }
        return path;
    }
}
