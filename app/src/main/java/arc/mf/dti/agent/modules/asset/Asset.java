/*
 * Holds only ExNoContent, a checked throwable with no message of its own.
 */
package arc.mf.dti.agent.modules.asset;

public class Asset {

    public static class ExNoContent extends Throwable {

    }
}
