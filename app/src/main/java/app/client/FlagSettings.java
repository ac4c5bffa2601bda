/*
 * Mutable holder of an enabled flag and a label, both false or null at first.
 */
package app.client;

public class FlagSettings {

	public FlagSettings() {
		super();
		enabled = false;
		label = null;
	}
	
	public boolean enabled;
	
	public String label;
	
	private static final FlagSettings instance = new FlagSettings();
}
