/*
 * Keeps a stack of CallFrame entries and prints it newest first, marking each older frame as the
 * caller of the one above it.
 */
package app.client;

import java.util.Stack;

public class CallTrace {
    private Stack frames = new Stack();

    /**
     * Copies under this object's lock, so appendTo walks a private copy rather than the live
     * stack.
     */
    public synchronized Stack snapshot() {
        Stack clone = new Stack();
        clone.addAll(frames);
        return clone;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        appendTo(sb);
        return sb.toString();
    }

    public void appendTo(StringBuffer sb) {
        Stack stack = snapshot();
        CallFrame frame;
        boolean first = true;
        // The top of the stack is the newest call: with A pushed and then B, the output is B, then
        // a line "called by: A".
        for (int i=stack.size()-1; i>=0; i--) {
            frame = (CallFrame)stack.get(i);
            if (first) {
                sb.append("            ");
                first = false;
            } else {
                sb.append("\n  called by: ");
            }
            sb.append(frame.toString());
        }
    }
}
