/*
 * Matches directory user records (FpADUser) against local Starface person and group accounts, and
 * writes group membership and phone number changes back. The constructor fetches the platform
 * handlers and calls update, which builds lookup maps keyed by lowercased mail, sAMAccountName and
 * phone number. It also moves every number listed by more than one directory user into a separate
 * map and strips that number from those users. The query methods pair accounts in both directions,
 * trying the SAM account name first and then the email address. The group methods find or create
 * groups by phone number or name and add members, and each persisting step publishes a
 * UserAdminUpdatedEvent so the system picks up the change; all queries read the snapshot taken by
 * the last update call.
 */
package de.zendalio.starface6.module.usertemplate;

import de.starface.bo.callhandling.updater.events.UserAdminUpdatedEvent;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.vertico.starface.CATManager;
import de.vertico.starface.federation.FederationManager;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.FastAgiHandler;
import de.vertico.starface.persistence.connector.GroupHandler;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Account;
import de.vertico.starface.persistence.databean.core.ExtendedGroup;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Group;
import de.vertico.starface.persistence.databean.core.GroupUserSetting;
import de.vertico.starface.persistence.databean.core.Person;
import de.vertico.starface.persistence.databean.core.PhoneNumberBean;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.vertico.starface.persistence.databean.core.UserData;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class SfAdUserHelper {

	/**
	 * One shared generator, used by newGroupPassword for every group this class creates.
	 */
	private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

	private List<FpADUser> adUserList;
	private List<Account> sfUserList;
	private List<Account> sfGroupList;
	/**
	 * Keys are lowercased mail addresses so lookups ignore case; a later user with the same
	 * address replaces an earlier one.
	 */
	private HashMap<String, FpADUser> emailToAdUserMap;
	/**
	 * Keys are sAMAccountName exactly as given, so lookups here are case-sensitive.
	 */
	private HashMap<String, FpADUser> samToAdUserMap;
	/**
	 * Maps each number to every directory user listing it; a list with two or more entries marks a
	 * duplicated number.
	 */
	private HashMap<String, List<FpADUser>> numberToAdUserMap;
	/**
	 * Holds only the duplicated numbers; the users in these lists no longer carry that number
	 * themselves.
	 */
	private HashMap<String, List<FpADUser>> numberToGroupUserMap;
	/**
	 * Every SAM account name Starface knows; getSfUserForAdUser uses it to choose between SAM and
	 * email lookup.
	 */
	private HashSet<String> sfSamAccounts;
	private PersonAndAccountHandler accountHandler;
	private GroupHandler groupHandler;
	private CATConnectorPGSQL catConnector;
	private StarfaceComponentProvider componentProvider;
	private Log log;


	public SfAdUserHelper(List<FpADUser> adUserList, Log log)
	{
		// The log is set before update runs, because update writes to it first.
		this.log=log;
		this.componentProvider=StarfaceComponentProvider.getInstance();
		accountHandler = StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class);
		groupHandler = CATManager.getInstance().getGroupHandler();
		catConnector=StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);

		update(adUserList);
	}

	/**
	 * Updates the internal state of the class with new data.
	 * @param userList
	 */
	public void update(List<FpADUser> userList)
	{
		log.debug("Updating internal user state.");

		this.adUserList=userList;
		this.emailToAdUserMap = new HashMap<String, FpADUser>(adUserList.size());
		this.samToAdUserMap = new HashMap<String, FpADUser>(adUserList.size());
		// Sized from the count of all Starface numbers, which is a capacity hint only; the map
		// grows past it if needed.
		this.numberToAdUserMap = new HashMap<String, List<FpADUser>>(PhonenumberHelper.getAllNumbers().size());
		this.numberToGroupUserMap = new HashMap<String, List<FpADUser>>(PhonenumberHelper.getAllNumbers().size());
		// Snapshot of local person and group accounts, read once per update; only
		// getGroupAccountWithPhoneNumber refreshes the group list afterwards.
		this.sfUserList = accountHandler.getLocalAccounts(PersonAndAccountHandler.AccountType.PERSON);
		this.sfGroupList=accountHandler.getLocalAccounts(PersonAndAccountHandler.AccountType.GROUP);
		this.sfSamAccounts = new HashSet<String>(sfUserList.size());
		sfSamAccounts.addAll(accountHandler.getAllSamAccountNames());

		List<FpADUser> currentUserList=null;
		for (FpADUser fpADUser : adUserList) {
			// A directory user whose mail is null makes this call throw, so every entry needs a
			// mail value.
			String emailAddress = fpADUser.getMail().toLowerCase();
			String samAccountName = fpADUser.getsAMAccountName();
			emailToAdUserMap.put(emailAddress, fpADUser);
			samToAdUserMap.put(samAccountName,fpADUser);
			// Example: users A and B both list 200, so after this loop 200 maps to [A, B].
			for (String number : fpADUser.getAllPhoneNumbers()) {
				currentUserList = numberToAdUserMap.get(number);
				if (currentUserList==null) {
					currentUserList=new ArrayList<FpADUser>();
					numberToAdUserMap.put(number, currentUserList);
				}
				currentUserList.add(fpADUser);
			}
		}

		log.debug("Resolving duplicate numbers.");
		// NOW. What to do if a number is assigned multiple users?
		for (String number : numberToAdUserMap.keySet()) {
			currentUserList = numberToAdUserMap.get(number);
			if (currentUserList.size() > 1) {
				// Number assigned to more than one user.
				// Number will get removed but we leave it here.
				numberToGroupUserMap.put(number, currentUserList);
				// remove the number from each user.
				for (FpADUser fpADUser : currentUserList) {
					log.debug("Removing phone number " +number +" from user " + fpADUser.getsAMAccountName() +" because number is assigned multiple times.");
					fpADUser.removeNumber(number);
				}
			}
		}
	}

	/**
	 * Returns the live map, duplicated numbers included; callers changing it change this object's
	 * state.
	 */
	public Map<String, List<FpADUser>> getNumberToAdUserMapping() {
		return this.numberToAdUserMap;
	}

	/**
	 * Only numbers held by two or more directory users.
	 */
	public Map<String, List<FpADUser>> getNumberToGroupUserMapping() {
        return this.numberToGroupUserMap;
	}
	/**
	 * Returns a list of Accounts which have no AD account assigned to them.
	 *
	 * @param includeAdmins If false excludes accounts with admin permission.
	 * @return List of users to remove depending on parameters
	 */
	public List<Account> getAllStarfaceOnlyUserAccounts(boolean includeAdmins)
	{
		List<Account> sfOnly = new ArrayList<Account>();

		for (Account account : sfUserList) {
			if (getAdUserForSfUser(account)==null) {
				if (includeAdmins || !includeAdmins && !accountHandler.hasAdminPermission(account.getId())) {
					sfOnly.add(account);
				}
			}
		}
		return sfOnly;
	}

	/**
	 * Each directory user for which getSfUserForAdUser returns no account id.
	 */
	public List<FpADUser> getAllAdOnlyUsers() {
		List<FpADUser> adOnly = new ArrayList<FpADUser>();
		for (FpADUser fpADUser : adUserList) {
			if (getSfUserForAdUser(fpADUser)==null) {
				adOnly.add(fpADUser);
			}
		}
		return adOnly;
	}

	/**
	 * A primary internal number that is null or empty both count as missing.
	 */
	public List<FpADUser> getAllAdUsersWithoutPrimaryInternalNumber() {
		List<FpADUser> nonPiUsers = new ArrayList<FpADUser>();
		for (FpADUser fpADUser : adUserList) {
			if (fpADUser.getPrimaryIntNumber() == null || fpADUser.getPrimaryIntNumber().isEmpty()) {
				nonPiUsers.add(fpADUser);
			}
		}
		return nonPiUsers;
	}

	public List<FpADUser> getAllAdAdminUsers()
	{
		List<FpADUser> adminUsers = new ArrayList<FpADUser>();
		for (FpADUser fpADUser : adUserList) {
			if (fpADUser.isAdmin()) {
				adminUsers.add(fpADUser);
			}
		}
		return adminUsers;
	}

	public List<FpADUser> getAllAdNonAdminUsers()
	{
		List<FpADUser> nonAdminUsers = new ArrayList<FpADUser>();
		for (FpADUser fpADUser : adUserList) {
			if (!fpADUser.isAdmin()) {
				nonAdminUsers.add(fpADUser);
			}
		}
		return nonAdminUsers;
	}

	/**
	 * Returns a map where Keys==FpADUsers and value is their corresponding Starface account.
	 *
	 * @return Map with FpADUsers as keys and their corresponding Starface Accounts (Account.id)
	 */
	public LinkedHashMap<FpADUser,Integer> getAllSfAndAdUsers() {
		LinkedHashMap<FpADUser,Integer> allSfAndAdUsers = new LinkedHashMap<FpADUser,Integer>(adUserList.size());
		Integer sfUser=null;

		for (FpADUser adUser : this.getAllAdAdminUsers())
		{
			sfUser = getSfUserForAdUser(adUser);
			if (sfUser != null) {
				allSfAndAdUsers.put(adUser, sfUser);
			}
		}
		for (FpADUser adUser : this.getAllAdUsersWithoutPrimaryInternalNumber())
		{
			sfUser = getSfUserForAdUser(adUser);
			if (sfUser != null) {
				allSfAndAdUsers.put(adUser, sfUser);
			}
		}
		for (FpADUser adUser : this.getAllAdNonAdminUsers())
		{
			sfUser = getSfUserForAdUser(adUser);
			if (sfUser != null) {
				allSfAndAdUsers.put(adUser, sfUser);
			}
		}
		return allSfAndAdUsers;
	}

	/**
	 * Tries the SAM name stored for the account first. If that name is empty or not in the
	 * snapshot, it falls back to the person's lowercased email, and it gives null when no person
	 * exists.
	 */
	public FpADUser getAdUserForSfUser(Account sfUser) {
		log.trace("getAdUserForSfUser: " + sfUser.getId());
		String samAccountName=accountHandler.getSamAccountNameForAccountId(sfUser.getId());

		if (samAccountName!=null && !samAccountName.isEmpty()) {
			FpADUser adUser = samToAdUserMap.get(samAccountName);
			if (adUser != null) {
				return adUser;
			}
		}
		Person person = accountHandler.getPersonByAccountid(sfUser.getId());
		if (person!=null){
			String email = person
					.getEmailFromPersonData().toLowerCase();
			log.trace("Searching user by email "+ email);
			return emailToAdUserMap.get(email);
		}
		return null;
	}

	// return id of the sf user assigned to the given ad user.
	// null if the user is not assigned in starface.
	public Integer getSfUserForAdUser(FpADUser adUser) {

		if (sfSamAccounts.contains(adUser.getsAMAccountName())) {
			int accountId = accountHandler.getAccountIdForSamAccountName(adUser.getsAMAccountName());
			if (accountId>0) {
				return accountId;
			}
		} else {
			List<Integer> accounts = accountHandler.getLocalAccountsForEMail(adUser.getMail());
			if (accounts.size()>0) {
				return accounts.get(0);
			}
		}
		return null;
	}


	/**
	 * this method returns all starface groups
	 * @return
	 */
	public List<Account> getAllStarfaceGroups()
	{
		// Returns the stored list, which getGroupAccountWithPhoneNumber may have replaced since
		// update.
		return sfGroupList;
	}

	// Groups are searched first, then users.
	public Account getStarfaceAccountWithPhonenumber(PhoneNumberBean phoneNumber) {
		for (Account grp : sfGroupList)
		{
			List<PhoneNumberBean> internalList = catConnector.getNumberList4AccountId(grp.getId(),
					CATConnectorPGSQL.TelephoneNumberType.INTERNAL, true, false);
			List<PhoneNumberBean> externalList = catConnector.getNumberList4AccountId(grp.getId(),
					CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, true, false);
			if ( internalList.contains(phoneNumber) ||
			     externalList.contains(phoneNumber)) {
				return grp;
			}
		}

		for (Account user : sfUserList) {
			List<PhoneNumberBean> internalList = catConnector.getNumberList4AccountId(user.getId(),
					CATConnectorPGSQL.TelephoneNumberType.INTERNAL, false, false);
			List<PhoneNumberBean> externalList = catConnector.getNumberList4AccountId(user.getId(),
					CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, false, false);
			if ( internalList.contains(phoneNumber) ||
					externalList.contains(phoneNumber)) {
				return user;
			}
		}
		return null;
	}

	public Set<String> getAdAssignedPhoneNumbers() {
		// A key-set view backed by the map, including numbers that were stripped from users as
		// duplicates.
		return this.numberToAdUserMap.keySet();
	}

	public Set<String> getSfAssignedPhoneNumbers() {
		// Collects every number PhonenumberHelper.getAllNumbers returns.
		Set<String> sfnumbers = new HashSet<String>();
		List<PhoneNumberBeanLite> numbers = PhonenumberHelper.getAllNumbers();
		for (PhoneNumberBeanLite phoneNumberBeanLite : numbers) {
			sfnumbers.add(phoneNumberBeanLite.getPhoneNumber());
		}
		return sfnumbers;
	}

	public boolean isNumberAssignedToAdUser(PhoneNumberBeanLite phoneNumber)
	{
		String number=phoneNumber.getPhoneNumber();
		// A plain string key lookup, so the number must be written the same way as in the
		// directory data.
		return numberToAdUserMap.containsKey(number);
	}

	/**
	 * Saves under the account id held by the directory user, then notifies; the event is published
	 * whatever savePhoneNumbers returns.
	 */
	public boolean persistPhoneNumbersForUser(Collection<PhoneNumberBean> phoneNumbers, FpADUser user)
	{
		// Push the phone numbers in the CatDB
		boolean success = catConnector.savePhoneNumbers(phoneNumbers, user.getStarfaceAccount());
		// Notify StarFace
		fireAccountUpdatedEvent(user.getStarfaceAccount());
		return success;
	}

	public boolean persistPhoneNumbersForUser(Collection<PhoneNumberBean> phoneNumbers, Account account) 
	{
		// Push the phone numbers in the CatDB
		boolean success = catConnector.savePhoneNumbers(phoneNumbers, account.getId());
		// Notify StarFace
		fireAccountUpdatedEvent(account.getId());
		return success;
	}

	/**
	 * Informs the federation manager, then publishes one event flagging user data, numbers, phones
	 * and rights as changed.
	 */
	public void fireAccountUpdatedEvent(int account)
	{
		componentProvider.fetch(FederationManager.class).accountUpdated(account);
		StarfaceEventService eventService = componentProvider.fetch(StarfaceEventService.class);
		UserAdminUpdatedEvent event = new UserAdminUpdatedEvent.Builder(account)
				.setUserDataChanged()
				.setPhoneNumbersChanged()
				.setPhonesChanged()
				.setRightsChanged()
				.build();
		eventService.publish(event, log);
	}

	/**
	 * takes a sfUser, prepends a - to its family name. "- familyname"
	 * persists that user and fires all events for changes to be displayed.
	 */
	public void markSfUsernameForRemoval(Account account)
	{
		log.debug("User account "+ account.getId() +" should be marked for removal");
		Person p = accountHandler.getPersonByAccountid(account.getId());
		UserData userData=accountHandler.getUserDataByPersonId(p.getId());
		if (!userData.getFamilyName().startsWith("- ")) {
			log.debug("Renaming \""+userData.getFamilyName()+"\" to "+"\"- "+userData.getFamilyName()+"\"");
			userData.setFamilyName("- "+userData.getFamilyName());
		}
		accountHandler.saveUserData(userData, true);
		StarfaceEventService eventService = componentProvider.fetch(StarfaceEventService.class);
		UserAdminUpdatedEvent event = new UserAdminUpdatedEvent.Builder(account.getId())
				.setUserDataChanged()
				.setPhoneNumbersChanged()
				.setPhonesChanged()
				.build();
		eventService.publish(event, log);
	}

	/*
	 *  Add user to group by using allotted phone number
	 *  If group with phone number does not exist, create new group
	 * @param user
	 *            AD/Starface account id that is to be a member of group with given AD phone number
	 * @param phoneNumber
	 *            phone number of an AD user
	 */

	public void addUserToGroupWithPhoneNumber(Integer user, String phoneNumber)
	{
		log.debug("User account "+user+" should be member of a group with phone number " + phoneNumber);
		ExtendedGroup extendedGroup=null;
		int groupId=-1;
		Account groupAccount=getGroupAccountWithPhoneNumber(phoneNumber);
		if (groupAccount==null)
		{
			// A null result means the number is unavailable or an existing group's details could
			// not be read.
			extendedGroup = addGroupForPhoneNumber(phoneNumber);
			if (extendedGroup == null) {
				log.error("Group could not be added for number "+phoneNumber+". Skipping this!");
				return;
			}
			// In both branches groupId holds the group's account id, which the member lookups
			// below take.
			groupId = extendedGroup.getAccountId();
		} else {
			groupId = groupAccount.getId();
			// The account id is first turned into the logical group id, because getGroupById works
			// on that id.
			extendedGroup=groupHandler.getGroupById(groupHandler.getGroupIdForGroupAccountId(groupId));
		}

		List<Integer> users = componentProvider.fetch(FastAgiHandler.class).getAgents4GroupId(groupId, false, false);

		if (!users.contains(user))
		{
			ExtendedUserData extendedUserData=accountHandler.getExtendedUserDataById(user);
			GroupUserSetting setting = new GroupUserSetting();
			setting.setAvailable(true);
			setting.setGroup(extendedGroup);
			setting.setUserData(extendedUserData);
			// Appends the user after the existing settings: with 3 settings the new one gets
			// position 3.
			setting.setPosition(groupHandler.getGroupUserSettingListForGroupId(groupId).size());
			groupHandler.saveGroupUserSetting(setting);
			log.debug("User account "+user+" (" + extendedUserData.getFirstName()+ " "+extendedUserData.getFamilyName()+") " +
					" successfully added to group "+extendedGroup.getDescription()+" with phone number "+phoneNumber);
		} else {
			log.debug("User account "+user+" is already a member of the group.");
		}

	}


	/**
	 * Makes the group's members exactly the given users. Example: current [10, 11, 12] and new
	 * [11, 13] give add [11, 13] and remove [10, 12]. Each user needs getStarfaceAccount set, and
	 * every account in both lists gets a groups-changed event, existing members included.
	 */
	protected void setUsersForGroup(ExtendedGroup group, List<FpADUser> users) {

		ArrayList<Integer> addAccounts = new ArrayList<Integer>();
		for (FpADUser u : users) {
			log.debug("Adding user "+u.getFirstName()+" "+u.getLastName()+" ("+u.getMail()+")");
			addAccounts.add(u.getStarfaceAccount());
		}
		List<Integer> removeAccounts = groupHandler
				.getAccountsForGroup(group.getAccountId());
		// Members who stay are taken out of the removal list, so only accounts absent from the new
		// list are removed.
		removeAccounts.removeAll(addAccounts);

		groupHandler.changeMemberAssignmentsForGroup(group.getId(),
				addAccounts, removeAccounts,
				Collections.EMPTY_LIST);
		// add
		fireGroupChangedEvents(addAccounts);
		// remove
		fireGroupChangedEvents(removeAccounts);
	}

	/**
	 * One federation notice and one groups-changed event per account, in list order.
	 */
	private void fireGroupChangedEvents(List<Integer> userAccounts) {
		for (Integer account : userAccounts) {
			StarfaceComponentProvider.getInstance().fetch(
					FederationManager.class).accountUpdated(account);
			StarfaceEventService eventService = StarfaceComponentProvider
					.getInstance().fetch(StarfaceEventService.class);
			UserAdminUpdatedEvent event = new UserAdminUpdatedEvent.Builder(
					account).setGroupsChanged().build();
			eventService.publish(event, log);
		}
	}

	/**
	 * Returns the first Group with the specified name.
	 *
	 * @param name Group Name to look for
	 * @return
	 */
	public Group getGroupWithName(String name)
	{
		log.debug("Checking if a group with name "+ name +" exists");
		List<Group> groupList = groupHandler.getGroups();
		for (Group group : groupList) {
			if (group.getDescription().equals(name)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Get's a starface group account which has either an internal or external number matching the
	 * provided phone number.
	 * 
	 * @param number
	 * @return
	 */
	public Account getGroupAccountWithPhoneNumber(String number)
	{
		log.debug("Checking if a group with phone number " + number + " exists");
		sfGroupList=accountHandler
				.getLocalAccounts(PersonAndAccountHandler.AccountType.GROUP);
		for (Account group : sfGroupList) {
			List<PhoneNumberBean> internalList = catConnector.getNumberList4AccountId(group.getId(),
					CATConnectorPGSQL.TelephoneNumberType.INTERNAL, true, false);
			for (PhoneNumberBean pnb : internalList)
			{
				if (number.equals(pnb.getPhoneNumber()))
				{
					log.debug("Yep!");
					return group;
				}
			}
			List<PhoneNumberBean> externalList = catConnector.getNumberList4AccountId(group.getId(),
					CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, true, false);
			for (PhoneNumberBean pnb : externalList)
			{
				if (number.equals(pnb.getPhoneNumber()))
				{
					log.debug("Yep!");
					return group;
				}
			}
		}
		log.debug("Nope... no such group!");
		return null;
	}

	/**
	 * Returns an existing group's details when one already holds the number; that value is null
	 * when the details cannot be read. It returns null when the number is unavailable or of
	 * another type. Otherwise it builds "AdGroup_<number>" with a random password and returns what
	 * createGroup gives back.
	 */
	public ExtendedGroup addGroupForPhoneNumber(String phoneNumber) {
		log.debug("Trying to add group \"AdGroup_"+phoneNumber+"\" with phone number "+phoneNumber);
		Account existingGroup=getGroupAccountWithPhoneNumber(phoneNumber);
		if (existingGroup!=null) {
			int logicalGroupId = groupHandler.getGroupIdForGroupAccountId(existingGroup.getId());
			ExtendedGroup existingExtGroup =groupHandler.getGroupById(logicalGroupId);
			if (existingExtGroup != null) {
				log.trace("ExistingGroup ID: " + existingGroup.getId());
				log.debug("Ugh! there is already a group with this number: " + existingExtGroup.getDescription());
			} else {
				log.error("There seems to be an existing group with id "
						+ existingGroup.getId() + " for which we could not retrieve the ExtendedGroup data. Are there inconsistencies?");
			}
			return existingExtGroup;
		}

		if (!PhonenumberHelper.INSTANCE.isAvailableNumber(phoneNumber))
		{
			log.debug("Failed! Because the number "+ phoneNumber+" is not available (maybe assigned elsewhere).");
			return null;
		}

		ExtendedGroup extendedGroup = new ExtendedGroup();
		extendedGroup.setDescription("AdGroup_"+phoneNumber);
		extendedGroup.setPassword(newGroupPassword());
		extendedGroup.setLoginNumber(accountHandler.getNextLogin(4, 8));

		PhoneNumberBeanLite pnbl = PhonenumberHelper.INSTANCE.getPhoneNumberBeanLiteForNumber(phoneNumber);

		switch (pnbl.getType()) {
			case INTERNAL:
				extendedGroup.setIntPhoneNumber(pnbl);
				break;
			case EXTERNAL:
				// An external number alone is not enough, so the next free internal number is
				// reserved for the group as well.
				extendedGroup.setExtPhoneNumber(pnbl);
				// If the requested phone number is external we need to add an internal number for the group.
				PhoneNumberBeanLite forcedInternalNumber = PhonenumberHelper.getNextAvailableInternalNumber();
				extendedGroup.setIntPhoneNumber(forcedInternalNumber);
				log.debug("Added internal number "+forcedInternalNumber.getPhoneNumber()+" because groups must have an internal number.");
				break;
			default:
				log.debug("Failed! Because the requested phone number is neither internal nor external.");
				return null;
		}
		return groupHandler.createGroup(extendedGroup);
	}

	/**
	 * An existing group with that name is returned instead of a new one; only a new group takes an
	 * internal number. The returned object is the locally built group, not the result of
	 * createGroup.
	 */
	public ExtendedGroup addGroup(String name)
	{
		log.debug("Trying to add group \"" + name + "\"");
		Group existingGroup=getGroupWithName(name);
		if (existingGroup!=null) 
		{
			log.debug("Ugh! there is already a group with this name");
			// The Group's own id is passed straight to getGroupById here, with no account id
			// conversion.
			return groupHandler.getGroupById(existingGroup.getId());
		}
		PhoneNumberBeanLite pnbl = PhonenumberHelper.getNextAvailableInternalNumber();
		log.debug("Added internal number "+ pnbl+" because groups must have an internal number.");
		ExtendedGroup extendedGroup = new ExtendedGroup();
		extendedGroup.setDescription(name);
		extendedGroup.setPassword(newGroupPassword());
		extendedGroup.setLoginNumber(accountHandler.getNextLogin(4, 8));
		extendedGroup.setIntPhoneNumber(pnbl);
		groupHandler.createGroup(extendedGroup);
		return extendedGroup;
	}

	private static String newGroupPassword() {
		// A random signed int as decimal text, so the password may start with a minus sign.
		return String.valueOf(PASSWORD_RANDOM.nextInt());
	}

	/**
	 * Compares group names ignoring case and any space after a comma, so "CN=Sales, OU=Staff"
	 * matches "cn=sales,ou=staff"; other whitespace still counts.
	 */
	public static boolean isMemberOf(FpADUser user, String group) {
		List<String> assignedGroups = user.getMemberOf();
		for (String g : assignedGroups) {
			if (g.replaceAll(", ", ",").equalsIgnoreCase(
					group.replaceAll(", ", ","))) {
				return true;
			}
		}
		return false;
	}


}
