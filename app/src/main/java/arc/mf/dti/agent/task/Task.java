/*
 * ExAborted extends Throwable directly, so catch (Exception) blocks do not catch it.
 */
package arc.mf.dti.agent.task;

public abstract class Task {

    public static class ExAborted extends Throwable {

    }
}
