/*
 * Connects to an Active Directory server over LDAP, can upgrade the link to TLS, binds a user, and
 * turns directory person entries into user records whose phone numbers are checked against the
 * telephone system's own numbers. The constructor validates the configuration, collects dialling
 * prefixes from the system's line settings and loads all internal and external numbers once;
 * cleanNumber and the validity checks share these. connect must run before authenticate or any
 * search, because only it sets ldapConnection, and disconnect closes it. getAllMatchingUsers
 * searches for persons, maps each entry, keeps members of the user or admin group and orders them
 * by role and primary internal number.
 */
package de.zendalio.starface6.module.usertemplate;

import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.SSLUtil;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.activedirectory.config.ADConfig;
import de.starface.core.component.activedirectory.config.ADUser;
import de.starface.core.component.activedirectory.config.ADValidator;
import de.starface.core.component.activedirectory.data.ADAttribute;
import de.starface.core.component.activedirectory.data.ADAttributeName;
import de.starface.core.component.activedirectory.exception.ADCannotSecureConnectionException;
import de.starface.core.component.activedirectory.exception.ADConnectionFailedException;
import de.starface.core.component.activedirectory.exception.ADInvalidConfigurationException;
import de.starface.core.component.activedirectory.exception.ADInvalidCredentialsException;
import de.vertico.starface.config.wire.forms.WireUnitBean;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.WireSettingsHandler;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
*
* Activities of this class are
* <ul>
* <li>establishing a connection to a Service Provider (LDAP Server)
* and encrypting the communication if required</li>
* <li>authenticating the Starface service user</li>
* <li>searching for matching entries in the directory</li>
* <li>disconnecting from the Service Provider</li>
* </ul>
*
*/

public class FpADLdapSecurityProvider
{
	private ADConfig config;
	/**
	 * Set by connectToServer and reset to null by disconnect; authenticate and the search methods
	 * dereference it without a null check.
	 */
	private LDAPConnection ldapConnection;
	private Log log;
	private WireSettingsHandler wireSettingsHandler;
	/**
	 * Holds each line's national preselection followed by its local preselection as one string.
	 * cleanNumber tries these before the local-only set.
	 */
	private HashSet<String> lineprefixesCcAc; // Starface line prefixes CcAc format
	private HashSet<String> lineprefixesAc; // Starface line prefixes Ac format
	/**
	 * The constructor replaces both lists with the database contents, and availableNumber scans
	 * them linearly for every lookup.
	 */
	private List<PhoneNumberBeanLite> allIntNumbers = Collections.emptyList();
	private List<PhoneNumberBeanLite> allExtNumbers = Collections.emptyList();
	
	
	@SuppressWarnings("static-access")
	public FpADLdapSecurityProvider(ADConfig config, Log log) throws ADInvalidConfigurationException
	{
		// Validation comes first, so an invalid configuration throws before any component is
		// fetched.
		ADValidator.tryValidate(config);
		this.config = config;
		this.log = log;
		
		wireSettingsHandler = StarfaceComponentProvider.getInstance().fetch(WireSettingsHandler.class);
		
		lineprefixesCcAc = new HashSet<String>();
		lineprefixesAc = new HashSet<String>();
		
		Vector<WireUnitBean> lines = wireSettingsHandler.getLineConfigs(false);
		
		for (WireUnitBean wireUnitBean : lines)
		{
			String nationalprefix = wireUnitBean.getNatPreselection();
			String localprefix = wireUnitBean.getLocPreselection();
			
			// A line is kept when either preselection is non-empty. For example, national "49"
			// with local "" still adds "49" to the combined set and "" to the local set.
			if (!(nationalprefix + localprefix).isEmpty()) 			// if both areacodes/numbers are empty, skip entry
			{
				log.trace("Considering line prefix " + nationalprefix + localprefix);
				lineprefixesCcAc.add(nationalprefix + localprefix);
				lineprefixesAc.add(localprefix);
			}
		}
		
		// The numbers are read once here, so numbers added to the system later are not seen by
		// this instance.
		CATConnectorPGSQL conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
		allIntNumbers = conn.getAllInternalNumbers();
		allExtNumbers = conn.getAllExternalNumbers();
	}
	
	
	/**
	 * Establishes a connection to the LDAP server and starts a TLS session if required.
	 * If any exception is thrown while establishing the connection to the LDAP server
	 * or securing the channel, the connection is closed and the exception is rethrown.
	 *
	 * @throws ADConnectionFailedException if either the connection was not possible or
	 * it was not possible to secure the communication channel.
	 */
	public void connect() throws ADConnectionFailedException
	{
		try
		{
			// The order matters: the connection has to exist before StartTLS can be sent over it.
			connectToServer();
			secureConnectionIfRequired();
		}
		catch (ADConnectionFailedException cfe)
		{
			// Closing here sets ldapConnection back to null, so a failed connect leaves no
			// half-open connection behind.
			disconnect();
			throw cfe;
		}
	}
	
		
	private void connectToServer() throws ADConnectionFailedException
	{
		// The library's failover set tries the configured servers in the order given and returns
		// the first connection that succeeds.
		FailoverServerSet servers = new FailoverServerSet(config.getServers());
		try
		{
			ldapConnection = servers.getConnection();
			
			if (!ldapConnection.isConnected())
			{
				log.error("Connecting to Active Directory failed.");
				throw new ADConnectionFailedException();
			}
			
			if (log.isWarnEnabled())
			{
				// If the connected address differs from the configured primary server, failover
				// happened, and the warning names the secondary server.
				if(config.getPrimaryServer().equalsIgnoreCase(ldapConnection.getConnectedAddress())==false)
				{
					log.warn("Connecting to the primary Active Directory server failed. Using secondary server " + config.getSecondaryServer());
				}
			}
			
			if (log.isDebugEnabled())
			{
				log.debug("Connecting to Active Directory was successful.");
			}
		}
		catch (LDAPException lde)
		{
			log.error("An exception was thrown while trying to connect to the Active Directory Servers " + servers + ": " + lde);
			throw new ADConnectionFailedException();
		}
	}
	

	private void secureConnectionIfRequired() throws ADCannotSecureConnectionException
	{
		// Without the secure-connection setting the connection stays unencrypted.
		if (config.getUseSecureConnection() == false)
		{
			return;
		}
		SSLUtil sslUtil = new SSLUtil();
		
		try {
			SSLContext sslContext = sslUtil.createSSLContext();
			// The server's certificate must name the host that was connected to.
			ldapConnection.getConnectionOptions().setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
			// StartTLS upgrades the already open connection in place rather than opening a new
			// one.
			ExtendedResult extendedResult = ldapConnection.processExtendedOperation(new StartTLSExtendedRequest(sslContext));
			
			if (extendedResult.getResultCode() != ResultCode.SUCCESS)
			{
				log.error("Connection cannot be secured");
				// The generic handler below also catches this exception, so it is logged a second
				// time and replaced by a fresh one.
				throw new ADCannotSecureConnectionException();
			}
			
			if (log.isDebugEnabled())
			{
				log.debug("Connection secured");
			}
		}
		catch(Exception e)
		{
			log.error("An exception was thrown while trying to secure the communication channel: " + e);
			throw new ADCannotSecureConnectionException();
		}
	}

	
	public void authenticate(ADUser user) throws ADInvalidCredentialsException
	{
		// The user is validated against the configured domain before anything is sent to the
		// server.
		ADValidator.tryValidate(user, config.getDomain());
		
		SimpleBindRequest bindRequest = new SimpleBindRequest(user.getUsername(), user.getPassword());
		
		try
		{
			// The bind runs on the shared connection, so it also changes which identity later
			// searches on that connection run as.
			BindResult bindResult = ldapConnection.bind(bindRequest);
			// The flag is set only when the bind returns a result; SUCCESS gives true and any
			// other code gives false.
			user.setAuthenticated(bindResult.getResultCode().equals(ResultCode.SUCCESS));
		}
		catch (LDAPException e)
		{
			// An LDAPException leaves the flag untouched, so the check below decides on whatever
			// value the user already had.
			log.error("An exception was thrown while trying to bind a username (" + user.getUsername() + ") with the LDAP Server: " + e);
		}
		
		if (user.isAuthenticated())
		{
			if (log.isDebugEnabled())
			{
				log.debug("User " + user.getUsername() + " successfully authenticated.");
			}
		}
		else
		{
			if (log.isInfoEnabled())
			{
				log.info("User " + user.getUsername() + " authentication failed.");
			}
			
			// Any outcome other than authenticated ends in this exception.
			throw new ADInvalidCredentialsException();
		}
	}
	
	
	public List<FpADUser> getAllMatchingUsers(String groupName, String adminGroup)
	{
		// The four bucket lists below are concatenated in a fixed order at the end of the method.
		List<FpADUser> allUsers = new LinkedList<FpADUser>();
		List<FpADUser> adminUsersWPi = new LinkedList<FpADUser>();
		List<FpADUser> usersWPi = new LinkedList<FpADUser>();
		List<FpADUser> adminUsersWoPi = new LinkedList<FpADUser>();
		List<FpADUser> usersWoPi = new LinkedList<FpADUser>();

		// The search matches every entry with objectClass "person" under the base DN.
		List<FpADSearchResultEntry> searchEntries = searchForMatchingEntries(new ADAttribute[] { new ADAttribute(ADAttributeName.OBJECT_CLASS, "person") });
		
		for (FpADSearchResultEntry entry : searchEntries)
		{
			FpADUser user = new FpADUser();
			
			List<String> values = entry.getAttributeValue(FpADAttributeName.USER_PRINCIPLE_NAME);
			// An entry without a user principal name is dropped silently, without being counted as
			// invalid.
			if ((values.size() == 0)
					|| (values.get(0) == null)
					|| (values.get(0).length() < 1))
			{
				continue;
			}
			user.setUsername(values.get(0));
			
			values = entry.getAttributeValue(FpADAttributeName.GIVEN_NAME);
			if ((values.size() == 0)
					|| (values.get(0) == null)
					|| (values.get(0).length() < 1))
			{
				// A missing given name, surname, account name or mail only marks the user invalid.
				// Number parsing still runs, and the user is logged and dropped at the validity
				// check.
				user.setValid(false);
			}
			else
			{
				user.setFirstName(values.get(0));
			}

			values = entry.getAttributeValue(FpADAttributeName.SUR_NAME);
			if ((values.size() == 0)
					|| (values.get(0) == null)
					|| (values.get(0).length() < 1))
			{
				user.setValid(false);
			}
			else
			{
				user.setLastName(values.get(0));
			}

			values = entry.getAttributeValue(FpADAttributeName.SAM_ACCOUNT_NAME);
			if ((values.size() == 0)
					|| (values.get(0) == null)
					|| (values.get(0).length() < 1))
			{
				user.setValid(false);
			}
			else
			{
				user.setsAMAccountName(values.get(0));
			}

			values = entry.getAttributeValue(FpADAttributeName.EMAIL);
			if ((values.size() == 0)
					|| (values.get(0) == null)
					|| (values.get(0).length() < 1))
			{
				user.setValid(false);
			}
			else
			{
				user.setMail(values.get(0));
			}

			
			HashSet<String> phoneNumbers = new HashSet<String>();
			HashSet<String> faxNumbers = new HashSet<String>();
			HashSet<String> iFmcNumbers = new HashSet<String>();

			values = entry.getAttributeValue(FpADAttributeName.TELEPHONE_NUMBER);
			if ((values.size() > 0)
					&& (values.get(0) != null))
			{
				String pn = cleanNumber(values.get(0));
				log.trace("Telephone: " + pn);
				// The first telephone value becomes the primary external number only if, after
				// cleaning, it equals a known external number.
				if (isValidExternalNumber(pn))
				{
					user.setPrimaryExtNumber(pn);
				}
				else
				{
					log.debug("Invalid external phone number: " + pn);
				}
			}
			
			values = entry.getAttributeValue(FpADAttributeName.OTHER_TELEPHONE);
			if ((values.size() > 0)
					&& (values.get(0) != null))
			{
				log.trace("Other Telephone: " + values);
				for (String n : values)
				{
					String cNumber = cleanNumber(n);
					// Other telephone values that equal the primary external number are skipped.
					// The rest go into a pool that is sorted into internal and external numbers
					// below.
					if ((user.getPrimaryExtNumber() != null)
							&& (user.getPrimaryExtNumber().equals(cNumber)))
					{
						continue;
					}
					phoneNumbers.add(cNumber);
				}
			}
			
			values = entry.getAttributeValue(FpADAttributeName.IP_PHONE);
			if ((values.size() > 0)
					&& (values.get(0) != null))
			{
				log.trace("IP Phone: " + values);
				for (String n : values)
				{
					String cNumber = cleanNumber(n);
					
					if ((user.getPrimaryExtNumber() != null)
							&& (user.getPrimaryExtNumber().equals(cNumber)))
					{
						continue;
					}
					phoneNumbers.add(cNumber);
				}
			}
			
			values = entry.getAttributeValue(FpADAttributeName.MOBILE);
			if ((values.size() > 0)
					&& (values.get(0) != null))
			{
				// Only the first mobile value is taken, and it is stored as it stands, without
				// cleaning or validation.
				String pn = values.get(0);
				log.trace("Mobile: " + pn);
				iFmcNumbers.add(pn);
			}
			
			values = entry.getAttributeValue(FpADAttributeName.OTHER_MOBILE);
			if ((values.size() > 0)
					&& (values.get(0) != null))
			{
				log.trace("Other Mobile: " + values);
				for (String n : values)
				{
					// Other mobiles get the first three normalising steps of cleanNumber but no
					// prefix stripping. For example, "+49 (0)171 555" becomes "0049171555".
					iFmcNumbers.add(n.replaceFirst(Pattern.quote("+"), "00").replaceAll(Pattern.quote("(0)"), "").replaceAll("\\D", ""));
				}
			}
			
			values = entry.getAttributeValue(FpADAttributeName.FAX_NUMBER);
			if ((values.size() > 0)
					&& (values.get(0) != null))
			{
				String pn = cleanNumber(values.get(0));
				log.trace("Fax: " + pn);
				// A fax number is kept if it matches either a known internal or a known external
				// number; only the first value of this attribute is used.
				if (isValidInternalNumber(pn) || isValidExternalNumber(pn))
				{
					faxNumbers.add(pn);
				}
			}
			
			values = entry.getAttributeValue(FpADAttributeName.OTHER_FACSIMILE_TELEPHONE_NUMBER);
			if ((values.size() > 0)
					&& (values.get(0) != null))
			{
				log.trace("Other Fax: " + values);
				for (String n : values)
				{
					String pn = cleanNumber(n);
					if (isValidInternalNumber(pn) || isValidExternalNumber(pn))
					{
						faxNumbers.add(pn);
					}
				}
			}
			
			if (phoneNumbers.size() > 0)
			{
				boolean foundPrimaryInternalNumber = false;
				// The pool is a HashSet, so its iteration order is unspecified. The first internal
				// number met becomes primary, later internal numbers are added as extras, and
				// numbers that are neither internal nor external are dropped.
				for (String numberString : phoneNumbers) {
					if (isValidInternalNumber(numberString)) {
						if (foundPrimaryInternalNumber == false) {
							if (isValidInternalNumber(numberString)) {
								foundPrimaryInternalNumber = true;
								user.setPrimaryIntNumber(numberString);
							}
						} else if (isValidInternalNumber(numberString)) {
							user.addIntNumber(numberString);
						}
					} else if (isValidExternalNumber(numberString)) {
						user.addExtNumber(numberString);
					}
				}
			}
			
			if (faxNumbers.size() > 0)
			{
				user.setFaxNumbers(faxNumbers);
			}
			
			if (iFmcNumbers.size() > 0)
			{
				user.setiFmcNumbers(iFmcNumbers);
			}
			
							
			// The group list is stored as returned, possibly an empty list when the entry has no
			// memberOf values.
			user.setMemberOf(entry.getAttributeValue(FpADAttributeName.MEMBER_OF));			

			
			if (user.isValid())
			{
				boolean isMemberOfUserGroup = SfAdUserHelper.isMemberOf(user, groupName);
				boolean isMemberOfAdminGroup = SfAdUserHelper.isMemberOf(user, adminGroup);
				
				// A user in neither group is logged with their groups at trace level and left out
				// of the result.
				if (!isMemberOfUserGroup && !isMemberOfAdminGroup)
				{
					log.info("- VALID user: " + user.getUsername() + " (but NOT member of user or admin group):");
					List<String> groups = user.getMemberOf();
					log.trace(" Searching for group '" + groupName + "'");
					for (String group : groups)
					{
						log.trace(" Member of group: " + group);
					}
					continue;
				}
				else
				{				
					log.info("+ VALID user: " + user.getUsername() + " (is member of user or admin group)");
					
					// Admin membership takes precedence, so a user in both groups is placed in the
					// admin buckets.
					if (isMemberOfAdminGroup)
					{
						user.setAdmin(true);
						// The primary internal number decides the bucket: an empty or null value
						// counts as having none.
						if ((user.getPrimaryIntNumber() != null) && !user.getPrimaryIntNumber().isEmpty())
						{
							adminUsersWPi.add(user);
						}
						else
						{
							adminUsersWoPi.add(user);
						}
					}
					else
					{
						if ((user.getPrimaryIntNumber() != null) && !user.getPrimaryIntNumber().isEmpty())
						{
							usersWPi.add(user);
						}
						else
						{
							usersWoPi.add(user);
						}
					}
				}				
			}
			else
			{
				log.info("INVALID user: " + user.getUsername() );
			}
		}
		
		// The result lists admins with a primary internal number first, then other users with one,
		// then admins without one, then other users without one.
		allUsers.addAll(adminUsersWPi);			// admin users with PI
		allUsers.addAll(usersWPi);				// normal users with PI
		allUsers.addAll(adminUsersWoPi);		// admin users without PI
		allUsers.addAll(usersWoPi);				// normal users without PI
		
		return allUsers;
	}
	
	
	private String cleanNumber(String number) 
	{
		// For example, "+49 (0)30 123456" becomes "0049 (0)30 123456", then "0049 30 123456", then
		// "004930123456"; if "004930" is in the combined set, "123456" is returned.
		number = number.replaceFirst(Pattern.quote("+"), "00");
		number = number.replaceAll(Pattern.quote("(0)"), "");
		number = number.replaceAll("\\D", "");		// removes everything that is not a digit
		
		boolean prefixReplaced = false;
		// The set is iterated in unspecified order and stops at the first prefix that matches, so
		// with overlapping prefixes the one stripped is not fixed.
		for (String pfx : lineprefixesCcAc) {
			if (number.startsWith(pfx)) {
				number = number.replaceFirst(pfx, "");
				prefixReplaced = true;
				break;
			}
		}
		// The local-only prefixes are tried only when no combined prefix matched.
		if (prefixReplaced == false) {
			// Like the loop above, this one stops at the first match. It strips either the bare
			// prefix or the prefix with a leading "0". For example, with prefix "30", "030123456"
			// becomes "123456".
			for (String pfx : lineprefixesAc) {
				if (number.startsWith(pfx)) {
					number = number.replaceFirst(pfx, "");
					break;
				} else {
					if (number.startsWith("0" + pfx)) {
						number = number.replaceFirst("0" + pfx, "");
						break;
					}
				}
			}
		}
		return number;
	}
	
	
	private boolean isValidInternalNumber(String number)
	{
		// A number counts as internal when it equals one of the system's internal numbers,
		// ignoring case.
		if (availableNumber(number, allIntNumbers) != null) {
			return true;
		}
		return false;
	}
	
	
	private boolean isValidExternalNumber(String number)
	{
		// External validity is the same lookup against the external number list.
		if (availableNumber(number, allExtNumbers) != null) {
			return true;
		}
		return false;
	}
	

	private PhoneNumberBeanLite availableNumber(String number, List<PhoneNumberBeanLite> availableNumbers) {
		for (PhoneNumberBeanLite availableNumber : availableNumbers) {
			// StringUtils.equalsIgnoreCase accepts nulls and treats two nulls as equal.
			if (StringUtils.equalsIgnoreCase(availableNumber.getPhoneNumber(), number)) {
				return availableNumber;
			}
		}
		
		// Null signals that no entry matched; both validity checks turn it into false.
		return null;
	}
	
	
	public List<FpADSearchResultEntry> searchForMatchingEntries(ADAttribute[] matchingAttributes)
	{
		List<Filter> filters = new ArrayList<Filter>();
		
		for (ADAttribute attribute : matchingAttributes)
		{
			// Each attribute becomes one equality filter on its name and value.
			filters.add(Filter.createEqualityFilter(attribute.getName().toString(), attribute.getValue()));
		}
		
		Filter filter = null;
		
		// A single filter is used directly; otherwise all are combined with AND, and an empty
		// array gives an empty AND filter.
		if (filters.size() == 1)
		{
			filter = filters.get(0);
		}
		else
		{
			filter = Filter.createANDFilter(filters);
		}
		
		// The subtree search starts at the configured base DN; the empty attribute list asks the
		// server for all user attributes.
		SearchRequest searchRequest = new SearchRequest(config.getBaseDn(), SearchScope.SUB, filter,
				new String[] {});
		
		List<FpADSearchResultEntry> searchEntries = new ArrayList<FpADSearchResultEntry>();
		
		try
		{
			SearchResult searchResult = ldapConnection.search(searchRequest);
			
			for (SearchResultEntry entry : searchResult.getSearchEntries())
			{
				FpADSearchResultEntry adEntry = new FpADSearchResultEntry();
				
				// Only the attributes named in FpADAttributeName are copied, and an entry with
				// none of them is left out of the result.
				for (FpADAttributeName name : FpADAttributeName.class.getEnumConstants())
				{
					String[] attributeValues = entry.getAttributeValues(name.toString());
					
					if ((attributeValues == null) || (attributeValues.length <= 0))
					{
						continue;
					}
					
					for (String value : attributeValues)
					{
						adEntry.addAttribute(name, value);
					}
				}
				
				if (!adEntry.isEmpty())
				{
					searchEntries.add(adEntry);
				}			
			}
		}
		catch (LDAPSearchException lse)
		{
			// A failed search is logged and rethrown, so the caller does not take it for a
			// directory without matching entries.
			log.error("Searching the Active Directory failed: " + lse);
			throw new IllegalStateException("Searching the Active Directory failed", lse);
		}
	
		return searchEntries;
	}
	
	
	public void disconnect()
	{
		// Once the field is null, further calls do nothing, which lets both connect's error path
		// and finalize call this method.
		if (ldapConnection != null)
		{
			// Log is checked for null because this method can also run from finalize.
			if ((log != null) && (log.isDebugEnabled()))
			{
				log.debug("Closing the connection...");
			}
			ldapConnection.close();
			ldapConnection = null;
		}
	}

	
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Closes the connection during garbage collection if the caller never called
			// disconnect; errors are ignored.
			disconnect();
			super.finalize();
		}
		catch (Exception e)
		{ /* just try to be nice and tidy */ }
	}

	
	/**
	 * Maps each known attribute name to all of its values, in the order the server returned them.
	 */
	private class FpADSearchResultEntry
	{
		Map<FpADAttributeName, List<String>> attributes = new HashMap<FpADAttributeName, List<String>>();
		
		public FpADSearchResultEntry() { }
		
		
		public void addAttribute(FpADAttributeName name, String value)
		{
			List<String> list = attributes.get(name);
			
			// A list is created when a name gets its first value and reused for later values.
			if (list == null)
			{
				list = new ArrayList<String>();
			}

			list.add(value);
			attributes.put(name, list);
		}
		
		
		public List<String> getAttributeValue(FpADAttributeName name)
		{
			if (attributes.get(name) == null) {
				// For a missing attribute this returns an immutable empty list rather than null,
				// so callers can test size() directly.
				return Collections.EMPTY_LIST;
			}
			return attributes.get(name);
		}
		
		
		public boolean isEmpty()
		{
			return attributes.isEmpty();
		}

	}

}
