/* Stand-in for the PBX host: grants and withdraws permissions. */
package de.starface.bo;

import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Permission;

public class PermissionBusinessObject {

	private static PersonAndAccountHandler accounts() {
		return StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class);
	}

	public boolean hasPermission(int accountId, Permission permission) {
		return accounts().checkPermission(accountId, permission);
	}

	public void grantPermissionForAccount(int accountId, Permission permission) {
		accounts().savePermission(accountId, permission, true);
	}

	public void withdrawPermissionForAccount(int accountId, Permission permission) {
		accounts().savePermission(accountId, permission, false);
	}
}
