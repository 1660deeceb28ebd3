/* Stand-in for the PBX host: a phone number with the call handling service it rings. */
package de.vertico.starface.persistence.databean.core;

import de.vertico.starface.beans.CallHandlingServiceBean;

public class PhoneNumberBean extends PhoneNumberBeanLite {

	private CallHandlingServiceBean stdRule;
	private boolean active;

	public CallHandlingServiceBean getStdRule() {
		return stdRule;
	}

	public void setStdRule(CallHandlingServiceBean stdRule) {
		this.stdRule = stdRule;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
