/*
 * Copies chosen settings from a template user's account onto a target user's account, then applies
 * password, caller ID and call-forwarding rules that need only the target. execute resolves both
 * accounts to UserData beans and edits the target bean in memory: missed-call report, fax options,
 * language and password. Those edits reach storage only through the single saveUserData call at
 * the end. Permissions, call waiting, DND, function keys, caller ID and redirects are written
 * along the way through their own handler calls. isWithinRanges decides which function-key
 * positions the key copy may touch.
 */
package de.zendalio.starface6.module.usertemplate;

import de.vertico.starface.persistence.connector.FastAgiHandler;

import de.starface.bo.RedirectBusinessObject;
import de.starface.core.component.functionkey.FunctionKeyManager;
import de.starface.integration.uci.java.v30.types.RedirectSetting;
import de.starface.integration.uci.java.v30.values.OrderDirection;
import de.starface.integration.uci.java.v30.values.RedirectSettingDestinationType;
import de.starface.integration.uci.java.v30.values.RedirectSettingProperties;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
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
	 * An id of zero or less, or one that cannot be resolved, skips every copy step. The password,
	 * caller-ID and forwarding steps still run for the target.
	 */
	@InputVar(label = "Template User", description = "The STARFACE user to serve as template", type = VariableType.STARFACE_USER)
	public int templateUserAccountId;
	@InputVar(label = "Target User", description = "The STARFACE user to which the template user's settings are applied", type = VariableType.STARFACE_USER)
	public int targetUserAccountId;
	
	/**
	 * Each boolean toggle defaults to true, so its section is copied unless switched off. All
	 * toggles except setCallerId take effect only when a template user was resolved.
	 */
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
	 * The empty default cannot be parsed as a number, so the fallback in execute considers every
	 * key position.
	 */
	@InputVar(type = VariableType.STRING, label = "Funktionstastenbereiche")
	public String functionKeyRanges = "";
	@InputVar(type = VariableType.BOOLEAN, label = "Rechte")
	public boolean permissions = true;
	@InputVar(type = VariableType.BOOLEAN, label = "Angezeigte Rufnummer setzen")
	public boolean setCallerId = true;
	/**
	 * Compared by exact string against four option values. Any other value, including this
	 * default, leaves the target's password unchanged.
	 */
	@InputVar(type = VariableType.STRING, label = "Kennwort")
	public String password = "nicht ändern";
	/**
	 * Only "Ziel setzen und aktivieren" and "Ziel setzen (ohne Aktivierung)" match a case in
	 * execute. Any other value, including this default, leaves the external redirects untouched.
	 */
	@InputVar(type = VariableType.STRING, label = "Umleitug für externe Rufnummern")
	public String setExternalForwarding = "nicht verändern";
	@InputVar(type = VariableType.STRING, label = "Externes Umleitungsziel")
	public String externalForwDestination = "";
	@InputVar(type = VariableType.STRING, label = "Umleitung für interne Rufnummern")
	public String setInternalForwarding = "nicht verändern";
	@InputVar(type = VariableType.STRING, label = "Internes Umleitungsziel")
	public String internalForwDestination = "";
	/**
	 * Written only onto TIMEOUT redirects by either forwarding switch. It defaults to 0 when not
	 * set.
	 */
	@InputVar(label = "Zeitüberschreitung", type = VariableType.NUMBER)
	public int forwardTimeout;
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		Log log = context.getLog();
		
		// Nothing has been read or written yet, so returning here leaves both accounts unchanged.
		if (targetUserAccountId <= 0) {
			log.info("No target user given");
			return;
		}
		
		// Guards against copying an account onto itself.
		if (templateUserAccountId == targetUserAccountId) {
			log.info("Template user equals target user. I'm not doing that :p");
			return;
		}
		
		log.info("Template user: " + templateUserAccountId);
		log.info("Target user:" + targetUserAccountId);
		
		// Each account id is mapped to a person id and then to its UserData bean. The setters
		// called on targetUserData below change only this bean until saveUserData runs.
		PersonAndAccountHandler paaHandler = context.provider().fetch(PersonAndAccountHandler.class);
		UserData templateUserData = paaHandler.getUserDataByPersonId(paaHandler.getPersonidForAccountid(templateUserAccountId, null));
		UserData targetUserData = paaHandler.getUserDataByPersonId(paaHandler.getPersonidForAccountid(targetUserAccountId, null));
		
		if (targetUserData == null) {
			log.error("Target user data could not be resolved!");
			return;
		}
		
		// A missing template skips only this block. Caller ID, password and forwarding below still
		// act on the target and are saved.
		if (templateUserAccountId <= 0 || templateUserData == null) {
			log.info("No template user given or unresolvable. Template user account id: " + templateUserAccountId + ", Target user account id: " + targetUserAccountId);
		} else {
			if (missedCallReport) {
				boolean reportMissedCalls = templateUserData.getMissedCallReport();
				targetUserData.setMissedCallReport(reportMissedCalls);
				log.trace("Setting missed call report for account " + targetUserAccountId + ": " + reportMissedCalls);
			}
			
			if (faxSenderName) {
				String faxHeader = templateUserData.getFaxHeader();
				targetUserData.setFaxHeader(faxHeader);
				log.trace("Setting fax sender name for account " + targetUserAccountId + ": " + faxHeader);
			}
			
			if (faxSenderNumber) {
				String faxNr = templateUserData.getFaxCallerId();
				targetUserData.setFaxCallerId(faxNr);
				log.trace("Setting fax caller id for account " + targetUserAccountId + ": " + faxNr);
			}
			
			if (faxCoverPage) {
				Boolean fcp = templateUserData.getFaxcoverpage();
				targetUserData.setFaxcoverpage(fcp);
				log.trace("Setting fax cover page for account " + targetUserAccountId + ": " + fcp);
			}
			
			if (faxProtocolAsMail) {
				Boolean fpm = templateUserData.getEmailfaxjournal();
				targetUserData.setEmailfaxjournal(fpm);
				log.trace("Setting fax protocol as mail for account " + targetUserAccountId + ": " + fpm);
			}
			
			if (language) {
				String lang = templateUserData.getLanguage();
				targetUserData.setLanguage(lang);
				log.trace("Setting language for account " + targetUserAccountId + ": " + lang);
			}
			
			// Every extended permission is written on the target, as enabled or disabled. The
			// target ends up with exactly the template's extended permissions and loses any that
			// the template lacks.
			if (permissions) {
				for (Permission permission : Permission.getExtendedPermissions()) {
					if (paaHandler.checkPermission(templateUserAccountId, permission)) {
						log.trace("Enable permission " + permission + " for account " + targetUserAccountId);
						paaHandler.savePermission(targetUserAccountId, permission, true);
					} else {
						log.trace("Disable permission " + permission + " for account " + targetUserAccountId);
						paaHandler.savePermission(targetUserAccountId, permission, false);
					}
				}
			}
			
			if (cwi) {
				log.trace("Setting call waiting indication for account " + targetUserAccountId);
				// Reads the template's call-waiting value at index 0. A null value leaves the
				// target's setting as it was instead of writing null.
				String value = paaHandler.getPersonData(paaHandler.getPersonidForAccountid(templateUserAccountId, null), CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0);
				if (value != null) {
					log.trace("  call waiting indication value: " + value);
					paaHandler.savePersonData(paaHandler.getPersonidForAccountid(targetUserAccountId, null), value, CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0, true, targetUserAccountId);
				}
			}
			
			if (dnd) {
				// DND is written directly for the account, so it does not wait for saveUserData.
				boolean dndStatus = paaHandler.getDNDStateForAccountId(templateUserAccountId);
				log.trace("Setting dnd for account " + targetUserAccountId + ": " + dndStatus);
				paaHandler.setDNDStateForAccountId(targetUserAccountId, dndStatus);
			}
			
			if (functionKeys) {
				ArrayList<Range<Integer>> rangesArray = new ArrayList<Range<Integer>>();
				
				// Ranges are given as "a-b,c,d-max"; a single number is a range of one key
				try {
					// "1-3,8,10-max" yields [1,3], [8,8] and [10,Integer.MAX_VALUE]. Range.between
					// accepts its bounds in either order, so "7-3" yields [3,7]. A lone "," splits
					// into no elements and leaves the list empty.
					String[] ranges = functionKeyRanges.split(",");
					
					for (String range : ranges) {
						String[] fromTo = range.split("-");
						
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
					// Any parse failure discards the ranges already parsed and falls back to
					// 1..MAX. Failures include the empty default, a space as in "1, 3", or a word
					// other than "max".
					log.warn("Error parsing function key range: [" + functionKeyRanges + "]. Considering all keys!");
					rangesArray.clear();
					rangesArray.add(
							Range.between(1, Integer.MAX_VALUE)
					);
				}
				
				FunctionKeyManager fkm = context.provider().fetch(FunctionKeyManager.class);
				
				List<FunctionKeyBeanHb> templateUserKeys = fkm.getKeysByAccountId(templateUserAccountId);
				List<FunctionKeyBeanHb> targetUserOldKeys = fkm.getKeysByAccountId(targetUserAccountId);
				
				int maxPositionOldKeys = 0;
				// Keyed by position, so a later key at a duplicate position replaces the earlier
				// one.
				Hashtable<Integer, FunctionKeyBeanHb> targetUserOldKeyTable = new Hashtable<Integer, FunctionKeyBeanHb>();
				for (FunctionKeyBeanHb ok : targetUserOldKeys) {
					int pos = ok.getPosition();
					if (pos > maxPositionOldKeys) {
						maxPositionOldKeys = pos;
					}
					
					targetUserOldKeyTable.put(pos, ok);
				}
				
				// The new table starts as a copy of the target's keys, so positions outside the
				// ranges keep the target's own keys.
				Hashtable<Integer, FunctionKeyBeanHb> targetUserNewKeyTable = new Hashtable<Integer, FunctionKeyBeanHb>(targetUserOldKeyTable);
				
				int maxPositionTemplateKeys = 0;
				Hashtable<Integer, FunctionKeyBeanHb> templateKeyTable = new Hashtable<Integer, FunctionKeyBeanHb>();
				for (FunctionKeyBeanHb tk : templateUserKeys) {
					int pos = tk.getPosition();
					if (pos > maxPositionTemplateKeys) {
						maxPositionTemplateKeys = pos;
					}
					
					templateKeyTable.put(pos, tk);
				}
				
				// The loop runs to the larger of both maximum positions so that positions held
				// only by the target can be removed. Negative positions are never visited.
				int maxPosition = maxPositionOldKeys > maxPositionTemplateKeys ? maxPositionOldKeys : maxPositionTemplateKeys;
				
				for (int i = 0; i <= maxPosition; i++) {
					if (!isWithinRanges(i, rangesArray)) {
						log.trace("Ignoring function key at position " + i + " because it is not within the configured range.");
						continue;
					}

					// Example with ranges "1-3": target keys at 0, 1 and 5, template keys at 0 and
					// 2. Positions 0 and 2 receive template copies and position 1 is removed.
					// Positions 3 to 5 lie outside the range, so the target's key at 5 stays.
					FunctionKeyBeanHb templateKey = templateKeyTable.get(i);

					if (templateKey == null) {
						log.debug("Removing function key for account " + targetUserAccountId +" at position " + i);
						targetUserNewKeyTable.remove(i);
						continue;
					}
					
					// A fresh bean owned by the target account. The template's key objects are
					// only read.
					FunctionKeyBeanHb newKey = new FunctionKeyBeanHb();

					newKey.setType(templateKey.getType());
					newKey.setAccountId(targetUserAccountId);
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

					log.debug("Adding function key for account " + targetUserAccountId +" at position " + newKey.getPosition() + ": " + newKey);
					targetUserNewKeyTable.put(i, newKey);
				}
				
				// Both the previous key list and the full new set are handed over, so the manager
				// receives what to replace as well as the result.
				fkm.saveKeys(targetUserOldKeys, new ArrayList<FunctionKeyBeanHb>(targetUserNewKeyTable.values()));
			}
		}
		
		if (setCallerId) {
			// Uses the target's own external numbers and ignores the template. The first number in
			// the returned list becomes the displayed caller ID.
			List<ExternalPhoneNumber> numberList = context.provider().fetch(CATConnectorPGSQL.class).getExternalPhoneNumbersForAccountId(targetUserAccountId);
			
			if (!numberList.isEmpty()) {
				ExternalPhoneNumber primaryExternalNumber = numberList.get(0);
				
				// A number of one character or less is skipped without a log entry.
				if (primaryExternalNumber.getPhoneNumber().length() > 1) {
					log.trace("Setting caller id for account " + targetUserAccountId + ": " + primaryExternalNumber.getPhoneNumber());
					context.provider().fetch(CATConnectorPGSQL.class).saveDisplayNumberIdForAccountId(targetUserAccountId, primaryExternalNumber.getId(), true);
				}
			} else {
				log.trace("No external phone number available for account " + targetUserAccountId +". Caller id could not be set.");
			}
		}
		
		// The login number is repeated four times, for example "12" becomes "12121212".
		if ("4 x Login-ID".equals(password)) {
			String loginId = targetUserData.getLoginNumber();
			targetUserData.setPassword(loginId + loginId + loginId + loginId);
			log.trace("Setting password for account " + targetUserAccountId + " (acc)");
		} else if ("4 x interne Rufnummer".equals(password)) {
			String primaryInternalNumber = context.provider().fetch(FastAgiHandler.class).getPrimaryNumber4Accountid(targetUserAccountId);
			// An internal number of one character or less leaves the password unchanged, though
			// the trace line below is still written.
			if (primaryInternalNumber.length() > 1) {
				targetUserData.setPassword(primaryInternalNumber + primaryInternalNumber + primaryInternalNumber + primaryInternalNumber);
			}
			log.trace("Setting password for account " + targetUserAccountId + " (cid)");
		} else if ("Zufallskennwort".equals(password)) {
			// Printable ASCII characters, drawn from a cryptographically strong source
			targetUserData.setPassword(RandomStringUtils.random(10, 32, 127, false, false, null, new SecureRandom()));
			log.trace("Setting password for account " + targetUserAccountId + " (rnd)");
		} else if ("12345678".equals(password)) {
			targetUserData.setPassword("12345678");
			log.trace("Setting password for account " + targetUserAccountId + " (cnt)");
		}
		
		RedirectBusinessObject rbo = context.provider().fetch(RedirectBusinessObject.class);
		// Called numbers longer than 5 digits are treated as external numbers
		switch (setExternalForwarding) {
			case "Ziel setzen und aktivieren":
			case "Ziel setzen (ohne Aktivierung)":
				// Only BUSY redirects whose called number is longer than five characters are
				// changed. Their destination type is forced to a phone number.
				List<RedirectSetting> busySettings = rbo.getRedirectSettings(targetUserAccountId, RedirectSettingType.BUSY, null, RedirectSettingProperties.destination, OrderDirection.ASCENDING);
				for (RedirectSetting rs : busySettings) {
					if (rs.getCalledNumber().length() > 5) {
						rs.setDestinationType(RedirectSettingDestinationType.PHONENUMBER);
						rs.setDestination(externalForwDestination);
						log.debug("Setting external busy forwarding destination for number " + rs.getCalledNumber() + " to " + externalForwDestination);
						// The "ohne Aktivierung" option never touches the enabled flag, so a
						// disabled redirect stays disabled and an enabled one stays enabled.
						if ("Ziel setzen und aktivieren".equals(setExternalForwarding)) {
							rs.setEnabled(true);
							log.debug("Enabling forwarding for number " + rs.getCalledNumber());
						}
						rbo.setRedirectSetting(targetUserAccountId, rs);
					}
				}
				
				// TIMEOUT redirects get the same destination rule, plus forwardTimeout as their
				// timeout.
				busySettings = rbo.getRedirectSettings(targetUserAccountId, RedirectSettingType.TIMEOUT, null, RedirectSettingProperties.destination, OrderDirection.ASCENDING);
				for (RedirectSetting rs : busySettings) {
					if (rs.getCalledNumber().length() > 5) {
						rs.setDestinationType(RedirectSettingDestinationType.PHONENUMBER);
						rs.setDestination(externalForwDestination);
						rs.setTimeout(forwardTimeout);
						log.debug("Setting external timeout (" + forwardTimeout + "s) forwarding destination for number " + rs.getCalledNumber() + " to " + externalForwDestination);
						if ("Ziel setzen und aktivieren".equals(setExternalForwarding)) {
							rs.setEnabled(true);
							log.debug("Enabling forwarding for number " + rs.getCalledNumber());
						}
						rbo.setRedirectSetting(targetUserAccountId, rs);
					}
				}
				break;
		}
		
		// The mirror of the external switch for called numbers of five characters or less. Each
		// redirect therefore falls under exactly one of the two switches.
		switch (setInternalForwarding) {
			case "Ziel setzen und aktivieren":
			case "Ziel setzen (ohne Aktivierung)":
				List<RedirectSetting> busySettings = rbo.getRedirectSettings(targetUserAccountId, RedirectSettingType.BUSY, null, RedirectSettingProperties.destination, OrderDirection.ASCENDING);
				for (RedirectSetting rs : busySettings) {
					if (rs.getCalledNumber().length() <= 5) {
						rs.setDestinationType(RedirectSettingDestinationType.PHONENUMBER);
						rs.setDestination(internalForwDestination);
						log.debug("Setting internal busy forwarding destination for number " + rs.getCalledNumber() + " to " + internalForwDestination);
						if ("Ziel setzen und aktivieren".equals(setInternalForwarding)) {
							rs.setEnabled(true);
							log.debug("Enabling forwarding for number " + rs.getCalledNumber());
						}
						rbo.setRedirectSetting(targetUserAccountId, rs);
					}
				}
				
				busySettings = rbo.getRedirectSettings(targetUserAccountId, RedirectSettingType.TIMEOUT, null, RedirectSettingProperties.destination, OrderDirection.ASCENDING);
				for (RedirectSetting rs : busySettings) {
					if (rs.getCalledNumber().length() <= 5) {
						rs.setDestinationType(RedirectSettingDestinationType.PHONENUMBER);
						rs.setDestination(internalForwDestination);
						rs.setTimeout(forwardTimeout);
						log.debug("Setting internal timeout (" + forwardTimeout + "s) forwarding destination for number " + rs.getCalledNumber() + " to " + internalForwDestination);
						if ("Ziel setzen und aktivieren".equals(setInternalForwarding)) {
							rs.setEnabled(true);
							log.debug("Enabling forwarding for number " + rs.getCalledNumber());
						}
						rbo.setRedirectSetting(targetUserAccountId, rs);
					}
				}
				break;
		}

		// Persists every change made to targetUserData. If an earlier step throws, these changes
		// are lost, while the permission, key and redirect writes already made remain.
		paaHandler.saveUserData(targetUserData, true);
	}
	
	// Key positions are zero-based, the configured ranges are one-based
	private boolean isWithinRanges(int i, List<Range<Integer>> rangesArray) {
		// With ranges [1,3], i = 2 checks key 3 and returns true, and i = 3 checks key 4 and
		// returns false. An empty list returns false for every position.
		for (Range<Integer> range : rangesArray) {
			if (range.contains(i + 1)) {
				return true;
			}
		}
		
		return false;
	}
}
