/* Stand-in for the PBX host: reads and saves accounts, persons, their data and permissions. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.connector.CATConnectorPGSQL.DataDefault;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.vertico.starface.persistence.databean.core.Account;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;
import de.vertico.starface.persistence.databean.core.Person;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.vertico.starface.persistence.databean.core.UserData;

import java.util.ArrayList;
import java.util.List;

import standin.GroupRecord;
import standin.Pbx;
import standin.UserRecord;

public class PersonAndAccountHandler {

	public enum AccountType {
		PERSON, GROUP
	}

	/** The person id of the account, or -1 when there is no such account. */
	public int getPersonidForAccountid(int accountId) {
		UserRecord user = Pbx.db.user(accountId);
		return user == null ? -1 : user.getPersonId();
	}

	public int getPersonidForAccountid(int accountId, Object connection) {
		return getPersonidForAccountid(accountId);
	}

	public UserData getUserDataByPersonId(int personId) {
		return Pbx.copy(Pbx.db.userByPerson(personId), UserData.class);
	}

	public void saveUserData(UserData userData, boolean notify) {
		Pbx.update(Pbx.db.userByPerson(userData.getPersonId()), userData);
	}

	public ExtendedUserData getExtendedUserDataById(int accountId) {
		ExtendedUserData eud = Pbx.copy(Pbx.db.user(accountId), ExtendedUserData.class);
		if (eud != null) {
			eud.setIntPhoneNumber(Pbx.copy(Pbx.db.primaryOf(accountId, TelephoneNumberType.INTERNAL), PhoneNumberBeanLite.class));
			eud.setExtPhoneNumber(Pbx.copy(Pbx.db.primaryOf(accountId, TelephoneNumberType.EXTERNAL), PhoneNumberBeanLite.class));
		}
		return eud;
	}

	public boolean canAddNewAccount() {
		return true;
	}

	/** Saves the user's data; a user without an account id becomes a new account with a new person. */
	public void saveExtendedUserData(ExtendedUserData eud) {
		UserRecord user = Pbx.db.user(eud.getAccountId());
		if (user == null) {
			eud.setAccountId(Pbx.db.newId());
			eud.setPersonId(Pbx.db.newId());
			user = new UserRecord();
			Pbx.db.users.add(user);
		}
		Pbx.update(user, eud);
	}

	public Person getPersonByAccountid(int accountId) {
		UserRecord u = Pbx.db.user(accountId);
		return u == null ? null : new Person(u.getPersonId(), u.getAccountId(), u.getFirstName(), u.getFamilyName(), u.getEmail());
	}

	public List<Account> getLocalAccounts(AccountType type) {
		List<Account> accounts = new ArrayList<Account>();
		if (type == AccountType.PERSON) {
			for (UserRecord user : Pbx.db.users) {
				accounts.add(new Account(user.getAccountId()));
			}
		} else {
			for (GroupRecord group : Pbx.db.groups) {
				accounts.add(new Account(group.getId()));
			}
		}
		return accounts;
	}

	public List<Integer> getLocalAccountsForEMail(String email) {
		List<Integer> accounts = new ArrayList<Integer>();
		for (UserRecord user : Pbx.db.users) {
			if (email != null && email.equalsIgnoreCase(user.getEmail())) {
				accounts.add(user.getAccountId());
			}
		}
		return accounts;
	}

	public boolean checkPermission(int accountId, Permission permission) {
		UserRecord user = Pbx.db.user(accountId);
		return user != null && user.permissions.contains(permission);
	}

	public boolean hasAdminPermission(int accountId) {
		return checkPermission(accountId, Permission.ADMINISTRATION);
	}

	public void savePermission(int accountId, Permission permission, boolean granted) {
		UserRecord user = Pbx.db.user(accountId);
		if (granted) {
			user.permissions.add(permission);
		} else {
			user.permissions.remove(permission);
		}
	}

	public String getPersonData(int personId, DataDefault key, int index) {
		UserRecord user = Pbx.db.userByPerson(personId);
		return user == null ? null : user.personData.get(key.name());
	}

	public void savePersonData(int personId, String value, DataDefault key, int index, boolean notify, int accountId) {
		Pbx.db.userByPerson(personId).personData.put(key.name(), value);
	}

	public boolean getDNDStateForAccountId(int accountId) {
		return Pbx.db.user(accountId).dnd;
	}

	public void setDNDStateForAccountId(int accountId, boolean dnd) {
		Pbx.db.user(accountId).dnd = dnd;
	}

	public List<String> getAllSamAccountNames() {
		List<String> names = new ArrayList<String>();
		for (UserRecord user : Pbx.db.users) {
			if (user.samAccountName != null) {
				names.add(user.samAccountName);
			}
		}
		return names;
	}

	/** The account linked to the name, or 0 when none is. */
	public int getAccountIdForSamAccountName(String samAccountName) {
		for (UserRecord user : Pbx.db.users) {
			if (samAccountName != null && samAccountName.equals(user.samAccountName)) {
				return user.getAccountId();
			}
		}
		return 0;
	}

	public String getSamAccountNameForAccountId(int accountId) {
		UserRecord user = Pbx.db.user(accountId);
		return user == null ? null : user.samAccountName;
	}

	public String getSamAccountNameForAccountIdCached(int accountId) {
		return getSamAccountNameForAccountId(accountId);
	}

	public void saveSamAccountNameForAccountId(int accountId, String samAccountName) {
		Pbx.db.user(accountId).samAccountName = samAccountName;
	}

	/** The lowest login number of at least minLength digits that no account uses. */
	public String getNextLogin(int minLength, int maxLength) {
		List<String> used = new ArrayList<String>();
		for (UserRecord user : Pbx.db.users) {
			used.add(user.getLoginNumber());
		}
		for (GroupRecord group : Pbx.db.groups) {
			used.add(group.loginNumber);
		}
		for (int n = 1;; n++) {
			String login = String.format("%0" + minLength + "d", n);
			if (login.length() > maxLength) {
				throw new IllegalStateException("No free login number");
			}
			if (!used.contains(login)) {
				return login;
			}
		}
	}
}
