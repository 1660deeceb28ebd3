/* Stand-in for the PBX host: what a running function sees of the PBX. */
package de.vertico.starface.module.core.runtime;

import de.starface.core.component.StarfaceComponentProvider;

import java.util.Map;

import org.apache.commons.logging.Log;

public interface IRuntimeEnvironment {
	Log getLog();

	StarfaceComponentProvider provider();

	InvocationInfo getInvocationInfo();

	Map<Object, Object> getScope(VariableScope scope);
}
