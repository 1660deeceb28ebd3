/* Stand-in for the PBX host: reads and saves the function keys of accounts. */
package de.starface.core.component.functionkey;

import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.util.ArrayList;
import java.util.List;

import standin.Pbx;
import standin.UserRecord;

public class FunctionKeyManager {

	public List<FunctionKeyBeanHb> getKeysByAccountId(int accountId) {
		List<FunctionKeyBeanHb> keys = new ArrayList<FunctionKeyBeanHb>();
		UserRecord user = Pbx.db.user(accountId);
		if (user != null) {
			for (FunctionKeyBeanHb key : user.functionKeys) {
				keys.add(Pbx.copy(key));
			}
		}
		return keys;
	}

	/** Removes the old keys and stores the new ones; a new key without an id gets one. */
	public synchronized void saveKeys(List<FunctionKeyBeanHb> oldKeys, List<FunctionKeyBeanHb> newKeys) {
		for (FunctionKeyBeanHb key : oldKeys) {
			remove(key);
		}
		for (FunctionKeyBeanHb key : newKeys) {
			if (key.getId() == 0) {
				key.setId(Pbx.db.newId());
			}
			remove(key);
			Pbx.db.user(key.getAccountId()).functionKeys.add(Pbx.copy(key));
		}
	}

	private static void remove(FunctionKeyBeanHb key) {
		for (UserRecord user : Pbx.db.users) {
			user.functionKeys.removeIf(k -> k.getId() == key.getId());
		}
	}
}
