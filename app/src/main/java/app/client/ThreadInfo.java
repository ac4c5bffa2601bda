package app.client;

public class ThreadInfo {
    /**
     * A null thread gives fixed text instead of throwing. Otherwise the text shows id, name,
     * priority and group (empty once the thread has ended).
     */
    public static String describe(Thread thread) {
        if(thread==null)
            return "Unknwon - thread (null thread supplied)";
        else {
            ThreadGroup group = thread.getThreadGroup();
            return ("Thread[id="+thread.getId() + ", name=\"" + thread.getName() + "\", priority=" + thread.getPriority() + ", group=\"" + (group == null ? "" : group.getName()) + "\"]");
        }
    }
}
