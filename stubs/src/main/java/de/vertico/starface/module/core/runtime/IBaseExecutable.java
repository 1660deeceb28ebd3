/* Stand-in for the PBX host: a function the runtime executes. */
package de.vertico.starface.module.core.runtime;

public interface IBaseExecutable {
	void execute(IRuntimeEnvironment context) throws Exception;
}
