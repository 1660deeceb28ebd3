/* Stand-in for the PBX host: a phone number. Beans compare by id. */
package de.vertico.starface.persistence.databean.core;

import de.vertico.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;

public class PhoneNumberBeanLite {

	private int id;
	private String phoneNumber;
	private TelephoneNumberType type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public TelephoneNumberType getType() {
		return type;
	}

	public void setType(TelephoneNumberType type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PhoneNumberBeanLite && ((PhoneNumberBeanLite) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return phoneNumber;
	}
}
