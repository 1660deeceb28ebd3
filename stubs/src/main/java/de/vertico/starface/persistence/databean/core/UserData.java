/* Stand-in for the PBX host: the data of a user account and its person. */
package de.vertico.starface.persistence.databean.core;

public class UserData {

	private int accountId;
	private int personId;
	private String firstName;
	private String familyName;
	private String email;
	private String loginNumber;
	private String password;
	private String language;
	private String faxHeader;
	private String faxCallerId;
	private Boolean faxcoverpage;
	private Boolean emailfaxjournal;
	private boolean missedCallReport;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLoginNumber() {
		return loginNumber;
	}

	public void setLoginNumber(String loginNumber) {
		this.loginNumber = loginNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getFaxHeader() {
		return faxHeader;
	}

	public void setFaxHeader(String faxHeader) {
		this.faxHeader = faxHeader;
	}

	public String getFaxCallerId() {
		return faxCallerId;
	}

	public void setFaxCallerId(String faxCallerId) {
		this.faxCallerId = faxCallerId;
	}

	public Boolean getFaxcoverpage() {
		return faxcoverpage;
	}

	public void setFaxcoverpage(Boolean faxcoverpage) {
		this.faxcoverpage = faxcoverpage;
	}

	public Boolean getEmailfaxjournal() {
		return emailfaxjournal;
	}

	public void setEmailfaxjournal(Boolean emailfaxjournal) {
		this.emailfaxjournal = emailfaxjournal;
	}

	public boolean getMissedCallReport() {
		return missedCallReport;
	}

	public void setMissedCallReport(boolean missedCallReport) {
		this.missedCallReport = missedCallReport;
	}
}
