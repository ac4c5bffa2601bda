package arc.mf.dti.agent.task;

public class Task$ExAborted extends Throwable {

}
