package arc.mf.dti.agent.task;

public abstract class Task {

}
