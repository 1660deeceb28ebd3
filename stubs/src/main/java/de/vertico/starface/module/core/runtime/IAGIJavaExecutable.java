/* Stand-in for the PBX host: a function the runtime executes within a call (AGI). */
package de.vertico.starface.module.core.runtime;

public interface IAGIJavaExecutable {
	void execute(IAGIRuntimeEnvironment context) throws Exception;
}
