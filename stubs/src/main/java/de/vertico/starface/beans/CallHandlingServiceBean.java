/* Stand-in for the PBX host: the call handling service a phone number rings. */
package de.vertico.starface.beans;

public class CallHandlingServiceBean {

	private String label;
	private int serviceId;
	private String serviceName;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
