/*
 * Matches a list of directory users against the phone system's local person and group accounts,
 * then applies the resulting account, number and group changes. The constructor fetches the
 * handlers and calls update. update takes snapshots of the local person and group accounts and the
 * known sAMAccountNames. It then indexes the directory users by lowercased mail, by sAMAccountName
 * and by phone number. Numbers listed by more than one directory user are copied into a separate
 * group map and removed from each of those users. The lookup methods match accounts in both
 * directions against these snapshots, so update must run again after the directory list or the
 * local accounts change. The other methods save numbers, rename users, create ring-all groups and
 * set group membership, several of them followed by federation and admin-updated events.
 */
package de.zendalio.starface6.module.usertemplate;

import de.vertico.starface.persistence.connector.FastAgiHandler;

import de.starface.bo.callhandling.updater.events.UserAdminUpdatedEvent;
import de.starface.ch.routing.service.account.RingAllGroupService;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.events.StarfaceEventService;
import de.vertico.starface.CATManager;
import de.vertico.starface.federation.FederationManager;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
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

public class SfAdUserHelper
{
  /**
   * One shared generator for every group password made by generateGroupPassword.
   */
  private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();
  private List<FpADUser> adUserList;
  private List<Account> sfUserList;
  private List<Account> sfGroupList;
  /**
   * Keyed by lowercased mail; when two directory users share a mail, the later one in the list
   * wins.
   */
  private HashMap<String, FpADUser> emailToAdUserMap;
  /**
   * Keyed by sAMAccountName as given; on duplicates the last user in the list wins.
   */
  private HashMap<String, FpADUser> samToAdUserMap;
  /**
   * Maps each non-null number to every directory user that listed it, duplicates included.
   */
  private HashMap<String, List<FpADUser>> numberToAdUserMap;
  /**
   * Holds only numbers listed by two or more users; each value is the same list object stored in
   * numberToAdUserMap.
   */
  private HashMap<String, List<FpADUser>> numberToGroupUserMap;
  /**
   * sAMAccountNames the account handler already knows, checked before the per-name account id
   * lookup in getSfUserForAdUser.
   */
  private HashSet<String> sfSamAccounts;
  private PersonAndAccountHandler accountHandler;
  private GroupHandler groupHandler;
  private CATConnectorPGSQL catConnector;
  private StarfaceComponentProvider componentProvider;
  private Log log;
  
  public SfAdUserHelper(List<FpADUser> adUserList, Log log)
  {
    this.log = log;
    this.componentProvider = StarfaceComponentProvider.getInstance();
    this.accountHandler = StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class);
    this.groupHandler = CATManager.getInstance().getGroupHandler();
    this.catConnector = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
    // Must come last, because update reads accountHandler and log, which are set above.
    update(adUserList);
  }
  
  /**
   * Replaces every index and snapshot instead of merging into them, and it changes the passed
   * users by stripping their shared numbers.
   */
  public void update(List<FpADUser> userList)
  {
    this.log.debug("Updating internal user state.");
    this.adUserList = userList;
    this.emailToAdUserMap = new HashMap<String, FpADUser>(this.adUserList.size());
    this.samToAdUserMap = new HashMap<String, FpADUser>(this.adUserList.size());
    // The total count of system numbers only sets the starting capacity; it does not limit the
    // map.
    this.numberToAdUserMap = new HashMap<String, List<FpADUser>>(PhonenumberHelper.getAllNumbers().size());
    this.numberToGroupUserMap = new HashMap<String, List<FpADUser>>(PhonenumberHelper.getAllNumbers().size());
    this.sfUserList = this.accountHandler.getLocalAccounts(PersonAndAccountHandler.AccountType.PERSON);
    this.sfGroupList = this.accountHandler.getLocalAccounts(PersonAndAccountHandler.AccountType.GROUP);
    this.sfSamAccounts = new HashSet<String>(this.sfUserList.size());
    this.sfSamAccounts.addAll(this.accountHandler.getAllSamAccountNames());
    for (FpADUser fpADUser : this.adUserList)
    {
      // getMail must not return null here, because toLowerCase is called on it without a check.
      String emailAddress = fpADUser.getMail().toLowerCase();
      String samAccountName = fpADUser.getsAMAccountName();
      
      this.emailToAdUserMap.put(emailAddress, fpADUser);
      this.samToAdUserMap.put(samAccountName, fpADUser);
      for (String number : fpADUser.getAllPhoneNumbers())
      {
        // Null entries in a user's number list are skipped, so they never become map keys.
        if (number == null) {
          continue;
        }
        List<FpADUser> mapping = this.numberToAdUserMap.get(number);
        if (mapping == null)
        {
          mapping = new ArrayList<FpADUser>();
          this.numberToAdUserMap.put(number, mapping);
        }
        mapping.add(fpADUser);
      }
    }
    this.log.debug("Resolving duplicate numbers.");
    // Example: if users A and B both list 200, the group map gets 200→[A,B] and 200 is removed
    // from A and B. numberToAdUserMap still keeps 200→[A,B], so isNumberAssignedToAdUser still
    // reports it as assigned.
    for (String number : this.numberToAdUserMap.keySet())
    {
      List<FpADUser> mappedUsers = this.numberToAdUserMap.get(number);
      if (mappedUsers.size() > 1)
      {
        this.numberToGroupUserMap.put(number, mappedUsers);
        for (FpADUser fpADUser : mappedUsers)
        {
          this.log.debug("Removing phone number " + number + " from user " + fpADUser.getsAMAccountName() + " because number is assigned multiple times.");
          fpADUser.removeNumber(number);
        }
      }
    }
  }
  
  public Map<String, List<FpADUser>> getNumberToAdUserMapping()
  {
    // Returns the live map, not a copy; callers that change it change this helper's state.
    return this.numberToAdUserMap;
  }
  
  public Map<String, List<FpADUser>> getNumberToGroupUserMapping()
  {
    return this.numberToGroupUserMap;
  }
  
  /**
   * Collects local person accounts for which getAdUserForSfUser finds no directory user.
   */
  public List<Account> getAllStarfaceOnlyUserAccounts(boolean includeAdmins)
  {
    List<Account> sfOnly = new ArrayList<Account>();
    for (Account account : this.sfUserList)
    {
      FpADUser adUser = getAdUserForSfUser(account);
      if (adUser == null)
      {
        // This reduces to includeAdmins or not admin; the admin permission is queried only when
        // includeAdmins is false.
        if ((includeAdmins) || ((!includeAdmins) && (!this.accountHandler.hasAdminPermission(account.getId())))) {
          sfOnly.add(account);
        }
      }
    }
    return sfOnly;
  }
  
  public List<FpADUser> getAllAdOnlyUsers()
  {
    // The set removes duplicate entries, and the list built from it has no defined order.
    Set<FpADUser> adOnly = new HashSet<FpADUser>();
    for (FpADUser fpADUser : this.adUserList)
    {
      Integer sfUser = getSfUserForAdUser(fpADUser);
      if (sfUser == null) {
        adOnly.add(fpADUser);
      }
    }
    return new ArrayList<FpADUser>(adOnly);
  }
  
  public List<FpADUser> getAllAdUsersWithoutPrimaryInternalNumber()
  {
    Set<FpADUser> nonPiUsers = new HashSet<FpADUser>();
    for (FpADUser fpADUser : this.adUserList) {
      // Both a null and an empty primary internal number count as missing.
      if ((fpADUser.getPrimaryIntNumber() == null) || (fpADUser.getPrimaryIntNumber().isEmpty())) {
        nonPiUsers.add(fpADUser);
      }
    }
    return new ArrayList<FpADUser>(nonPiUsers);
  }
  
  public List<FpADUser> getAllAdAdminUsers()
  {
    Set<FpADUser> adminUsers = new HashSet<FpADUser>();
    for (FpADUser fpADUser : this.adUserList) {
      if (fpADUser.isAdmin()) {
        adminUsers.add(fpADUser);
      }
    }
    return new ArrayList<FpADUser>(adminUsers);
  }
  
  public List<FpADUser> getAllAdNonAdminUsers()
  {
    Set<FpADUser> nonAdminUsers = new HashSet<FpADUser>();
    for (FpADUser fpADUser : this.adUserList) {
      if (!fpADUser.isAdmin()) {
        nonAdminUsers.add(fpADUser);
      }
    }
    return new ArrayList<FpADUser>(nonAdminUsers);
  }
  
  /**
   * Three passes insert admins, then users without a primary internal number, then non-admins. A
   * LinkedHashMap keeps the first insertion position when a key is put again. So the order is
   * admins, then non-admins lacking a primary internal number, then the remaining non-admins.
   * Within each group the order follows HashSet iteration. Users with no local account are left
   * out.
   */
  public LinkedHashMap<FpADUser, Integer> getAllSfAndAdUsers()
  {
    LinkedHashMap<FpADUser, Integer> allSfAndAdUsers = new LinkedHashMap<FpADUser, Integer>(this.adUserList.size());
    for (FpADUser adUser : getAllAdAdminUsers())
    {
      Integer sfUser = getSfUserForAdUser(adUser);
      if (sfUser != null) {
        allSfAndAdUsers.put(adUser, sfUser);
      }
    }
    for (FpADUser adUser : getAllAdUsersWithoutPrimaryInternalNumber())
    {
      Integer sfUser = getSfUserForAdUser(adUser);
      if (sfUser != null) {
        allSfAndAdUsers.put(adUser, sfUser);
      }
    }
    for (FpADUser adUser : getAllAdNonAdminUsers())
    {
      Integer sfUser = getSfUserForAdUser(adUser);
      if (sfUser != null) {
        allSfAndAdUsers.put(adUser, sfUser);
      }
    }
    return allSfAndAdUsers;
  }
  
  /**
   * Tries the cached sAMAccountName first. If that name is missing, empty or unknown in the
   * directory index, it falls back to the person's lowercased email. It returns null when neither
   * the sAMAccountName nor the email finds a directory user, or when the account has no person.
   */
  public FpADUser getAdUserForSfUser(Account sfUser)
  {
    this.log.trace("getAdUserForSfUser: " + sfUser.getId());
    
    String samAccountName = this.accountHandler.getSamAccountNameForAccountIdCached(sfUser.getId());
    if ((samAccountName != null) && (!samAccountName.isEmpty()))
    {
      FpADUser adUser = this.samToAdUserMap.get(samAccountName);
      if (adUser != null) {
        return adUser;
      }
    }
    Person person = this.accountHandler.getPersonByAccountid(sfUser.getId());
    if (person != null)
    {
      String email = person.getEmailFromPersonData().toLowerCase();
      
      this.log.trace("Searching user by email " + email);
      return this.emailToAdUserMap.get(email);
    }
    return null;
  }
  
  /**
   * When the sAMAccountName is known locally, only that path is tried: an account id of 0 or less
   * returns null without trying email. Otherwise the mail is passed as given, and the first
   * account id returned wins.
   */
  public Integer getSfUserForAdUser(FpADUser adUser)
  {
    if (this.sfSamAccounts.contains(adUser.getsAMAccountName()))
    {
      int accountId = this.accountHandler.getAccountIdForSamAccountName(adUser.getsAMAccountName());
      if (accountId > 0) {
        return accountId;
      }
    }
    else
    {
      List<Integer> accounts = this.accountHandler.getLocalAccountsForEMail(adUser.getMail());
      if (accounts.size() > 0) {
        return accounts.get(0);
      }
    }
    return null;
  }
  
  public List<Account> getAllStarfaceGroups()
  {
    return this.sfGroupList;
  }
  
  /**
   * Checks groups before users, so a number held by both returns the group. Each account costs two
   * number-list queries. The group and user queries differ in their third flag. Matching relies on
   * PhoneNumberBean equality through contains.
   */
  public Account getStarfaceAccountWithPhonenumber(PhoneNumberBean phoneNumber)
  {
    for (Account group : this.sfGroupList)
    {
      // Iterates the cached sfGroupList, which getGroupAccountWithPhoneNumber replaces whenever it
      // runs.
      List<PhoneNumberBean> internalList = this.catConnector.getNumberList4AccountId(group.getId(), CATConnectorPGSQL.TelephoneNumberType.INTERNAL, true, false);
      List<PhoneNumberBean> externalList = this.catConnector.getNumberList4AccountId(group.getId(), CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, true, false);
      if ((internalList.contains(phoneNumber)) || (externalList.contains(phoneNumber))) {
        return group;
      }
    }
    for (Account user : this.sfUserList)
    {
      List<PhoneNumberBean> internalList = this.catConnector.getNumberList4AccountId(user.getId(), CATConnectorPGSQL.TelephoneNumberType.INTERNAL, false, false);
      List<PhoneNumberBean> externalList = this.catConnector.getNumberList4AccountId(user.getId(), CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, false, false);
      if ((internalList.contains(phoneNumber)) || (externalList.contains(phoneNumber))) {
        return user;
      }
    }
    return null;
  }
  
  public boolean isNumberAssignedToAdUser(PhoneNumberBeanLite phoneNumber)
  {
    String number = phoneNumber.getPhoneNumber();
    // Compares only the number string, and duplicate numbers still count because update never
    // removes them from this map.
    return this.numberToAdUserMap.containsKey(number);
  }
  
  public Set<String> getAdAssignedPhoneNumbers()
  {
    // A live key view: removing a number from it also removes that mapping from the map.
    return this.numberToAdUserMap.keySet();
  }
  
  public Set<String> getSfAssignedPhoneNumbers()
  {
    // Builds a fresh set on each call from every number PhonenumberHelper lists.
    Set<String> sfnumbers = new HashSet<String>();
    List<PhoneNumberBeanLite> numbers = PhonenumberHelper.getAllNumbers();
    for (PhoneNumberBeanLite phoneNumberBeanLite : numbers) {
      sfnumbers.add(phoneNumberBeanLite.getPhoneNumber());
    }
    return sfnumbers;
  }
  
  public boolean persistPhoneNumbersForUser(Collection<PhoneNumberBean> phoneNumbers, FpADUser user)
  {
    // The account-updated event is fired whether or not saving succeeded; only the return value
    // reports failure.
    boolean success = this.catConnector.savePhoneNumbers(phoneNumbers, user.getStarfaceAccount());
    fireAccountUpdatedEvent(user.getStarfaceAccount());
    
    return success;
  }
  
  public boolean persistPhoneNumbersForUser(Collection<PhoneNumberBean> phoneNumbers, Account account)
  {
    boolean success = this.catConnector.savePhoneNumbers(phoneNumbers, account.getId());
    fireAccountUpdatedEvent(account.getId());
    return success;
  }
  
  /**
   * Informs the federation manager first, then publishes an admin event flagging user data,
   * numbers, phones and rights as changed.
   */
  public void fireAccountUpdatedEvent(int account)
  {
    FederationManager fedManager = this.componentProvider.fetch(FederationManager.class);
    fedManager.accountUpdated(account);
    
    StarfaceEventService eventService = this.componentProvider.fetch(StarfaceEventService.class);
    UserAdminUpdatedEvent event = new UserAdminUpdatedEvent.Builder(account)
      .setUserDataChanged()
      .setPhoneNumbersChanged()
      .setPhonesChanged()
      .setRightsChanged()
      .build();
    eventService.publish(event, this.log);
  }
  
  public void markSfUsernameForRemoval(Account account)
  {
    UserData userData = this.accountHandler.getUserDataByPersonId(this.accountHandler.getPersonByAccountid(account.getId()).getId());
    // The prefix check makes repeated calls harmless: "Smith" becomes "- Smith" once and then
    // stays as it is.
    if (!userData.getFamilyName().startsWith("- "))
    {
      this.log.debug("Renaming \"" + userData.getFamilyName() + "\" to " + "\"- " + userData.getFamilyName() + "\"");
      userData.setFamilyName("- " + userData.getFamilyName());
    }
    // User data is saved even when the name already had the prefix.
    this.accountHandler.saveUserData(userData, true);
    
    StarfaceEventService eventService = this.componentProvider.fetch(StarfaceEventService.class);
    // Unlike fireAccountUpdatedEvent, this event leaves out the rights flag and does not call the
    // federation manager.
    UserAdminUpdatedEvent event = new UserAdminUpdatedEvent.Builder(account.getId())
      .setUserDataChanged()
      .setPhoneNumbersChanged()
      .setPhonesChanged()
      .build();
    eventService.publish(event, this.log);
  }
  
  /**
   * Finds the group owning the number, or creates one, then appends the user as an available
   * member unless the user is already an agent. This method fires no account or group events
   * itself.
   */
  public void addUserToGroupWithPhoneNumber(Integer user, String phoneNumber)
  {
    this.log.debug("User account " + user + " should be member of a group with phone number " + phoneNumber);
    
    ExtendedGroup extendedGroup = null;
    
    Account groupAccount = getGroupAccountWithPhoneNumber(phoneNumber);
    int groupId = -1;
    if (groupAccount == null)
    {
      extendedGroup = addGroupForPhoneNumber(phoneNumber);
      if (extendedGroup == null)
      {
        this.log.error("Group could not be added for number " + phoneNumber + ". Skipping this!");
        
        // Stops with nothing changed when no group exists and none could be created.
        return;
      }
      groupId = extendedGroup.getAccountId();
    }
    else
    {
      groupId = groupAccount.getId();
      
      // Group account ids and logical group ids differ, so the account id is converted before the
      // group is loaded.
      extendedGroup = this.groupHandler.getGroupById(this.groupHandler.getGroupIdForGroupAccountId(groupId));
    }
    FastAgiHandler agiHandler = this.componentProvider.fetch(FastAgiHandler.class);
    List<Integer> users = agiHandler.getAgents4GroupId(groupId, false, false);
    if (!users.contains(user))
    {
      ExtendedUserData extendedUserData = this.accountHandler.getExtendedUserDataById(user);
      
      GroupUserSetting setting = new GroupUserSetting();
      setting.setAvailable(true);
      setting.setGroup(extendedGroup);
      setting.setUserData(extendedUserData);
      // The position equals the count of existing settings, so a group with 3 settings gives the
      // new member position 3.
      setting.setPosition(this.groupHandler.getGroupUserSettingListForGroupId(groupId).size());
      
      this.groupHandler.saveGroupUserSetting(setting);
      
      this.log.debug("User account " + user + " (" + extendedUserData.getFirstName() + " " + extendedUserData.getFamilyName() + ") " + " successfully added to group " + extendedGroup.getDescription() + " with phone number " + phoneNumber);
    }
    else
    {
      this.log.debug("User account " + user + " is already a member of the group.");
    }
  }
  
  /**
   * Computes the difference between the wanted and the current membership. Example: wanted
   * accounts [1,2,3] and current [2,4] give additions [1,3] and removals [4]. Members in both
   * lists, here 2, are left alone and get no event.
   */
  protected void setUsersForGroup(ExtendedGroup group, List<FpADUser> users)
  {
    ArrayList<Integer> allUserAccountsForGroup = new ArrayList<Integer>();
    for (FpADUser user : users)
    {
      this.log.debug("Adding user " + user.getFirstName() + " " + user.getLastName() + " (" + user.getMail() + ")");
      
      allUserAccountsForGroup.add(user.getStarfaceAccount());
    }
    List<Integer> currentUserAccountsForGroup = this.groupHandler.getAccountsForGroup(group.getAccountId());
    
    List<Integer> usersToAdd = new ArrayList<Integer>(allUserAccountsForGroup);
    List<Integer> usersToRemove = new ArrayList<Integer>(currentUserAccountsForGroup);
    usersToAdd.removeAll(currentUserAccountsForGroup);
    usersToRemove.removeAll(allUserAccountsForGroup);
    // Uses the logical group id here, while the current membership above was read by group account
    // id.
    this.groupHandler.changeMemberAssignmentsForGroup(group.getId(), usersToAdd, usersToRemove, Collections.EMPTY_LIST);
    
    fireGroupChangedEvents(usersToAdd);
    fireGroupChangedEvents(usersToRemove);
  }
  
  /**
   * For each account it calls the federation manager and publishes a groups-changed event; an
   * empty list does nothing.
   */
  private void fireGroupChangedEvents(List<Integer> userAccounts)
  {
    for (Integer account : userAccounts)
    {
      FederationManager fedManager = StarfaceComponentProvider.getInstance().fetch(FederationManager.class);
      fedManager.accountUpdated(account);
      
      StarfaceEventService eventService = StarfaceComponentProvider.getInstance().fetch(StarfaceEventService.class);
      UserAdminUpdatedEvent event = new UserAdminUpdatedEvent.Builder(account).setGroupsChanged().build();
      eventService.publish(event, this.log);
    }
  }
  
  /**
   * Scans every group and returns the first whose description equals the name exactly,
   * case-sensitive; returns null if none does.
   */
  public Group getGroupWithName(String name)
  {
    this.log.debug("Checking if a group with name " + name + " exists");
    
    List<Group> groupList = this.groupHandler.getGroups();
    for (Group group : groupList) {
      if (group.getDescription().equals(name)) {
        return group;
      }
    }
    return null;
  }
  
  public Account getGroupAccountWithPhoneNumber(String number)
  {
    if (number == null) {
      return null;
    }
    this.log.debug("Checking if a group with phone number " + number + " exists");
    
    // Refreshes the cached group list as a side effect, so getAllStarfaceGroups and
    // getStarfaceAccountWithPhonenumber see the new list afterwards.
    this.sfGroupList = this.accountHandler.getLocalAccounts(PersonAndAccountHandler.AccountType.GROUP);
    for (Account group : this.sfGroupList)
    {
      List<PhoneNumberBean> internalList = this.catConnector.getNumberList4AccountId(group.getId(), CATConnectorPGSQL.TelephoneNumberType.INTERNAL, true, false);
      for (PhoneNumberBean phoneNumberBean : internalList) {
        if (number.equals(phoneNumberBean.getPhoneNumber()))
        {
          this.log.debug("Yep!");
          return group;
        }
      }
      // The external list is queried only when no internal number of this group matched.
      List<PhoneNumberBean> externalList = this.catConnector.getNumberList4AccountId(group.getId(), CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, true, false);
      for (PhoneNumberBean phoneNumberBean : externalList) {
        if (number.equals(phoneNumberBean.getPhoneNumber()))
        {
          this.log.debug("Yep!");
          return group;
        }
      }
    }
    this.log.debug("Nope... no such group!");
    
    return null;
  }
  
  /**
   * Returns an existing group holding the number instead of creating a second one. That result may
   * be null when the group data cannot be loaded. It also returns null when the number is
   * unavailable or of another type. A new group gets the description AdGroup_ plus the number, a
   * random password, a login number and the ring-all service.
   */
  public ExtendedGroup addGroupForPhoneNumber(String phoneNumber)
  {
    this.log.debug("Trying to add group \"AdGroup_" + phoneNumber + "\"" + " with phone number " + phoneNumber);
    
    Account existingGroup = getGroupAccountWithPhoneNumber(phoneNumber);
    if (existingGroup != null)
    {
      int logicalGroupId = this.groupHandler.getGroupIdForGroupAccountId(existingGroup.getId());
      ExtendedGroup existingExtGroup = this.groupHandler.getGroupById(logicalGroupId);
      if (existingExtGroup != null)
      {
        this.log.trace("ExistingGroup ID: " + existingGroup.getId());
        this.log.debug("Ugh! there is already a group with this number: " + existingExtGroup.getDescription());
      }
      else
      {
        this.log.error("There seems to be an existing group with id " + existingGroup.getId() + " for which we could not retrieve the ExtendedGroup data. Are there inconsistencies?");
      }
      return existingExtGroup;
    }
    if (!PhonenumberHelper.INSTANCE.isAvailableNumber(phoneNumber))
    {
      this.log.debug("Failed! Because the number " + phoneNumber + " is not available (maybe assigned elsewhere).");
      
      return null;
    }
    ExtendedGroup extendedGroup = new ExtendedGroup();
    extendedGroup.setDescription("AdGroup_" + phoneNumber);
    extendedGroup.setPassword(generateGroupPassword());
    
    extendedGroup.setLoginNumber(this.accountHandler.getNextLogin(4, 8));
    
    PhoneNumberBeanLite pnbl = PhonenumberHelper.INSTANCE.getPhoneNumberBeanLiteForNumber(phoneNumber);
    // Every non-null result of this switch sets an internal number; an external number alone also
    // takes the next free internal number.
    switch (pnbl.getType())
    {
    case INTERNAL: 
      extendedGroup.setIntPhoneNumber(pnbl);
      
      break;
    case EXTERNAL: 
      extendedGroup.setExtPhoneNumber(pnbl);
      
      PhoneNumberBeanLite forcedInternalNumber = PhonenumberHelper.getNextAvailableInternalNumber();
      extendedGroup.setIntPhoneNumber(forcedInternalNumber);
      
      this.log.debug("Added internal number " + forcedInternalNumber.getPhoneNumber() + " because groups must have an internal number.");
      
      break;
    default: 
      this.log.debug("Failed! Because the requested phone number is neither internal nor external.");
      
      // Returns before any group is created, so nothing is left half-built.
      return null;
    }
    ExtendedGroup createdGroup = this.groupHandler.createGroup(extendedGroup);
    // The service is set by group account id on the group the handler returned, not on the unsaved
    // bean.
    this.groupHandler.setServiceName4Group(createdGroup.getAccountId(), RingAllGroupService.class.getName());
    
    return createdGroup;
  }
  
  /**
   * Returns the existing group when the description matches; otherwise it creates one named as
   * given, using the next free internal number.
   */
  public ExtendedGroup addGroup(String name)
  {
    this.log.debug("Trying to add group \"" + name + "\"");
    
    Group existingGroup = getGroupWithName(name);
    if (existingGroup != null)
    {
      this.log.debug("Ugh! there is already a group with this name");
      // Here the id from Group is passed straight to getGroupById without an account-id
      // conversion.
      return this.groupHandler.getGroupById(existingGroup.getId());
    }
    PhoneNumberBeanLite pnbl = PhonenumberHelper.getNextAvailableInternalNumber();
    this.log.debug("Added internal number " + pnbl.getPhoneNumber() + " because groups must have an internal number.");
    
    ExtendedGroup extendedGroup = new ExtendedGroup();
    extendedGroup.setDescription(name);
    extendedGroup.setPassword(generateGroupPassword());
    
    extendedGroup.setLoginNumber(this.accountHandler.getNextLogin(4, 8));
    
    extendedGroup.setIntPhoneNumber(pnbl);
    extendedGroup = this.groupHandler.createGroup(extendedGroup);
    this.groupHandler.setServiceName4Group(extendedGroup.getAccountId(), RingAllGroupService.class.getName());
    
    return extendedGroup;
  }
  
  /**
   * The password is the decimal form of a random int, so it may have a leading minus sign.
   */
  private static String generateGroupPassword()
  {
    return String.valueOf(PASSWORD_RANDOM.nextInt());
  }
  
  /**
   * Compares group names ignoring case and treating ", " as ",": "CN=Sales, OU=Staff" matches
   * "cn=sales,ou=staff". Only a comma followed by one space is normalized.
   */
  public static boolean isMemberOf(FpADUser user, String group)
  {
    List<String> assignedGroups = user.getMemberOf();
    for (String g : assignedGroups) {
      if (g.replaceAll(", ", ",").equalsIgnoreCase(group.replaceAll(", ", ","))) {
        return true;
      }
    }
    return false;
  }
}
