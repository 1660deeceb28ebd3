/* Stand-in for the PBX host: the environment of one run, with the inputs it was started with and the outputs read back. */
package de.vertico.starface.module.core.runtime;

import de.starface.core.component.StarfaceComponentProvider;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class RuntimeEnvironmentImpl implements IAGIRuntimeEnvironment {

	private final Log log;
	private final InvocationInfo invocationInfo;
	private final Map<String, String> inputs;
	private final Map<String, Object> outputs = new LinkedHashMap<String, Object>();
	private final Map<VariableScope, Map<Object, Object>> scopes = new EnumMap<VariableScope, Map<Object, Object>>(VariableScope.class);

	public RuntimeEnvironmentImpl(Log log, InvocationInfo invocationInfo, Map<String, String> inputs) {
		this.log = log;
		this.invocationInfo = invocationInfo;
		this.inputs = inputs;
	}

	public Log getLog() {
		return log;
	}

	public StarfaceComponentProvider provider() {
		return StarfaceComponentProvider.getInstance();
	}

	public InvocationInfo getInvocationInfo() {
		return invocationInfo;
	}

	public synchronized Map<Object, Object> getScope(VariableScope scope) {
		return scopes.computeIfAbsent(scope, s -> new HashMap<Object, Object>());
	}

	public Map<String, String> getInputs() {
		return inputs;
	}

	public Map<String, Object> getOutputs() {
		return outputs;
	}
}
