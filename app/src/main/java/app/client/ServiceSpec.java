/*
 * Holds a service's name, description and list of entries, exposed only through getters.
 */
package app.client;

import java.util.List;

public class ServiceSpec {

	private String name;
	private String description;
	private List entries;

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Treats a null list and an empty list alike as having no entries.
	 */
	public boolean hasEntries() {
		if (this.entries != null && this.entries.isEmpty() == false) {
			return true;
		}
		return false;
	}

	public List getEntries() {
		return this.entries;
	}
}
