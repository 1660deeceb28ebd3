/* Stand-in for the PBX host: the permissions an account can hold. */
package de.vertico.starface.persistence.databean.core;

import java.util.Arrays;
import java.util.List;

public enum Permission {
	ADMINISTRATION, SETTINGS, FAX, CALL_RECORDING, PHONEBOOK;

	public static List<Permission> getExtendedPermissions() {
		return Arrays.asList(values());
	}
}
