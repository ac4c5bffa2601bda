/*
 * Holds a labelled call frame (label, target object, start time in milliseconds) and renders it as
 * one age-prefixed line for call traces.
 */
package app.client;

import java.text.NumberFormat;

public class CallFrame {
    private String label;
    private Object target;
    private long startTime;

    public String getLabel() {
        return label;
    }

    public Object getTarget() {
        return target;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return formatAge(System.currentTimeMillis());
    }

    public String formatAge(long now) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(3);
        // Milliseconds become seconds: start 1000 and now 3500 give 2.5, printed as "2.5 sec(s)
        // ago: label: target" in the default locale's number format.
        double age = ((double)(now-getStartTime()))/1000;
        return nf.format(age) + " sec(s) ago: " + getLabel() + ": " + getTarget();
    }
}
