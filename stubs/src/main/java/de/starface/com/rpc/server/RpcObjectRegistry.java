/* Stand-in for the PBX host: the methods the PBX's XML-RPC server offers. */
package de.starface.com.rpc.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RpcObjectRegistry {

	public static final RpcObjectRegistry DEFAULT_REGISTRY = new RpcObjectRegistry();

	private final Map<String, DynamicRpcMethod> methods = new ConcurrentHashMap<String, DynamicRpcMethod>();

	public void registerRpcMethod(DynamicRpcMethod method) {
		methods.put(method.getName(), method);
	}

	public void unregisterRpcMethod(String name) {
		methods.remove(name);
	}

	public DynamicRpcMethod getRpcMethod(String name) {
		return methods.get(name);
	}
}
