/* Stand-in for the PBX host: the scopes that keep runtime variables. */
package de.vertico.starface.module.core.runtime;

public enum VariableScope {
	Module
}
