/* Stand-in for the PBX host: checks directory settings and credentials before they are used. */
package de.starface.core.component.activedirectory.config;

import de.starface.core.component.activedirectory.exception.ADInvalidConfigurationException;
import de.starface.core.component.activedirectory.exception.ADInvalidCredentialsException;

public class ADValidator {

	public static void tryValidate(ADConfig config) throws ADInvalidConfigurationException {
		if (isEmpty(config.getPrimaryServer()) || isEmpty(config.getBaseDn())) {
			throw new ADInvalidConfigurationException();
		}
	}

	public static void tryValidate(ADUser user, String domain) throws ADInvalidCredentialsException {
		if (isEmpty(user.getUsername()) || isEmpty(user.getPassword())) {
			throw new ADInvalidCredentialsException();
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
