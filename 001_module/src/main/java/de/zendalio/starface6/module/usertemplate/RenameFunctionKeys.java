/*
 * Renames the function keys of one user account by pattern and saves only the keys it renamed.
 * After checking that the account id is positive and resolves to user data, it walks the account's
 * keys. It skips system keys and keys beyond the last position index, and applies the matcher in
 * one of two modes chosen by its form. The collected keys are written back in one saveKeys call,
 * which is skipped when none were collected.
 */
package de.zendalio.starface6.module.usertemplate;

import de.starface.core.component.functionkey.FunctionKeyManager;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.UserData;
import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "Changes the name of function keys of the target user")
public class RenameFunctionKeys implements IBaseExecutable {

	/**
	 * A value wrapped in slashes selects whole-name regex mode, any other non-empty value is
	 * applied as a regex within the name, and an empty value renames nothing.
	 */
	@InputVar(type = VariableType.STRING, label = "Matcher")
	public String keyNameRegExp = "";

	@InputVar(type = VariableType.STRING, label = "Replacer")
	public String keyNameReplace = "";

	@InputVar(label = "Target User", description = "The STARFACE target user", type = VariableType.STARFACE_USER)
	public int targetUserAccountId;

	/**
	 * Keys at positions above this are never renamed.
	 */
	private final static int MAX_FKEY_INDEX = 9998;

	public void execute(IRuntimeEnvironment context) throws Exception {
		Log log = context.getLog();
		// Zero or a negative id ends the run before any lookup.
		if (targetUserAccountId <= 0) {
			log.info("No target user given");
			return;
		}
		PersonAndAccountHandler paaHandler = context.provider().fetch(PersonAndAccountHandler.class);
		UserData targetUserData = paaHandler.getUserDataByPersonId(paaHandler.getPersonidForAccountid(targetUserAccountId,
				null));
		if (targetUserData == null) {
			log.error("Target user data could not be resolved!");
			return;
		}
		log.debug("Renaming function keys for target user " + targetUserAccountId);
		FunctionKeyManager fkm = context.provider().fetch(FunctionKeyManager.class);
		List<FunctionKeyBeanHb> targetUserExistingKeys = fkm.getKeysByAccountId(targetUserAccountId);
		LinkedList<FunctionKeyBeanHb> targetUpdatedKeysTable = new LinkedList<FunctionKeyBeanHb>();
		for (FunctionKeyBeanHb fkey : targetUserExistingKeys) {
			// Only keys whose system flag is not 1 and whose position is at most 9998 are
			// candidates.
			if (fkey.getSystemKey() != 1 && fkey.getPosition() <= MAX_FKEY_INDEX) {
				// a non-system key
				String currentFunctionKeyName = fkey.getName();
				// Regex mode needs at least one character between the slashes; "//" has length 2
				// and falls to the other branch.
				if (keyNameRegExp.length() > 2 && keyNameRegExp.startsWith("/") && keyNameRegExp.endsWith("/")) {
					// work with regexp
					String regexpSource = keyNameRegExp.substring(1, keyNameRegExp.length() - 1);
					// An invalid pattern throws here and leaves execute before saveKeys, so no key
					// is saved; the same holds for replaceAll in the other branch.
					Pattern pattern = Pattern.compile(regexpSource);
					Matcher matcher = pattern.matcher(currentFunctionKeyName);
					// matches() requires the whole name to fit: with "/Key(\d+)/" and replacer
					// "F$1", the name "Key12" becomes "F12", while "MyKey12" stays out of the
					// update list.
					if (matcher.matches()) {
						String newName = matcher.replaceAll(keyNameReplace);
						log.debug("Changing function key name '" + currentFunctionKeyName + "' of user " + targetUserAccountId
								+ " to '" + newName + ". RegExp Mode:[" + keyNameRegExp + "]=>[" + keyNameReplace + "]");
						fkey.setName(newName);
						targetUpdatedKeysTable.add(fkey);
					}
				} else {
					// Here every occurrence within the name is replaced: "Key" with "F" turns
					// "MyKey12" into "MyF12". A key is listed even when nothing matched and its
					// name is unchanged.
					if (keyNameRegExp.length() > 0) {
						String newName = currentFunctionKeyName.replaceAll(keyNameRegExp, keyNameReplace);
						log.debug("Changing function key name '" + currentFunctionKeyName + "' of user " + targetUserAccountId
								+ " to '" + newName + ". Simple Mode:[" + keyNameRegExp + "]=>[" + keyNameReplace + "]");
						fkey.setName(newName);
						targetUpdatedKeysTable.add(fkey);
					}
				}
			} else {
				log.debug("Ignoring function key at position " + fkey.getPosition() + " because it is a system key.");
			}
		}
		if (targetUpdatedKeysTable.size() > 0) {
			// The renamed keys go in the second argument, with an empty list as the first.
			fkm.saveKeys(Collections.<FunctionKeyBeanHb>emptyList(), targetUpdatedKeysTable);
		}
	}
}
