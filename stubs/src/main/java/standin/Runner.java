/*
 * Stand-in for the PBX host: does the module runtime's part of starting a function. It loads a
 * state file into the in-memory PBX, starts the directory the state names, creates the function,
 * fills its inputs, runs it, writes the log and the outputs to stderr and the new state to stdout.
 *
 * Usage: Runner [--log=trace|debug|info|warn|error] [--call instance.method] state.json Function [name=value ...]
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;
import de.vertico.starface.module.core.runtime.InvocationInfo;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.executables.FunctionExec;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

public class Runner {

	private static final List<String> LEVELS = Arrays.asList("trace", "debug", "info", "warn", "error");

	public static void main(String[] args) throws Exception {
		SimpleLog log = new SimpleLog("module");
		log.setLevel(SimpleLog.LOG_LEVEL_INFO);
		String call = null;
		int i = 0;
		for (; args[i].startsWith("--"); i++) {
			if (args[i].startsWith("--log=")) {
				log.setLevel(SimpleLog.LOG_LEVEL_TRACE + LEVELS.indexOf(args[i].substring(6)));
			} else if (args[i].equals("--call")) {
				call = args[++i];
			}
		}
		InMemoryDirectoryServer directory = open(new File(args[i]));
		try {
			RuntimeEnvironmentImpl context = run(args[i + 1], log, Arrays.copyOfRange(args, i + 2, args.length));
			for (Map.Entry<String, Object> output : context.getOutputs().entrySet()) {
				System.err.println(output.getKey() + " = " + output.getValue());
			}
			if (call != null) {
				DynamicRpcMethod method = RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod(call);
				System.err.println(method == null ? call + " is not registered" : call + " returned " + method.invoke(new Object[0]));
			}
		} finally {
			if (directory != null) {
				directory.shutDown(true);
			}
		}
		System.out.println(Pbx.JSON.writeValueAsString(Pbx.db));
	}

	/** Loads the state file and starts the directory it names; returns that directory, or null when it names none. */
	public static InMemoryDirectoryServer open(File stateFile) throws Exception {
		Pbx.load(stateFile);
		return Pbx.db.ldif == null ? null : startDirectory(new File(stateFile.getAbsoluteFile().getParentFile(), Pbx.db.ldif));
	}

	/** Runs the function on the loaded state with the inputs given as name=value. */
	public static RuntimeEnvironmentImpl run(String function, Log log, String... inputs) throws Exception {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String input : inputs) {
			int eq = input.indexOf('=');
			values.put(input.substring(0, eq), input.substring(eq + 1));
		}
		RuntimeEnvironmentImpl context = new RuntimeEnvironmentImpl(log, new InvocationInfo(Pbx.db.moduleInstance), values);
		new FunctionExec(context.getInvocationInfo().getModule().getFunctionByName(function)).execute(context);
		return context;
	}

	/**
	 * Starts a directory on 127.0.0.1 at a free port with the entries of the LDIF file, without
	 * schema checks, and points the directory settings at it.
	 */
	public static InMemoryDirectoryServer startDirectory(File ldif) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(Pbx.db.adConfig.getBaseDn());
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldif);
		server.startListening();
		String address = InetAddress.getLoopbackAddress().getHostAddress();
		Pbx.db.adConfig.setPrimaryServer(address);
		Pbx.db.adConfig.setSecondaryServer(address);
		Pbx.db.adConfig.setPort(server.getListenPort());
		return server;
	}
}
