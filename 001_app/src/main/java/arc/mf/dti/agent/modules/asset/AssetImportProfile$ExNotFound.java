package arc.mf.dti.agent.modules.asset;

import arc.exception.NotFoundException;

public class AssetImportProfile$ExNotFound extends NotFoundException {

	public AssetImportProfile$ExNotFound(String name) {
		super("The profile " + name + " does not exist");
	}

}
