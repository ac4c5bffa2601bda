package arc.mf.dti.agent.modules.asset;

public class Asset$ExNoContent extends Throwable {

}
