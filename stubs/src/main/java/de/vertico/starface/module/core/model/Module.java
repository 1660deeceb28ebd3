/* Stand-in for the PBX host: the module whose functions an instance runs. */
package de.vertico.starface.module.core.model;

public class Module {

	private static final String[] PACKAGES = { "de.zendalio.starface6.module.core.helper", "de.zendalio.starface6.module.usertemplate" };

	/**
	 * Finds the function by its class name in the module's packages; null when there is none.
	 */
	public Function getFunctionByName(String name) {
		for (String pkg : PACKAGES) {
			try {
				return new Function(Class.forName(pkg + "." + name));
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return null;
	}
}
