/*
 * Reads Active Directory users in the given user and admin groups and plans how their phone
 * numbers map onto them. execute loads the directory config and connects and authenticates a
 * FpADLdapSecurityProvider. It gives each returned user a four-digit login id and passes the user
 * to mapUser. mapUser records each of the user's numbers in numberEntityMap and strips numbers
 * shared by several users from every holder; it also gives a user without a primary internal
 * number the next free internal number. With debug logging on, prettyPrintMapping logs the plan,
 * and the provider is disconnected in finally even when a step throws.
 */
package de.zendalio.starface6.module.usertemplate;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.activedirectory.config.ADConfig;
import de.starface.core.component.activedirectory.config.ADConfigurator;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;

@Function(visibility=Visibility.Private, rookieFunction=true, description="Checks the given license for validity" )
public class AdImport implements IBaseExecutable {


	@InputVar(label = "UserGroup", description="")
	public String starfaceUserGroup = "";
	
	@InputVar(label = "AdminUserGroup", description="")
	public String adminUserGroup = "";
	
	ADConfig adConfig;
	FpADLdapSecurityProvider adProvider;
	IRuntimeEnvironment context;
	
	Log log;
	List<FpADUser> users;
	HashMap<String, List<FpADUser>> numberEntityMap;
	List<PhoneNumberBeanLite> availableIntNumbers = Collections.emptyList();
	/**
	 * Source of generated login ids. It is not reset in execute, so repeated runs on the same
	 * instance continue numbering where the previous run stopped.
	 */
	AtomicInteger loginId = new AtomicInteger(); 
	public synchronized void execute(final IRuntimeEnvironment context) throws Exception {
		log = context.getLog();
		this.context = context;
		// Rebuilt on every run so numbers from an earlier run do not count as duplicates.
		numberEntityMap = new HashMap<String, List<FpADUser>>();
		
		ADConfigurator adConfigurator = context.provider().fetch(ADConfigurator.class);
		adConfig = adConfigurator.loadConfigFromDB();
		adProvider = new FpADLdapSecurityProvider(adConfig, log);
		
		CATConnectorPGSQL conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
		// Fetched before connecting. mapUser takes entries from the front of this list, so its
		// order decides which user gets which free number.
		availableIntNumbers = conn.getAvailableInternalPhoneNumbers();
		 
		
		
		try {
			adProvider.connect();
			adProvider.authenticate(adConfigurator.loadPreConfiguredUserFromDB());
			users = adProvider.getAllMatchingUsers(starfaceUserGroup, adminUserGroup);

			for (FpADUser user : users) {
				// %04d pads to four digits, e.g. 7 becomes "0007"; values above 9999 are printed
				// in full.
				user.setLoginID(String.format("%04d" , loginId.incrementAndGet()));
				mapUser(user);
			}
			
			if (log.isDebugEnabled()) {
				prettyPrintMapping();
			}
		} finally {
			adProvider.disconnect();
		}
	}
	
	private void mapUser(FpADUser user) {
		Set<String> numbers = user.getAllPhoneNumbers();
		for (String number : numbers) {
			List<FpADUser> mapping = numberEntityMap.get(number);
			if (mapping == null) {
				mapping = new ArrayList<FpADUser>();
				numberEntityMap.put(number, mapping);
			}
			mapping.add(user);
		}
		// Runs over the whole map after each user, so a number first seen on a later user is also
		// removed from the earlier holder. The shared number stays in the map as a key together
		// with all its users.
		resolveDuplicateNumbers();
		// Checked after duplicate removal. Each assignment removes the number from
		// availableIntNumbers so it is not handed out twice, and once the list is empty the
		// remaining users keep a null primary number.
		if (user.getPrimaryIntNumber() == null && availableIntNumbers.size() > 0) {
			PhoneNumberBeanLite intNumber = availableIntNumbers.remove(0);
			user.setPrimaryIntNumber(intNumber.getPhoneNumber());
		}
	}
	
	private void resolveDuplicateNumbers() {
		Set<String> numbers = numberEntityMap.keySet();
		for (String number : numbers) {
			List<FpADUser> mappedUsers = numberEntityMap.get(number);
			if (mappedUsers.size() > 1) {
				for (FpADUser fpADUser : mappedUsers) {
					fpADUser.removeNumber(number);
				}
			}
		}
	}	

	/**
	 * Users without a primary internal number are marked "-" as held back. Each number still
	 * mapped to more than one user is listed as a group named Group_ plus the number, followed by
	 * the sAMAccountName of each member.
	 */
	private void prettyPrintMapping() {
		StringBuilder message = new StringBuilder();
		message.append("\nThe following users will be added (+) or held back (-):\n");
		for (FpADUser user : users) {
			if (user.getPrimaryIntNumber() == null) {
				message.append("- ");
			} else {
				message.append("+ ");
			}
			message.append(user.getLoginID()+":" + user.getFirstName() + " " + user.getLastName() + " (" + user.getsAMAccountName() + "), " + user.getMail() + "\n");
			message.append("    ");
			if (user.getPrimaryIntNumber() != null) {
				message.append("pi:" + user.getPrimaryIntNumber() + " ");
			}
			for (String number : user.getIntNumbers()) {
				message.append("i:" + number + " ");
			}
			if (user.getPrimaryExtNumber() != null) {
				message.append("pe:" + user.getPrimaryExtNumber() + " ");
			}
			for (String number : user.getExtNumbers()) {
				message.append("e:" + number + " ");
			}
			for (String number : user.getFaxNumbers()) {
				message.append("f:" + number + " ");
			}
			for (String number : user.getiFmcNumbers()) {
				message.append("ifmc:" + number + " ");
			}
			message.append("\n");
		}
		message.append("\nThe following groups will be added:\n");
		Set<String> numbers = numberEntityMap.keySet();
		for (String number : numbers) {
			List<FpADUser> mappedUsers = numberEntityMap.get(number);
			if (mappedUsers.size() > 1) {
				message.append("+ Group_"+number+"\n");
				message.append("  -> ");
				for (FpADUser fpADUser : mappedUsers) {
					message.append(fpADUser.getsAMAccountName() +" ");
				}
				message.append("\n");
			}
		}
		log.info(message);
	}
	
	private void addUsers() {
		PersonAndAccountHandler paah = context.provider().fetch(PersonAndAccountHandler.class);
		if (paah.canAddNewAccount()) {
			ExtendedUserData eud = new ExtendedUserData();
			paah.saveExtendedUserData(eud);
		}
	}
	
	private static void addADUser(String firstName, String lastName, String loginId, String password, String email,
			List<String> phoneNumbers, boolean admin) {
		
	}
}
