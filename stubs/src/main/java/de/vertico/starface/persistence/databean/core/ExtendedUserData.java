/* Stand-in for the PBX host: the data of a user account with its primary numbers. */
package de.vertico.starface.persistence.databean.core;

public class ExtendedUserData extends UserData {

	private transient PhoneNumberBeanLite intPhoneNumber;
	private transient PhoneNumberBeanLite extPhoneNumber;

	public PhoneNumberBeanLite getIntPhoneNumber() {
		return intPhoneNumber;
	}

	public void setIntPhoneNumber(PhoneNumberBeanLite intPhoneNumber) {
		this.intPhoneNumber = intPhoneNumber;
	}

	public PhoneNumberBeanLite getExtPhoneNumber() {
		return extPhoneNumber;
	}

	public void setExtPhoneNumber(PhoneNumberBeanLite extPhoneNumber) {
		this.extPhoneNumber = extPhoneNumber;
	}
}
