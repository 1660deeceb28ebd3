/*
 * Synchronizes Active Directory users into STARFACE as a module function. execute loads the AD
 * configuration from the database, binds with the pre-configured user, fetches the users of the
 * two configured groups and hands them to SfAdUserHelper, which sorts accounts into STARFACE-only,
 * both, and AD-only sets. STARFACE-only accounts are logged, have their numbers trimmed and are
 * marked for removal, while the other two sets go through Synchronizer.mergeAndCommit. Groups from
 * the module configuration and from shared internal numbers are then written and Asterisk is
 * reloaded. Per-run state lives in instance fields, and the directory connection is closed however
 * the run ends.
 */
package de.zendalio.starface6.module.usertemplate;

import de.starface.core.asterisk.config.HintConfWriter;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.activedirectory.config.ADConfig;
import de.starface.core.component.activedirectory.config.ADConfigurator;
import de.vertico.starface.helpers.AsteriskUtils;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.OpenfireDataHandler;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Account;
import de.vertico.starface.persistence.databean.core.ExtendedGroup;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Person;
import de.vertico.starface.persistence.databean.core.PhoneNumberBean;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Private, so the function is only callable from within the module's own flows.
 */
@Function(visibility = Visibility.Private, 
	rookieFunction = true, 
	description = "Adds AD users to STARFACE"
)

public class AdImport implements IBaseExecutable {
	
	@InputVar(label = "UserGroup", description = "")
	public String starfaceUserGroup = "";
	
	@InputVar(label = "AdminUserGroup", description = "")
	public String adminUserGroup = "";
	
	@InputVar(label = "iFmcImport", description = "")
	public boolean iFmcImport = false;
	
	/**
	 * Keys are STARFACE group names to create, values are the AD group tested with
	 * SfAdUserHelper.isMemberOf; empty keys are skipped, and the map must be non-null because
	 * execute iterates it without a check.
	 */
	@InputVar(label = "GroupAssignments", description = "")
	public Map<String, String> groupAssignments;
	
	@InputVar(label = "useInternalNumberAsLoginId", description = "")
	public boolean useInternalNumberAsLoginId = false;
	
	/**
	 * Filled at the start of each execute call and only read during that same run.
	 */
	ADConfig adConfig;
	FpADLdapSecurityProvider adProvider;
	PersonAndAccountHandler personAndAccountHandler;
	CATConnectorPGSQL conn;
	IRuntimeEnvironment context;
	Log log;
	List<FpADUser> users;
	
	/**
	 * synchronized serializes runs on this instance, since each run overwrites the shared fields
	 * below.
	 */
	@Override
	public synchronized void execute(IRuntimeEnvironment context) throws Exception {
		this.log = context.getLog();
		this.context = context;
		this.personAndAccountHandler = context.provider().fetch(PersonAndAccountHandler.class);
		this.conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
		ADConfigurator adConfigurator = context.provider().fetch(ADConfigurator.class);
		this.adConfig = adConfigurator.loadConfigFromDB();
		this.adProvider = new FpADLdapSecurityProvider(adConfig, log);
		
		try {
			this.adProvider.connect();
			// Authentication needs the connection opened on the previous line.
			this.adProvider.authenticate(adConfigurator.loadPreConfiguredUserFromDB());
			// Kept in a field because the group-assignment loop scans this same list again.
			this.users = this.adProvider.getAllMatchingUsers(this.starfaceUserGroup, this.adminUserGroup);
			SfAdUserHelper sfAdUserHelper = new SfAdUserHelper(this.users, log);
			
			// handle STARFACE-only users
			List<Account> starfaceOnlyUserAccounts = sfAdUserHelper.getAllStarfaceOnlyUserAccounts(false);
			Synchronizer syncer = new Synchronizer(this.log, this.iFmcImport);
			log.info("The following STARFACE users do not exist in ActiveDirectory, have no admin permission and are candidates for MANUAL removal:");
			for(Account account : starfaceOnlyUserAccounts) {
				Person person = personAndAccountHandler.getPersonByAccountid(account.getId());
				log.info(" - " + person.getFirstname() + " " + person.getFamilyname() + " (ID: " + person.getId() + ", Email: " + person.getEmailFromPersonData() + ")");
				
				// handle phone numbers
				// 1. get extended user data of the starface-only user 
				ExtendedUserData eud = personAndAccountHandler.getExtendedUserDataById((int) person.getAccountid());
				// Without extended data the numbers are left untouched, but the account is still
				// marked for removal below.
				if(eud != null) {
					PhoneNumberBeanLite internalNumber = eud.getIntPhoneNumber();
					PhoneNumberBeanLite externalNumber = eud.getExtPhoneNumber();
					
					// if the internal number of this sf-only starface user is already assigned to an ad-managed user, the
					// number cannot be used for the ad-managed user. Display a warning here.
					if(internalNumber != null && sfAdUserHelper.isNumberAssignedToAdUser(internalNumber)) {
						// Only a warning: the colliding internal number stays with this user and
						// is not reassigned.
						log.warn("   WARNING: An ActiveDirectory user will not be imported or cannot be assigned the number " + internalNumber.getPhoneNumber() + " because of this user (internal number collision). Delete the STARFACE user or change his/her internal phone number.");
					}
					// if the external number of this sf-only starface user is already assigned to an ad-managed user,
					// drop it from the user data
					if(externalNumber != null && sfAdUserHelper.isNumberAssignedToAdUser(externalNumber)) {
						eud.setExtPhoneNumber(null);
					}
					// keep only the internal number
					ArrayList<PhoneNumberBean> remainingNumbers = new ArrayList<PhoneNumberBean>();
					// The list holds just the internal number, paired with the default
					// call-handling service, so that is all persistPhoneNumbersForUser receives
					// for this account.
					remainingNumbers.add(PhonenumberHelper.getPhoneNumberBeanForPNBL(internalNumber, PhonenumberHelper.getDefaultCallHandlingServiceBean()));
					sfAdUserHelper.persistPhoneNumbersForUser(remainingNumbers, account);
				}
				
				// mark the user for removal
				sfAdUserHelper.markSfUsernameForRemoval(account);
			}
			// Called once after the removal loop and before any merge runs.
			PhonenumberHelper.INSTANCE.update();
			
			// handle STARFACE + AD users
			LinkedHashMap<FpADUser, Integer> sfAndAdUserAccounts = sfAdUserHelper.getAllSfAndAdUsers();
			log.info("The following users are STARFACE and ActiveDirectory users and will now be synchronized:");
			
			// A LinkedHashMap keeps insertion order, so accounts are merged in the order the
			// helper collected them.
			for(FpADUser sfAdUser : sfAndAdUserAccounts.keySet()) {
				syncer.mergeAndCommit(sfAdUserHelper.getSfUserForAdUser(sfAdUser), sfAdUser, this.useInternalNumberAsLoginId);
			}

			// handle AD-only users
			List<FpADUser> adUserAccounts = sfAdUserHelper.getAllAdOnlyUsers();
			log.info("The following users are ActiveDirectory-only users and will now be added as STARFACE users:");
			for(FpADUser adUser : adUserAccounts) {
				// A null STARFACE user tells mergeAndCommit to create the account from the AD
				// data.
				syncer.mergeAndCommit(null, adUser, this.useInternalNumberAsLoginId);
			}

			
			// create groups
			ExtendedGroup group = null;
			log.info("The following groups will now be synchronized (based on module configuration):");
			// For example, the entry "Sales" -> "Sales-AD" creates or reuses the group Sales and
			// adds every fetched user for whom isMemberOf(u, "Sales-AD") holds.
			for(String name : this.groupAssignments.keySet()) {
				if(!name.isEmpty()) {
					log.info(" - " + name + " <- " + this.groupAssignments.get(name));
					group = sfAdUserHelper.addGroup(name);
					List<FpADUser> usersInGroup = new ArrayList<FpADUser> ();
					for(FpADUser u : this.users) {
						if(SfAdUserHelper.isMemberOf(u, this.groupAssignments.get(name))) {
							usersInGroup.add(u);
						}
					}
					// addGroup can return null, in which case membership for that name is skipped
					// and the loop continues.
					if(group != null) {
						sfAdUserHelper.setUsersForGroup(group, usersInGroup);
					}
				}
			}
			
			// automatically create groups for internal numbers that are dupes (e.g. if the same number is assigned to multiple users)
			log.info("The following groups will now be synchronized (based on duplicate number assignment):");
			// Each key is an internal number, and its list holds the AD users sharing it; every
			// number gets its own group.
			Map<String, List<FpADUser>> numberToGroupUserMap = sfAdUserHelper.getNumberToGroupUserMapping();
			for(String number : numberToGroupUserMap.keySet()) {
				log.info(" - " + number + ":");
				group = sfAdUserHelper.addGroupForPhoneNumber(number);
				if(group != null) {
					sfAdUserHelper.setUsersForGroup(group, numberToGroupUserMap.get(number));
				}
			}

			// finish: write the hint config and reload asterisk
			HintConfWriter.writeConfig();
			// Runs after the hint config is written, so the reload picks up the new configuration
			// together with the merged accounts and groups.
			AsteriskUtils.reloadSipAndIax();
			AsteriskUtils.reloadExtensions();
			
			// Runs last and only when every earlier step succeeded, because an exception skips
			// straight to finally.
			context.provider().fetch(OpenfireDataHandler.class).writeAutorizedUsersProperty(true);
		}
		finally {
			// adProvider is built before the try, so it is non-null here; disconnect runs even
			// when connect or authentication threw.
			adProvider.disconnect();
			log.info("Synchronisation finished.");
		}
	}
	
	// removes phone number to service references that point to no account or to number id 0
	private void removeDanglingReferences() {
		// Stays null if driver loading or connecting fails, so finally only closes a connection
		// that was opened.
		Connection connection = null;
		try {
			// Loads the PostgreSQL JDBC driver so DriverManager can resolve the jdbc:postgresql
			// URL.
			Class.forName("org.postgresql.Driver");
            
			// The subquery joins numbers to their service rows and deletes the service rows whose
			// number has no accountid or has id 0, limited to service ids 1 and 17.
			String sqlCleanUp = "DELETE FROM telephonenumber2service WHERE telephonenumberid=ANY(SELECT t2s.telephonenumberid FROM telephonenumber2service AS t2s INNER JOIN telephonenumber AS t ON t2s.telephonenumberid=t.id LEFT OUTER JOIN telephonenumber2telephone AS t2t ON t2t.telephonenumberid=t.id WHERE (accountid IS NULL AND (serviceid=1 OR serviceid=17)) OR (t2s.telephonenumberid=0 AND (serviceid=1 OR serviceid=17)));";
			String dbUrl = "jdbc:postgresql://localhost/asterisk";
			connection = DriverManager.getConnection(dbUrl, "asterisk", "asterisk");
			Statement st = connection.createStatement();
			// executeUpdate returns the number of deleted rows, which is what gets logged.
			log.debug("Cleaning up " + st.executeUpdate(sqlCleanUp) + " dangling phone number references");
		}
		catch (Exception e) {
			// Errors are logged and swallowed, so a failed cleanup never interrupts the caller.
			log.error("An error occured while trying to remove dangling phone number references from the database:\n" + e.getMessage());
		}
		finally {
			if(connection != null) {
				try {
					// A failure while closing is ignored, since the cleanup result has already
					// been logged.
					connection.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
