package de.zendalio.starface6.module.usertemplate;

import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.beans.CallHandlingServiceBean;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;
import de.vertico.starface.persistence.databean.core.PhoneNumberBean;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Writes an AD user into STARFACE: an AD-only user becomes a new account, a matched account takes
 * the AD user's data. Either way the user data, the sAMAccountName link, the admin permission and
 * the numbers are committed and the account-updated notice and event are sent.
 */
public class Synchronizer {

	private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

	private final Log log;
	private final boolean iFmcImport;
	private final PersonAndAccountHandler accountHandler;
	private final CATConnectorPGSQL catConnector;
	private final SfAdUserHelper sfAdUserHelper;

	public Synchronizer(Log log, boolean iFmcImport) {
		this.log = log;
		this.iFmcImport = iFmcImport;
		this.accountHandler = StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class);
		this.catConnector = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
		// Used only to persist numbers and fire the events, so it needs no AD users.
		this.sfAdUserHelper = new SfAdUserHelper(new ArrayList<FpADUser>(), log);
	}

	/**
	 * Adds the AD user as a new account when sfAccountId is null, else writes it into that account.
	 * A user left without a usable primary internal number is held back and not written.
	 */
	public void mergeAndCommit(Integer sfAccountId, FpADUser adUser, boolean useInternalNumberAsLoginId) {
		ExtendedUserData eud = sfAccountId == null ? new ExtendedUserData() : accountHandler.getExtendedUserDataById(sfAccountId);
		String primaryIntNumber = adUser.getPrimaryIntNumber();
		if (primaryIntNumber != null && !isUsable(primaryIntNumber, sfAccountId)) {
			if (sfAccountId == null) {
				holdBack(adUser, "its internal number " + primaryIntNumber + " is assigned elsewhere");
				return;
			}
			log.warn("Internal number " + primaryIntNumber + " of " + adUser.getsAMAccountName() + " is assigned elsewhere");
			primaryIntNumber = null;
		}
		if (primaryIntNumber == null) {
			// A matched account keeps its own internal number, anyone else takes the next free one.
			PhoneNumberBeanLite intNumber = eud.getIntPhoneNumber() != null ? eud.getIntPhoneNumber()
					: PhonenumberHelper.getNextAvailableInternalNumber();
			if (intNumber == null) {
				holdBack(adUser, "no internal number is free");
				return;
			}
			primaryIntNumber = intNumber.getPhoneNumber();
		}
		if (sfAccountId == null && !accountHandler.canAddNewAccount()) {
			holdBack(adUser, "no further account can be added");
			return;
		}
		adUser.setPrimaryIntNumber(primaryIntNumber);

		eud.setFirstName(adUser.getFirstName());
		eud.setFamilyName(adUser.getLastName());
		eud.setEmail(adUser.getMail());
		if (sfAccountId == null) {
			eud.setLoginNumber(useInternalNumberAsLoginId ? primaryIntNumber : accountHandler.getNextLogin(4, 8));
			eud.setPassword(String.valueOf(PASSWORD_RANDOM.nextInt()));
			log.info(" + " + adUser.getFirstName() + " " + adUser.getLastName() + " (" + adUser.getsAMAccountName() + "), login " + eud.getLoginNumber());
		} else {
			log.info(" * " + adUser.getFirstName() + " " + adUser.getLastName() + " (" + adUser.getsAMAccountName() + "), account " + sfAccountId);
		}
		accountHandler.saveExtendedUserData(eud);
		int accountId = eud.getAccountId();
		adUser.setStarfaceAccount(accountId);
		adUser.setLoginID(eud.getLoginNumber());
		accountHandler.saveSamAccountNameForAccountId(accountId, adUser.getsAMAccountName());
		accountHandler.savePermission(accountId, Permission.ADMINISTRATION, adUser.isAdmin());

		// Primary numbers first, so that they stay the account's primary numbers.
		CallHandlingServiceBean userService = PhonenumberHelper.getDefaultCallHandlingServiceBean();
		List<PhoneNumberBean> numbers = new ArrayList<PhoneNumberBean>();
		addNumber(numbers, primaryIntNumber, userService, accountId);
		addNumber(numbers, adUser.getPrimaryExtNumber(), userService, accountId);
		addNumbers(numbers, adUser.getIntNumbers(), userService, accountId);
		addNumbers(numbers, adUser.getExtNumbers(), userService, accountId);
		addNumbers(numbers, adUser.getFaxNumbers(), PhonenumberHelper.getDefaultFaxServiceBean(), accountId);
		sfAdUserHelper.persistPhoneNumbersForUser(numbers, adUser);

		if (iFmcImport) {
			catConnector.saveIfmcNumbersForAccountId(accountId, adUser.getiFmcNumbers());
		}
	}

	private void holdBack(FpADUser adUser, String reason) {
		adUser.setHeldBack(true, reason);
		log.warn(" - " + adUser.getsAMAccountName() + " is held back: " + reason);
	}

	private void addNumbers(List<PhoneNumberBean> numbers, Collection<String> phoneNumbers, CallHandlingServiceBean rule, int accountId) {
		for (String phoneNumber : phoneNumbers) {
			addNumber(numbers, phoneNumber, rule, accountId);
		}
	}

	/**
	 * Adds the number once, unless it is unknown or assigned to another account.
	 */
	private void addNumber(List<PhoneNumberBean> numbers, String phoneNumber, CallHandlingServiceBean rule, int accountId) {
		if (phoneNumber == null) {
			return;
		}
		PhoneNumberBean pnb = PhonenumberHelper.INSTANCE.getPhoneNumberBeanForNumber(phoneNumber, rule);
		if (pnb == null || !isUsable(phoneNumber, accountId)) {
			log.debug("Number " + phoneNumber + " is not assigned to account " + accountId + " because it is unknown or assigned elsewhere");
		} else if (!numbers.contains(pnb)) {
			numbers.add(pnb);
		}
	}

	/**
	 * A number is usable when it is free or already belongs to the account.
	 */
	private boolean isUsable(String phoneNumber, Integer accountId) {
		if (PhonenumberHelper.INSTANCE.isAvailableNumber(phoneNumber)) {
			return true;
		}
		if (accountId != null) {
			for (CATConnectorPGSQL.TelephoneNumberType type : CATConnectorPGSQL.TelephoneNumberType.values()) {
				for (PhoneNumberBean pnb : catConnector.getNumberList4AccountId(accountId, type, false, false)) {
					if (phoneNumber.equals(pnb.getPhoneNumber())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
