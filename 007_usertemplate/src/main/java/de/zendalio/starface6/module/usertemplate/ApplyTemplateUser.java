/*
 * Copies chosen settings from a template user account onto a target account, then can set the
 * target's displayed caller id and password, and finally saves the target's user data. execute
 * resolves both accounts to UserData through PersonAndAccountHandler. The boolean inputs decide
 * which settings are copied. Some settings are written into the target UserData bean and only
 * stored by the final saveUserData call. Permissions, call waiting, do-not-disturb and function
 * keys are written through handler calls as execute reaches them. isWithinRanges limits the
 * function key merge to the key numbers given in functionKeyRanges.
 */
package de.zendalio.starface6.module.usertemplate;

import de.starface.core.component.functionkey.FunctionKeyManager;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.FastAgiHandler;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.ExternalPhoneNumber;
import de.vertico.starface.persistence.databean.core.Permission;
import de.vertico.starface.persistence.databean.core.UserData;
import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.logging.Log;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "Applies a template user's configuration to another user")
public class ApplyTemplateUser implements IBaseExecutable {

	/**
	 * A value of 0 or below, or an account whose user data cannot be resolved, skips every copy
	 * step; caller id, password and the final save still run for the target.
	 */
	@InputVar(label = "Template User", description = "The STARFACE user to serve as template", type = VariableType.STARFACE_USER)
	public int templateUserAccountId;

	/**
	 * Must be positive and differ from the template account, otherwise execute only logs and
	 * returns without changing anything.
	 */
	@InputVar(label = "Target User", description = "The STARFACE user to which the template user's settings are applied", type = VariableType.STARFACE_USER)
	public int targetUserAccountId;

	@InputVar(type = VariableType.BOOLEAN, label = "Benachrichtigung bei verpassten Anrufen")
	public boolean missedCallReport = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Absender-Name (Fax)")
	public boolean faxSenderName = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Absender-Nummer (Fax)")
	public boolean faxSenderNumber = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Sendebericht (Fax)")
	public boolean faxCoverPage = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Sendebestätigung per Email (Fax)")
	public boolean faxProtocolAsMail = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Sprache")
	public boolean language = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Anklopfen")
	public boolean cwi = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Ruhe")
	public boolean dnd = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Funktionstasten")
	public boolean functionKeys = true;
	/**
	 * Comma-separated 1-based key numbers or from-to spans, where "max" stands for
	 * Integer.MAX_VALUE, e.g. "1-12,20-max". Spaces are not trimmed, so "1, 3" fails to parse. The
	 * empty default also fails, and any parse failure means all keys.
	 */
	@InputVar(type = VariableType.STRING, label = "Funktionstastenbereiche")
	public String functionKeyRanges = "";
	@InputVar(type = VariableType.BOOLEAN, label = "Rechte")
	public boolean permissions = true;
	/**
	 * Applied after the copy steps, so it also runs when the template could not be resolved.
	 */
	@InputVar(type = VariableType.BOOLEAN, label = "Angezeigte Rufnummer setzen")
	public boolean setCallerId = true;
	/**
	 * Only the four literal strings compared near the end of execute change the password; the
	 * default or any other text leaves it unchanged.
	 */
	@InputVar(type = VariableType.STRING, label = "Kennwort")
	public String password = "nicht ändern";
	@InputVar(type = VariableType.BOOLEAN, label = "Umleitungsziel extern setzen")
	public boolean setExternalForwarding = false;
	@InputVar(type = VariableType.STRING, label = "Externes Umleitungsziel")
	public String externalForwDestination = "";
	@InputVar(type = VariableType.BOOLEAN, label = "Umleitungsziel intern setzen")
	public boolean setInternalForwarding = false;
	@InputVar(type = VariableType.STRING, label = "Internes Umleitungsziel")
	public String internalForwDestination = "";
	@InputVar(label = "Zeitüberschreitung", type = VariableType.NUMBER)
	public int forwardTimeout;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		Log log = context.getLog();

		if (this.targetUserAccountId <= 0) {
			log.info("No target user given");
			return;
		}
		// Rejected before any handler lookup, so a same-account run writes nothing.
		if (this.templateUserAccountId == this.targetUserAccountId) {
			log.info("Template user equals target user. I'm not doing that :p");
			return;
		}

		log.info("Template user: " + this.templateUserAccountId);
		log.info("Target user:" + this.targetUserAccountId);

		PersonAndAccountHandler paaHandler = context.provider().fetch(PersonAndAccountHandler.class);

		// The template lookup is not checked here; a missing template only skips the copy branch
		// below, unlike a missing target.
		UserData templateUserData = paaHandler
				.getUserDataByPersonId(paaHandler.getPersonidForAccountid(this.templateUserAccountId));

		UserData targetUserData = paaHandler
				.getUserDataByPersonId(paaHandler.getPersonidForAccountid(this.targetUserAccountId));

		// Returning here also skips caller id, password and saveUserData, so nothing at all is
		// written for the target.
		if (targetUserData == null) {
			log.error("Target user data could not be resolved!");
			return;
		} else {

			if ((this.templateUserAccountId <= 0) || (templateUserData == null)) {
				log.info("No template user given or unresolvable. Template user account id: " + this.templateUserAccountId
						+ ", Target user account id: " + this.targetUserAccountId);
			} else {
				// These setters only change the in-memory target bean; they reach storage through
				// saveUserData at the end of execute.
				if (this.missedCallReport) {
					boolean reportMissedCalls = templateUserData.getMissedCallReport();
					targetUserData.setMissedCallReport(reportMissedCalls);
					log.trace("Setting missed call report for account " + this.targetUserAccountId + ": " + reportMissedCalls);
				}

				if (this.faxSenderName) {
					String faxHeader = templateUserData.getFaxHeader();
					targetUserData.setFaxHeader(faxHeader);
					log.trace("Setting fax sender name for account " + this.targetUserAccountId + ": " + faxHeader);
				}

				if (this.faxSenderNumber) {
					String faxNr = templateUserData.getFaxCallerId();
					targetUserData.setFaxCallerId(faxNr);
					log.trace("Setting fax caller id for account " + this.targetUserAccountId + ": " + faxNr);
				}

				if (this.faxCoverPage) {
					Boolean fcp = templateUserData.getFaxcoverpage();
					targetUserData.setFaxcoverpage(fcp);
					log.trace("Setting fax cover page for account " + this.targetUserAccountId + ": " + fcp);
				}

				if (this.faxProtocolAsMail) {
					Boolean fpm = templateUserData.getEmailfaxjournal();
					targetUserData.setEmailfaxjournal(fpm);
					log.trace("Setting fax protocol as mail for account " + this.targetUserAccountId + ": " + fpm);
				}

				if (this.language) {
					String lang = templateUserData.getLanguage();
					targetUserData.setLanguage(lang);
					log.trace("Setting language for account " + this.targetUserAccountId + ": " + lang);
				}

				if (this.permissions) {
					// Every extended permission is written for the target, the disabled ones
					// included, so the target mirrors the template on this set instead of only
					// gaining rights.
					for (Permission permission : Permission.getExtendedPermissions()) {
						if (paaHandler.checkPermission(this.templateUserAccountId, permission)) {
							log.trace("Enable permission " + permission + " for account " + this.targetUserAccountId);
							paaHandler.savePermission(this.targetUserAccountId, permission, true);
						} else {
							log.trace("Disable permission " + permission + " for account " + this.targetUserAccountId);
							paaHandler.savePermission(this.targetUserAccountId, permission, false);
						}
					}
				}

				if (this.cwi) {
					log.trace("Setting call waiting indication for account " + this.targetUserAccountId);
					// Reads the template's stored value at index 0; a null result leaves the
					// target's call waiting setting untouched.
					String value = paaHandler.getPersonData(
							paaHandler.getPersonidForAccountid(this.templateUserAccountId),
							CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0);

					if (value != null) {
						log.trace("  call waiting indication value: " + value);
						paaHandler.savePersonData(
								paaHandler.getPersonidForAccountid(this.targetUserAccountId), value,
								CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0, true,
								this.targetUserAccountId);
					}
				}

				if (this.dnd) {
					boolean dndStatus = paaHandler.getDNDStateForAccountId(this.templateUserAccountId);
					log.trace("Setting dnd for account " + this.targetUserAccountId + ": " + dndStatus);
					paaHandler.setDNDStateForAccountId(this.targetUserAccountId, dndStatus);
				}

				/**
				 * Parse function key ranges
				 */
				if (this.functionKeys) {

					ArrayList<Range<Integer>> rangesArray = new ArrayList<Range<Integer>>();

					try {

						// String.split drops trailing empty strings, so an input of only commas
						// yields no ranges; then no position matches and all target keys are kept.
						for (String range : this.functionKeyRanges.split(",")) {

							String[] fromTo = range.split("-");
							// "3-7" becomes the range 3..7 and a lone "5" becomes 5..5.
							// Range.between orders its bounds itself, so "7-3" means the same as
							// "3-7".
							if (fromTo.length > 1) {
								rangesArray.add(
										Range.between(
												Integer.valueOf(fromTo[0].replace("max", String.valueOf(Integer.MAX_VALUE))),
												Integer.valueOf(fromTo[1].replace("max", String.valueOf(Integer.MAX_VALUE)))
												)
										);
							} else {
								rangesArray.add(
										Range.between(
												Integer.valueOf(fromTo[0].replace("max", String.valueOf(Integer.MAX_VALUE))),
												Integer.valueOf(fromTo[0].replace("max", String.valueOf(Integer.MAX_VALUE)))
												)
										);
							}

						}

					} catch (Exception e) {
						// Any parse error, such as NumberFormatException from the empty default or
						// from "a-b", discards ranges parsed so far and falls back to
						// 1..Integer.MAX_VALUE, which covers every position.
						log.warn("Error parsing function key range: ["
								+ this.functionKeyRanges + "]. Considering all keys!");
						rangesArray.clear();
						rangesArray.add(Range.between(1, Integer.MAX_VALUE));
					}

					FunctionKeyManager fkm = context.provider().fetch(FunctionKeyManager.class);
					List<FunctionKeyBeanHb> templateUserKeys = fkm
							.getKeysByAccountId(this.templateUserAccountId);
					List<FunctionKeyBeanHb> targetUserOldKeys = fkm
							.getKeysByAccountId(this.targetUserAccountId);

					// Keys are indexed by position; if two keys share a position, the later one in
					// the list replaces the earlier in the table.
					int maxPositionOldKeys = 0;
					Hashtable<Integer, FunctionKeyBeanHb> targetUserOldKeyTable = new Hashtable<Integer, FunctionKeyBeanHb>();
					for (FunctionKeyBeanHb ok : targetUserOldKeys) {
						int pos = ok.getPosition();

						if (pos > maxPositionOldKeys) {
							maxPositionOldKeys = pos;
						}
						targetUserOldKeyTable.put(pos, ok);
					}
					// The merged table starts as a copy of the target's keys, so positions outside
					// the ranges keep the target's existing keys.
					Hashtable<Integer, FunctionKeyBeanHb> targetUserNewKeyTable = new Hashtable<Integer, FunctionKeyBeanHb>(
							targetUserOldKeyTable);

					int maxPositionTemplateKeys = 0;
					Hashtable<Integer, FunctionKeyBeanHb> templateKeyTable = new Hashtable<Integer, FunctionKeyBeanHb>();
					for (FunctionKeyBeanHb tk : templateUserKeys) {
						int pos = tk.getPosition();

						if (pos > maxPositionTemplateKeys) {
							maxPositionTemplateKeys = pos;
						}
						templateKeyTable.put(pos, tk);
					}

					int maxPosition = maxPositionOldKeys > maxPositionTemplateKeys ?
							maxPositionOldKeys : maxPositionTemplateKeys;

					// Visits positions 0 to maxPosition, the highest position either user holds.
					for (int i = 0; i <= maxPosition; i++) {

						// i is a 0-based position while the ranges use 1-based numbers (see
						// isWithinRanges); "1-3" therefore covers positions 0, 1 and 2.
						if (this.isWithinRanges(i, rangesArray)) {

							FunctionKeyBeanHb templateKey = templateKeyTable.get(i);

							// Inside the ranges the target ends up an exact copy of the template:
							// a position the template leaves empty is emptied for the target too.
							if (templateKey == null) {

								log.debug("Removing function key for account " + this.targetUserAccountId
										+ " at position " + i);
								targetUserNewKeyTable.remove(i);

							} else {
								// A fresh bean carries the template key's values but the target's
								// account id, so the template's own key objects are not handed to
								// saveKeys.
								FunctionKeyBeanHb newKey = new FunctionKeyBeanHb();
								newKey.setType(templateKey.getType());
								newKey.setAccountId(this.targetUserAccountId);
								newKey.setName(templateKey.getName());
								newKey.setPosition(templateKey.getPosition());
								newKey.setState(templateKey.getState());
								newKey.setDirty(templateKey.isDirty());
								newKey.setValid(templateKey.isValid());
								newKey.setChangedAttributes(templateKey.hasChangedAttributes());
								newKey.setTargetNumber(templateKey.getTargetNumber());
								newKey.setSystemKey(templateKey.getSystemKey());
								newKey.setSubscription(templateKey.getSubscription());
								newKey.setUserState(templateKey.getUserState());
								newKey.setTemporary(templateKey.isTemporary());
								newKey.setAttributes(templateKey.getAttributes());


								log.debug("Adding function key for account " + this.targetUserAccountId
										+ " at position " + newKey.getPosition() + ": " + newKey);
								targetUserNewKeyTable.put(i, newKey);
							}
						} else {
							log.trace("Ignoring function key at position " + i + " because it is not within the configured range.");
						}
					}

					// saveKeys gets both the target's original key list and the merged result
					// built above.
					fkm.saveKeys(
							targetUserOldKeys, //old keys
							new ArrayList<FunctionKeyBeanHb>(targetUserNewKeyTable.values())); //new keys
				}
			}
		}

		if (this.setCallerId) {
			List<ExternalPhoneNumber> numberList = context.provider()
					.fetch(CATConnectorPGSQL.class)
					.getExternalPhoneNumbersForAccountId(this.targetUserAccountId);

			if (!numberList.isEmpty()) {

				// The first entry of the returned list is taken as the number to display.
				ExternalPhoneNumber primaryExternalNumber = numberList.get(0);

				// A phone number of one character or less is skipped and the caller id stays as it
				// was.
				if (primaryExternalNumber.getPhoneNumber().length() > 1) {
					log.trace("Setting caller id for account " + this.targetUserAccountId
							+ ": " + primaryExternalNumber.getPhoneNumber());
					context.provider().fetch(CATConnectorPGSQL.class)
					.saveDisplayNumberIdForAccountId(this.targetUserAccountId, primaryExternalNumber.getId(), true);
				}
			} else {
				log.trace("No external phone number available for account "
						+ this.targetUserAccountId + ". Caller id could not be set.");
			}
		}

		// With login number "123" the password becomes "123123123123".
		if ("4 x Login-ID".equals(password)) {
			String loginId = targetUserData.getLoginNumber();
			targetUserData.setPassword(
					loginId + loginId + loginId + loginId);
			log.trace("Setting password for account " + this.targetUserAccountId + " (acc)");

		} else if ("4 x interne Rufnummer".equals(password)) {

			String primaryInternalNumber = context.provider().fetch(
					FastAgiHandler.class).getPrimaryNumber4Accountid(this.targetUserAccountId);

			// The password is only set for an internal number longer than one character, though
			// the trace below is logged either way.
			if (primaryInternalNumber.length() > 1) {
				targetUserData.setPassword(
						primaryInternalNumber + primaryInternalNumber
						+ primaryInternalNumber + primaryInternalNumber);
			}
			log.trace("Setting password for account " + this.targetUserAccountId + " (cid)");

		} else if ("Zufallskennwort".equals(password)) {

			// printable ASCII characters from a secure source
			targetUserData.setPassword(RandomStringUtils.random(10, 32, 127, false, false, null, new SecureRandom()));
			log.trace("Setting password for account " + this.targetUserAccountId + " (rnd)");

		} else if ("12345678".equals(password)) {

			// Sets the fixed value that the selector string itself names.
			targetUserData.setPassword("12345678");
			log.trace("Setting password for account " + this.targetUserAccountId + " (cnt)");

		}
		// Stores every change made to the target bean, both copied fields and password. An early
		// return above skips this call.
		paaHandler.saveUserData(targetUserData, true);
	}

	/**
	 * Position i is tested as i + 1, turning 0-based positions into 1-based key numbers. With an
	 * empty list it returns false for every position.
	 */
	private boolean isWithinRanges(int i, List<Range<Integer>> ranges) {
		for (Range<Integer> range : ranges) {
			if (range.contains(i + 1)) {
				return true;
			}
		}
		return false;
	}

}
