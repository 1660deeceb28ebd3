/*
 * Checks that RegisterXmlRpcMethod publishes a module function as a method in the default RPC
 * registry. The method's key joins the module instance name and rpcMethodName with a dot, giving
 * Hotline.provision. Invoking it runs ProvisionFunctionKeys for account 1 and returns an empty
 * map. A rerun puts a new method object in place of the old one, and a run for a disabled instance
 * leaves no method registered.
 */
package de.zendalio.starface6.module.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;
import de.vertico.starface.module.core.model.ModuleInstance;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;

public class RegisterXmlRpcMethodTest {

	/**
	 * The inputs give the RPC method name, the module function it runs and that function's own
	 * input, userAccount=1.
	 */
	private static final String[] INPUTS = { "rpcMethodName=provision", "moduleFunction=ProvisionFunctionKeys", "userAccount=1" };

	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
	}

	@Test
	public void registeredMethodRunsTheFunctionAndReturnsAMap() throws Exception {
		Runner.run("RegisterXmlRpcMethod", new SimpleLog("test"), INPUTS);

		Object result = RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod("Hotline.provision").invoke(new Object[0]);

		assertEquals(Map.of(), result);
		// Four keys on the SIP phone show that the call reached ProvisionFunctionKeys with
		// userAccount=1.
		assertEquals(4, Pbx.db.user(1).phones.get("SIP/anna-desk").size());
	}

	@Test
	public void rerunReplacesTheMethodAndADisabledInstanceEndsWithNone() throws Exception {
		Runner.run("RegisterXmlRpcMethod", new SimpleLog("test"), INPUTS);
		DynamicRpcMethod first = RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod("Hotline.provision");
		Runner.run("RegisterXmlRpcMethod", new SimpleLog("test"), INPUTS);
		assertNotSame(first, RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod("Hotline.provision"));

		// The instance keeps its name but is now disabled, so this run must remove the
		// registration the earlier runs left in place.
		Pbx.db.moduleInstance = Pbx.JSON.readValue("{\"name\":\"Hotline\",\"disabled\":true}", ModuleInstance.class);
		Runner.run("RegisterXmlRpcMethod", new SimpleLog("test"), INPUTS);
		assertNull(RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod("Hotline.provision"));
	}
}
