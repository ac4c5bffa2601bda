/*
 * Joins two strings with a single separator at the seam, and splits a path into parent and name at
 * its last or first separator.
 */
package app.client;

public class StringUtils {
    public static String join(String left, String right, String seperator) {
        // If one side is empty or null, the other is returned unchanged; otherwise exactly one
        // separator joins them, so ("a/", "/b", "/") and ("a", "b", "/") both give "a/b".
        if (right==null || right.length()==0) return left;
        else if (left==null || left.length()==0) return right;
        else {
            String result;
            if (left.endsWith(seperator)) {
                if (right.startsWith(seperator)) result = left + right.substring(seperator.length());
                else result = left + right;
            }
            else if (right.startsWith(seperator)) result = left + right;
            else result = left + seperator + right;
            return result;
        }
    }

    public static PathParts splitPath(String text, char seperator, boolean forward) {
        PathParts result = new PathParts();

        if (text==null || text.length()==0 || (text.length()==1 && text.charAt(0)==seperator)) {
            result.parent = null;
            result.name = null;
            return result;
        }

        // Backward mode also strips leading separators, so "/a/b/c" splits at its first separator
        // into parent "a" and name "b/c".
        if (!forward) {
            while (text.length()>0 && text.charAt(0)==seperator) text = text.substring(1);
        }
        while (text.length()>0 && text.charAt(text.length()-1)==seperator) text = text.substring(0, text.length()-1);

        if (text.length()==0) {
            result.parent = null;
            result.name = null;
        } else {
            // Forward mode splits at the last separator: "/a/b/" becomes "/a/b", with parent "/a"
            // and name "b"; "/a" gives a null parent and name "a".
            int index = forward ?text.lastIndexOf(seperator) :text.indexOf(seperator);
            if (index==-1) {
                result.parent = null;
                result.name = text;
            } else {
                if (index==0) result.parent = null;
                else result.parent = text.substring(0, index);
                result.name = text.substring(index+1);
            }
        }
        return result;
    }
}
