/* Stand-in for the PBX host: a directory user that binds, and the fields the PBX keeps of it. */
package de.starface.core.component.activedirectory.config;

import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;

public class ADUser {

	private String username;
	private String password;
	private String domain;
	private boolean authenticated;
	private String sAMAccountName;
	private String mail;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String getsAMAccountName() {
		return sAMAccountName;
	}

	public void setsAMAccountName(String sAMAccountName) {
		this.sAMAccountName = sAMAccountName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	/** The local account linked to this user's sAMAccountName, or 0. */
	public int getMatchingLocalAccountId() {
		return StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class).getAccountIdForSamAccountName(sAMAccountName);
	}
}
