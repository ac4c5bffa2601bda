/*
 * Callbacks through which DTI reports agent activation or failure.
 */
package arc.mf.client.dti;

public interface DTIReadyListener {

	public void failed(String reason);
	
	public void activated();
	
	public void deactivated();
}
