package app.client;

public class ThreadInfo {
    /**
     * A null thread gives fixed text instead of throwing. Otherwise the text shows id, name,
     * priority and group.
     */
    public static String describe(Thread thread) {
        if(thread==null)
            return "Unknwon - thread (null thread supplied)";
        else
            return ("Thread[id="+thread.getId() + ", name=\"" + thread.getName() + "\", priority=" + thread.getPriority() + ", group=\"" + thread.getThreadGroup().getName() + "\"]");
    }
}
