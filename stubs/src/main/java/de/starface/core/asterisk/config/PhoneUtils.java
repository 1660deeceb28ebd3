/* Stand-in for the PBX host: provisions phones. */
package de.starface.core.asterisk.config;

import de.starface.core.component.functionkey.FunctionKeyManager;
import de.starface.core.component.StarfaceComponentProvider;

import standin.Pbx;

public class PhoneUtils {

	/** Puts the account's function keys onto the phone. */
	public void copyFunctionKeysToPhone(int accountId, String phoneId) {
		Pbx.db.user(accountId).phones.put(phoneId,
				StarfaceComponentProvider.getInstance().fetch(FunctionKeyManager.class).getKeysByAccountId(accountId));
	}
}
