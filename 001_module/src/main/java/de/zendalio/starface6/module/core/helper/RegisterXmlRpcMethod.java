/*
 * Publishes a module function as an XML-RPC method named after the module instance and
 * rpcMethodName, joined by a dot. Each execute call first removes any earlier registration under
 * that name. It then registers a fresh handler only while the instance is enabled, so rerunning
 * refreshes the binding and running on a disabled instance leaves the name unregistered. The inner
 * handler keeps the instance, function name and runtime context of the registering call, and runs
 * that function whenever the method is invoked.
 */
package de.zendalio.starface6.module.core.helper;

import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.executables.FunctionExec;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "Registers the given method name for XmlRpc invocation")
public class RegisterXmlRpcMethod implements IBaseExecutable {

	@InputVar(label = "rpcMethodName", description = "Rpc Method name")
	public String rpcMethodName = "";

	@InputVar(label = "moduleFunction", description = "Function to execute")
	public String moduleFunction = null;

	/**
	 * Set on each execute call and read by every handler built from this object, so all of them
	 * log through the log of the latest call.
	 */
	private Log log;

	/**
	 * Being synchronized, two calls on the same object cannot interleave their unregister and
	 * register steps.
	 */
	public synchronized void execute(IRuntimeEnvironment context) throws Exception {

		log = context.getLog();

		ModuleInstance instance = context.getInvocationInfo().getModuleInstance();

		String instanceName = instance.getName();
		// Unregistering under the same dotted name used below keeps a repeat call from leaving the
		// old handler in place; for example, instance "Main" and method "dial" give "Main.dial".
		RpcObjectRegistry.DEFAULT_REGISTRY.unregisterRpcMethod(instanceName + "." + rpcMethodName);

		if (!instance.getDisabled()) {
			RpcInvocation inv = new RpcInvocation(instance, moduleFunction, context);
			RpcObjectRegistry.DEFAULT_REGISTRY.registerRpcMethod(new DynamicRpcMethod(instanceName + "." + rpcMethodName, inv));
		}
	}

	/**
	 * Bridges an incoming XML-RPC call to the module function named when the method was
	 * registered.
	 */
	private class RpcInvocation implements DynamicRpcMethod.InvocationHandler {

		private final ModuleInstance instance;
		private final String function;
		private final IRuntimeEnvironment context;

		private RpcInvocation(ModuleInstance instance, String function, IRuntimeEnvironment context) {
			this.instance = instance;
			this.function = function;
			this.context = context;
		}

		public Object invoke(DynamicRpcMethod method, Object[] params) throws Exception {

			Map<String, Object> input = new HashMap<String, Object>();
			Map<String, Object> output = new HashMap<String, Object>();

			log.debug("Calling function: " + this.context.getInvocationInfo().getModule().getFunctionByName(this.function));

			try {
				// The function is resolved from the module of the captured context on every
				// invocation, so the name is looked up again each time the method is called.
				de.vertico.starface.module.core.model.Function f = context.getInvocationInfo().getModule().getFunctionByName(this.function);
				FunctionExec fexec = new FunctionExec(f);
				// This cast requires the captured context to be a RuntimeEnvironmentImpl. Any
				// failure, including a failed cast, is logged and rethrown to the caller.
				fexec.execute((RuntimeEnvironmentImpl) context);

			} catch (Exception e) {
				log.error(e.getMessage());
				throw e;
			}

			// The caller receives this map only when the function succeeded.
			return output;
		}
	}
}
