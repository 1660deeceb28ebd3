/* Stand-in for the PBX host: grants and withdraws permissions. */
package de.starface.bo;

import de.vertico.starface.persistence.databean.core.Permission;

import standin.Pbx;

public class PermissionBusinessObject {

	public boolean hasPermission(int accountId, Permission permission) {
		return Pbx.db.user(accountId).permissions.contains(permission);
	}

	public void grantPermissionForAccount(int accountId, Permission permission) {
		Pbx.db.user(accountId).permissions.add(permission);
	}

	public void withdrawPermissionForAccount(int accountId, Permission permission) {
		Pbx.db.user(accountId).permissions.remove(permission);
	}
}
