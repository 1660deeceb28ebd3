/* Stand-in for the PBX host: the person behind a user account. */
package de.vertico.starface.persistence.databean.core;

public class Person {

	private final int id;
	private final int accountid;
	private final String firstname;
	private final String familyname;
	private final String email;

	public Person(int id, int accountid, String firstname, String familyname, String email) {
		this.id = id;
		this.accountid = accountid;
		this.firstname = firstname;
		this.familyname = familyname;
		this.email = email;
	}

	public int getId() {
		return id;
	}

	public int getAccountid() {
		return accountid;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getFamilyname() {
		return familyname;
	}

	public String getEmailFromPersonData() {
		return email;
	}
}
