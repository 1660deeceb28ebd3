/* Stand-in for the PBX host: the settings of the directory connection. */
package de.starface.core.component.activedirectory.config;

import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SingleServerSet;

import java.util.ArrayList;
import java.util.List;

public class ADConfig {

	private String domain;
	private String primaryServer;
	private String secondaryServer;
	private int port = 389;
	private boolean useSecureConnection;
	private String baseDn;

	public String getDomain() {
		return domain;
	}

	public String getPrimaryServer() {
		return primaryServer;
	}

	public void setPrimaryServer(String primaryServer) {
		this.primaryServer = primaryServer;
	}

	public String getSecondaryServer() {
		return secondaryServer;
	}

	public void setSecondaryServer(String secondaryServer) {
		this.secondaryServer = secondaryServer;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean getUseSecureConnection() {
		return useSecureConnection;
	}

	public void setUseSecureConnection(boolean useSecureConnection) {
		this.useSecureConnection = useSecureConnection;
	}

	public String getBaseDn() {
		return baseDn;
	}

	/** The primary and, where one is set, the secondary server, in that order. */
	public ServerSet[] getServers() {
		List<ServerSet> servers = new ArrayList<ServerSet>();
		for (String server : new String[] { primaryServer, secondaryServer }) {
			if (server != null && !server.isEmpty()) {
				servers.add(new SingleServerSet(server, port));
			}
		}
		return servers.toArray(new ServerSet[0]);
	}
}
