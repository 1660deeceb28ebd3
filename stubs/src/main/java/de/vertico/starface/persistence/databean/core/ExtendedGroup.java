/* Stand-in for the PBX host: a group with its account, login and numbers. */
package de.vertico.starface.persistence.databean.core;

public class ExtendedGroup extends Group {

	private String password;
	private String loginNumber;
	private transient PhoneNumberBeanLite intPhoneNumber;
	private transient PhoneNumberBeanLite extPhoneNumber;

	public int getAccountId() {
		return getId();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLoginNumber() {
		return loginNumber;
	}

	public void setLoginNumber(String loginNumber) {
		this.loginNumber = loginNumber;
	}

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
