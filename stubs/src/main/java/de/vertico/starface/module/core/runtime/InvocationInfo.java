/* Stand-in for the PBX host: the module and instance a function runs for. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;

public class InvocationInfo {

	private final ModuleInstance moduleInstance;
	private final Module module = new Module();

	public InvocationInfo(ModuleInstance moduleInstance) {
		this.moduleInstance = moduleInstance;
	}

	public ModuleInstance getModuleInstance() {
		return moduleInstance;
	}

	public Module getModule() {
		return module;
	}
}
