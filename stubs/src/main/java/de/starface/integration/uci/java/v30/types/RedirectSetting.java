/* Stand-in for the PBX host: a redirect of calls to one of an account's numbers. */
package de.starface.integration.uci.java.v30.types;

import de.starface.integration.uci.java.v30.values.RedirectSettingDestinationType;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;

public class RedirectSetting {

	private int id;
	private RedirectSettingType type;
	private String calledNumber;
	private RedirectSettingDestinationType destinationType;
	private String destination;
	private boolean enabled;
	private int timeout;

	public int getId() {
		return id;
	}

	public RedirectSettingType getType() {
		return type;
	}

	public String getCalledNumber() {
		return calledNumber;
	}

	public void setDestinationType(RedirectSettingDestinationType destinationType) {
		this.destinationType = destinationType;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
