/* Stand-in for the PBX host: a function of the module, that is, its implementing class. */
package de.vertico.starface.module.core.model;

public class Function {

	private final Class<?> implementation;

	public Function(Class<?> implementation) {
		this.implementation = implementation;
	}

	public Class<?> getImplementation() {
		return implementation;
	}

	@Override
	public String toString() {
		return implementation.getSimpleName();
	}
}
