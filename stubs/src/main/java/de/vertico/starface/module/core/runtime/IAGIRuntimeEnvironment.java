/* Stand-in for the PBX host: the environment of a function run within a call. */
package de.vertico.starface.module.core.runtime;

public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {
}
