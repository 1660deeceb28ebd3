/* Stand-in for the PBX host: an XML-RPC method registered at run time. */
package de.starface.com.rpc.server;

public class DynamicRpcMethod {

	public interface InvocationHandler {
		Object invoke(DynamicRpcMethod method, Object[] params) throws Exception;
	}

	private final String name;
	private final InvocationHandler handler;

	public DynamicRpcMethod(String name, InvocationHandler handler) {
		this.name = name;
		this.handler = handler;
	}

	public String getName() {
		return name;
	}

	/**
	 * Called by the XML-RPC server when a client calls this method.
	 */
	public Object invoke(Object[] params) throws Exception {
		return handler.invoke(this, params);
	}
}
