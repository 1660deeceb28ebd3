/*
 * Copies selected settings from a template user to a target user, with each area switched by its
 * own boolean input. execute resolves both users' data through PersonAndAccountHandler and stops
 * when the target is missing or is the template itself. Fax, language and password changes go into
 * the target's UserData object and are persisted by the single saveUserData call at the end.
 * Permissions, call waiting, do-not-disturb and function keys are written at once through their
 * own handler calls. Caller id and password handling run even when no usable template exists.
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
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;

@Function(visibility = Visibility.Private, 
		rookieFunction=true, 
		description="Applies a template user's configuration to another user")
public class ApplyTemplateUser implements IBaseExecutable {
	
	@InputVar(label = "Template User", description = "The STARFACE user to serve as template", type = VariableType.STARFACE_USER)
	public int templateUserAccountId;

	@InputVar(label = "Target User", description = "The STARFACE user to which the template user's settings are applied", type = VariableType.STARFACE_USER)
	public int targetUserAccountId;
	
	@InputVar(type=VariableType.BOOLEAN, label="Absender-Name (Fax)")
	public boolean faxSenderName = true;
	@InputVar(type=VariableType.BOOLEAN, label="Absender-Nummer (Fax)")
	public boolean faxSenderNumber = true;
	@InputVar(type=VariableType.BOOLEAN, label="Sendebericht (Fax)")
	public boolean faxCoverPage = true;
	@InputVar(type=VariableType.BOOLEAN, label="Sendebestätigung per Email (Fax)")
	public boolean faxProtocolAsMail = true;
	@InputVar(type=VariableType.BOOLEAN, label="Sprache")
	public boolean language = true;
	@InputVar(type=VariableType.BOOLEAN, label="Anklopfen")
	public boolean cwi = true;
	@InputVar(type=VariableType.BOOLEAN, label="Ruhe")
	public boolean dnd = true;
	@InputVar(type=VariableType.BOOLEAN, label="Funktionstasten")
	public boolean functionKeys = true;
	@InputVar(type=VariableType.BOOLEAN, label="Rechte")
	public boolean permissions = true;
	@InputVar(type=VariableType.BOOLEAN, label="Angezeigte Rufnummer setzen")
	public boolean setCallerId = true;
	@InputVar(type=VariableType.STRING, label="Kennwort")
	public String password = "nicht ändern";

	@InputVar(type=VariableType.BOOLEAN, label="Umleitungsziel extern setzen")
	public boolean setExternalForwarding = false;
	@InputVar(type=VariableType.STRING, label="Externes Umleitungsziel")
	public String externalForwDestination = "";
	@InputVar(type=VariableType.BOOLEAN, label="Umleitungsziel intern setzen")
	public boolean setInternalForwarding = false;
	@InputVar(type=VariableType.STRING, label="Internes Umleitungsziel")
	public String internalForwDestination = "";
	@InputVar(label = "Zeitüberschreitung", type = VariableType.NUMBER)
	public int forwardTimeout;
	
	public void execute(final IRuntimeEnvironment context) throws Exception {
		Log log = context.getLog();

		// Checked before any lookup; an id of zero or below means no target was chosen.
		if (targetUserAccountId <= 0) {
			log.info("No target user given");
			return;
		}
		// Applying a user onto itself would only rewrite its own settings from themselves, so the
		// run ends here.
		if (templateUserAccountId == targetUserAccountId) {
			log.info("Template user equals target user. I'm not doing that :p");
			return;
		}
		log.info("Template user: " + templateUserAccountId);
		log.info("Target user:" + targetUserAccountId);

		PersonAndAccountHandler paaHandler = context.provider()
				.fetch(PersonAndAccountHandler.class);
		UserData templateUserData = paaHandler.getUserDataByPersonId(paaHandler.getPersonidForAccountid(templateUserAccountId));
		UserData targetUserData = paaHandler.getUserDataByPersonId(paaHandler.getPersonidForAccountid(targetUserAccountId));

		if (targetUserData == null) {
			log.error("Target user data could not be resolved!");
			return;
		}

		// A missing template does not end the run: the template-based copies are skipped, but
		// caller id, password and the final save of the target still happen.
		if (templateUserAccountId <= 0 || templateUserData == null) {
			log.info("No template user given or unresolvable. Template user account id: " + templateUserAccountId
					+ ", Target user account id: " + targetUserAccountId);
		} else {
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

			if (permissions) {
				// Every extended permission is written on the target, enabled or disabled to match
				// the template, so the target also loses permissions that the template lacks.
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
				// Reads the call waiting value stored for the template person. When it is null,
				// the target's setting is left untouched.
				String value = paaHandler.getPersonData(
						paaHandler.getPersonidForAccountid(templateUserAccountId),
						CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0);
				if (value != null) {
					log.trace("  call waiting indication value: " + value);
					paaHandler.savePersonData(
							paaHandler.getPersonidForAccountid(targetUserAccountId), value,
							CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0, true, targetUserAccountId);
				}
			}

			if (dnd) {
				boolean dndStatus = paaHandler.getDNDStateForAccountId(templateUserAccountId);
				log.trace("Setting dnd for account " + targetUserAccountId + ": " + dndStatus);
				paaHandler.setDNDStateForAccountId(targetUserAccountId, dndStatus);
			}

			if (functionKeys) {
				FunctionKeyManager fkm = context.provider()
						.fetch(FunctionKeyManager.class);
				List<FunctionKeyBeanHb> keysTemplate = fkm.getKeysByAccountId(templateUserAccountId);
				List<FunctionKeyBeanHb> oldKeys = fkm.getKeysByAccountId(targetUserAccountId);
				List<FunctionKeyBeanHb> newKeys = new LinkedList<FunctionKeyBeanHb>();
				// Each template key is copied field by field into a new bean owned by the target
				// account, so the template's own beans are never reassigned to the target.
				for (FunctionKeyBeanHb keyBean : keysTemplate) {
					FunctionKeyBeanHb newKey = new FunctionKeyBeanHb();
					newKey.setType(keyBean.getType());
					newKey.setAccountId(targetUserAccountId);
					newKey.setName(keyBean.getName());
					newKey.setPosition(keyBean.getPosition());
					newKey.setState(keyBean.getState());
					newKey.setDirty(keyBean.isDirty());
					newKey.setValid(keyBean.isValid());
					newKey.setChangedAttributes(keyBean.hasChangedAttributes());
					newKey.setTargetNumber(keyBean.getTargetNumber());
					newKey.setSystemKey(keyBean.getSystemKey());
					newKey.setSubscription(keyBean.getSubscription());
					newKey.setUserState(keyBean.getUserState());
					newKey.setTemporary(keyBean.isTemporary());
					newKey.setAttributes(keyBean.getAttributes());
					newKeys.add(newKey);
					log.trace("Adding function key for account " + targetUserAccountId + ": " + newKey);
				}
				// saveKeys receives the target's current keys together with the new copies built
				// above.
				fkm.saveKeys(oldKeys, newKeys);
			}
		}

		if (setCallerId) {
			List<ExternalPhoneNumber> numberList = context.provider()
					.fetch(CATConnectorPGSQL.class).getExternalPhoneNumbersForAccountId(targetUserAccountId);

			if (!numberList.isEmpty()) {
				// The first entry of the account's external numbers is taken as its primary one. A
				// number of one character or less is not used as caller id.
				ExternalPhoneNumber primaryExternalNumber = numberList.get(0);
				if (primaryExternalNumber.getPhoneNumber().length() > 1) {
					log.trace(
							"Setting caller id for account " + targetUserAccountId + ": " + primaryExternalNumber.getPhoneNumber());
					context.provider().fetch(CATConnectorPGSQL.class)
							.savePhoneNumberDisplayIdForAccountId(targetUserAccountId, primaryExternalNumber.getId(),
									true);
				}
			} else {
				log.trace("No external phone number available for account " + targetUserAccountId
						+ ". Caller id could not be set.");
			}
		}

		// The password mode is chosen by exact string match on the input. The default "nicht
		// ändern" matches no branch and leaves the password as it is. For login number 12 the "4 x
		// Login-ID" mode yields "12121212".
		if ("4 x Login-ID".equals(password)) {
			String loginId = targetUserData.getLoginNumber();
			targetUserData.setPassword(loginId + loginId + loginId + loginId);
			log.trace("Setting password for account " + targetUserAccountId + " (acc)");
		} else if ("4 x interne Rufnummer".equals(password)) {
			String primaryInternalNumber = context.provider().fetch(FastAgiHandler.class)
					.getPrimaryNumber4Accountid(targetUserAccountId);
			// An internal number of one character or less leaves the password unchanged, but the
			// trace below is still written.
			if (primaryInternalNumber.length() > 1) {
				targetUserData.setPassword(primaryInternalNumber + primaryInternalNumber + primaryInternalNumber
						+ primaryInternalNumber);
			}
			log.trace("Setting password for account " + targetUserAccountId + " (cid)");
		} else if ("Zufallskennwort".equals(password)) {
			// printable ASCII characters from a cryptographically strong source
			targetUserData.setPassword(RandomStringUtils.random(10, 32, 127, false, false, null, new SecureRandom()));
			log.trace("Setting password for account " + targetUserAccountId + " (rnd)");
		} else if ("12345678".equals(password)) {
			targetUserData.setPassword("12345678");
			log.trace("Setting password for account " + targetUserAccountId + " (cnt)");
		}

		// Persists the fax, language and password changes collected in targetUserData; without
		// this call those edits would exist only in memory.
		paaHandler.saveUserData(targetUserData, true);

	}
}
