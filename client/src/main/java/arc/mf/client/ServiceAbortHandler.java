package arc.mf.client;

public interface ServiceAbortHandler {

    /**
     * COMPLETED means the server no longer had the task, so it had already finished.
     */
    public static enum Outcome {
        ABORTED,
        COMPLETED,
        FAILED,
        ABORT_NOT_SUPPORTED;
    }
    
    /**
     * Invokes when the result of an abort request is known
     * 
     * 
     * @param outcome outcome
     * @param error exception if outcome is failed.
     */
    public void abort(Outcome outcome, Throwable error);
}
