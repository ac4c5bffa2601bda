/*
 * Defines ExNotFound, a NotFoundException whose message names the profile, as in "The profile x
 * does not exist".
 */
package arc.mf.dti.agent.modules.asset;

import arc.exception.NotFoundException;

public class AssetImportProfile {

    public static class ExNotFound extends NotFoundException {

        public ExNotFound(String name) {
            super("The profile " + name + " does not exist");
        }

    }
}
