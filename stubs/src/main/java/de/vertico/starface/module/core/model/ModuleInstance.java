/* Stand-in for the PBX host: a configured instance of the module. */
package de.vertico.starface.module.core.model;

public class ModuleInstance {

	private String name;
	private boolean disabled;

	public String getName() {
		return name;
	}

	public boolean getDisabled() {
		return disabled;
	}
}
