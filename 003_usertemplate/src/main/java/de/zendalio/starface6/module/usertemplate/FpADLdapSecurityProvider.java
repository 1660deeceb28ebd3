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

import de.starface.core.component.activedirectory.config.ADConfig;
import de.starface.core.component.activedirectory.config.ADUser;
import de.starface.core.component.activedirectory.config.ADValidator;
import de.starface.core.component.activedirectory.data.ADAttribute;
import de.starface.core.component.activedirectory.data.ADAttributeName;
import de.starface.core.component.activedirectory.exception.ADCannotSecureConnectionException;
import de.starface.core.component.activedirectory.exception.ADConnectionFailedException;
import de.starface.core.component.activedirectory.exception.ADInvalidConfigurationException;
import de.starface.core.component.activedirectory.exception.ADInvalidCredentialsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;

/**
 * This class allows you to establish secure Ldap encrypted communication over SSL with an Active Directory server to
 * verify user credentials. It can identify a primary and a secondary server. When the primary server fails to respond,
 * the secondary server will be contacted.
 * <p>
 * Example calls:
 * </p>
 * 
 * <pre>
 * <code>
 * try {
 *     provider = new FpADLdapSecurityProvider(new ADConfig("domain.example", "primary-ldap.domain.example", "secondary-ldap.domain.example", true), getLog());
 *     provider.connect();
 *     provider.authenticate(new ADUser("A_Local_AD_User", "password", "domain.example"));
 * } catch (ADInvalidConfigurationException icfe) {
 *     ...
 * } catch (ADConnectionFailedException cfe) {
 *     ...
 * } catch (ADCannotSecureConnectionException cscerte) {
 *     ...
 * } catch (ADInvalidCredentialsException icre) {
 *     ...
 * } finally {
 *     provider.disconnect();
 * }
 * </code>
 * </pre>
 * 
 */
public class FpADLdapSecurityProvider {
    /**
     * Configuration object.
     */
    private ADConfig config;

    /**
     * LDAP connection object.
     */
    private LDAPConnection ldapConnection;

    /** Logger used for all output of this provider. */
    private Log log;

    /**
     * The config is validated before it is stored, so an invalid config never reaches a provider.
     * The shared PhonenumberHelper is updated here before getAllMatchingUsers uses it for number
     * checks.
     */
    public FpADLdapSecurityProvider(ADConfig config, Log logger)
            throws ADInvalidConfigurationException {
        this.log = logger;
        ADValidator.tryValidate(config);
        this.config = config;
        
        PhonenumberHelper phoneNumberHelper = PhonenumberHelper.INSTANCE;
        phoneNumberHelper.update();
        for (String linePrefix : phoneNumberHelper.getLinePrefixesCcAc()){
            log.debug("Considering line prefix " + linePrefix);
        }

    }

    /**
     * Tries to connects to one of the ActiveDirectory Servers. If neither the primary server, nor the secondary server
     * can be used for connecting, this method will throw the ADConnectionFailedException.
     * 
     * @throws ADConnectionFailedException
     * @throws ADCannotSecureConnectionException
     *             When the communication cannot be secured
     */
    public void connect() throws ADConnectionFailedException {
        // Connecting must come before securing, as StartTLS needs an open connection. On failure
        // the half-opened connection is closed before rethrowing.
        try {
            connectToServer();
            secureConnectionIfRequired();
        } catch (ADConnectionFailedException cfe) {
            disconnect(); // make sure to close the channel if enabled. Or else
                          // aspects of the module will be left open.
            throw cfe;
        }
    }

    // ---------------------------------------------------------
    // private
    // ---------------------------------------------------------
    /**
     * 
     * @throws ADConnectionFailedException
     *             When neither the primary and secondary servers are not
     *             reachable.
     */
    private void connectToServer() throws ADConnectionFailedException {
        // Servers are tried in configured order and the first reachable one is returned.
        FailoverServerSet servers = new FailoverServerSet(config.getServers());
        try {
            ldapConnection = servers.getConnection();

            // could be, that both primary and secondary servers are offline. In
            // that case the connection will not be connected.
            if (!ldapConnection.isConnected()) {
                log.error("Connecting to Active Directory failed.");
                throw new ADConnectionFailedException();
            }
            if (log.isWarnEnabled()) {
                // The configured primary name is compared with the connected address, so any
                // difference is reported as a fallback to the secondary.
                if (!config.getPrimaryServer().equalsIgnoreCase(ldapConnection.getConnectedAddress())) {
                    log.warn("Connecting to the primary Active Directory server failed. Using secondary server "
                            + config.getSecondaryServer());
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Connecting to Active Directory was successful.");
            }
        } catch (LDAPException lde) {
            log.error("An exception was thrown while trying to connect to the Active Directory Servers "
                    + servers
                    + ": " + lde);
            throw new ADConnectionFailedException();
        }

    }

    /**
     * 
     * @throws ADCannotSecureConnectionException
     */
    private void secureConnectionIfRequired() throws ADCannotSecureConnectionException {
        // Without secure connection configured, the connection stays unencrypted.
        if (!config.getUseSecureConnection()) {
            return;
        }

        SSLUtil sslUtil = new SSLUtil();
        try {
            SSLContext sc = sslUtil.createSSLContext();

            // The server's certificate must name the host that was connected to.
            ldapConnection.getConnectionOptions().setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
            // StartTLS upgrades the already open connection; it must run after connectToServer and
            // before any bind sends the password.
            ExtendedResult extendedResult = ldapConnection.processExtendedOperation(new StartTLSExtendedRequest(sc));
            if (extendedResult.getResultCode() != ResultCode.SUCCESS) {
                log.error("Connection cannot be secured");
                throw new ADCannotSecureConnectionException();
            }
            if (log.isDebugEnabled()) {
                log.debug("Connection secured");
            }
        } catch (Exception e) {
            log.error("An exception was thrown while trying to secure the communication channel: " + e);
            throw new ADCannotSecureConnectionException();
        }
    }

    /**
     * Binds the user parameters to the LDAP server in order to verify that the user is authenticated.
     * <p>
     * To verify what the user was successfully authenticated, @see de.starface.core.component.activedirectory.config.ADUser#isAuthenticated
     * will return true.
     * </p>
     * 
     * @param user
     *            Object containing all required information to verify a user.
     * @throws ADInvalidCredentialsException
     *             Whenever the information contained in the user object does
     *             not match the Active Directory user information.
     */
    public void authenticate(ADUser user) throws ADInvalidCredentialsException {
        ADValidator.tryValidate(user, config.getDomain());

        SimpleBindRequest bindRequest = new SimpleBindRequest(user.getUsername(), user.getPassword());

        BindResult bindResult;

        try {
            // A bind changes the identity of the connection, so later searches run with this
            // user's rights.
            bindResult = ldapConnection.bind(bindRequest);
            user.setAuthenticated(bindResult.getResultCode().equals(ResultCode.SUCCESS));
        } catch (LDAPException e) {
            log.error("An exception was thrown while trying to bind a username (" + user.getUsername()
                    + ") with the LDAP Server: " + e);
        }

        if (user.isAuthenticated()) {
            if (log.isDebugEnabled()) {
                log.debug("User " + user.getUsername() + " successfully authenticated.");
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("User " + user.getUsername() + " authentication failed.");
            }
            // Every outcome other than an authenticated user ends here.
            throw new ADInvalidCredentialsException();
        }
    }
    
    /**
     * Reads all person entries and returns members of either group, ordered: admins with a primary
     * internal number, users with one, admins without, users without. A member of both groups
     * counts as admin. Entries without a userPrincipalName, or that are not in either group, are
     * left out. Entries with other required fields missing are only logged.
     */
    public List<FpADUser> getAllMatchingUsers(String groupName, String adminGroup) {
        
        List<FpADUser> allUsers = new LinkedList<FpADUser>();
        
        List<FpADUser> adminUsersWPi = new LinkedList<FpADUser>();
        List<FpADUser> usersWPi = new LinkedList<FpADUser>();
        
        List<FpADUser> adminUsersWoPi = new LinkedList<FpADUser>();
        List<FpADUser> usersWoPi = new LinkedList<FpADUser>();
        
        List<FpADSearchResultEntry> searchEntries = searchForMatchingEntries(new ADAttribute[] { 
                new ADAttribute(ADAttributeName.OBJECT_CLASS, "person") }); 
        for (FpADSearchResultEntry entry : searchEntries) {
            FpADUser user = new FpADUser();
            
            // Only the first value of each single-value field is used. A missing attribute yields
            // an empty list, never null.
            List<String> values = entry.getAttributeValue(FpADAttributeName.USER_PRINCIPLE_NAME);
            if (values.size() == 0 || values.get(0) == null || values.get(0).length() < 1) {
                continue;
            }
            user.setUsername(values.get(0));
            
            values = entry.getAttributeValue(FpADAttributeName.GIVEN_NAME);
            if (values.size() == 0 || values.get(0) == null || values.get(0).length() < 1) {
                // A missing given name, surname, sAMAccountName or mail leaves the user in the
                // loop but marks it invalid, so it is only logged.
                user.setValid(false);
            } else {
                user.setFirstName(values.get(0));
            }
            
            values = entry.getAttributeValue(FpADAttributeName.SUR_NAME);
            if (values.size() == 0 || values.get(0) == null || values.get(0).length() < 1) {
                user.setValid(false);
            } else {
                user.setLastName(values.get(0));
            }
            
            values = entry.getAttributeValue(FpADAttributeName.SAM_ACCOUNT_NAME);
            if (values.size() == 0 || values.get(0) == null || values.get(0).length() < 1) {
                user.setValid(false);
            } else {
                user.setsAMAccountName(values.get(0));
            }
            
            values = entry.getAttributeValue(FpADAttributeName.EMAIL);
            if (values.size() == 0 || values.get(0) == null || values.get(0).length() < 1) {
                user.setValid(false);
            } else {
                user.setMail(values.get(0));
            }
            
            HashSet<String> phoneNumbers = new HashSet<String>();
            HashSet<String> faxNumbers = new HashSet<String>();
            HashSet<String> iFmcNumbers = new HashSet<String>();
            
            
            {//phone numbers
                values = entry.getAttributeValue(FpADAttributeName.TELEPHONE_NUMBER);
                if (values.size() > 0 && values.get(0) != null){
                    String pn = values.get(0);
                    pn = PhonenumberHelper.INSTANCE.stripCountryAndAreaCode(pn);
                    log.trace("Telephone: " + pn);
                    // An invalid number is not stored, so the user then has no primary external
                    // number.
                    if (PhonenumberHelper.INSTANCE.isValidExternalNumber(pn)){
                        user.setPrimaryExtNumber(pn);
                    } else {
                        log.debug("Invalid external phone number: " + pn);
                    }
                }
    
                values = entry.getAttributeValue(FpADAttributeName.OTHER_TELEPHONE);
                // Only the first value is checked for null, but every value is stripped and added.
                // Duplicates and the primary external number are skipped here. Validity is checked
                // only when the numbers are assigned below.
                if (values.size() > 0 && values.get(0) != null){
                    log.trace("Other Telephone: " + values);
                    for (String n : values){
                        String cNumber = PhonenumberHelper.INSTANCE.stripCountryAndAreaCode(n);
                        if (user.getPrimaryExtNumber() != null && user.getPrimaryExtNumber().equals(cNumber))
                            continue;
                        phoneNumbers.add(cNumber);
                    }
                }
    
                values = entry.getAttributeValue(FpADAttributeName.IP_PHONE);
                if (values.size() > 0 && values.get(0) != null){
                    log.trace("IP Phone: " + values);
                    for (String n : values){
                        String cNumber = PhonenumberHelper.INSTANCE.stripCountryAndAreaCode(n);
                        if (user.getPrimaryExtNumber() != null && user.getPrimaryExtNumber().equals(cNumber))
                            continue;
                        phoneNumbers.add(cNumber);
                    }
                }
                values = entry.getAttributeValue(FpADAttributeName.MOBILE);
                if (values.size() > 0 && values.get(0) != null){
                    String pn = values.get(0);
                    log.trace("Mobile: " + pn);
                    // Stored without stripping or validation, unlike the phone and fax numbers.
                    iFmcNumbers.add(pn);
                }

                values = entry.getAttributeValue(FpADAttributeName.OTHER_MOBILE);
                if (values.size() > 0 && values.get(0) != null){
                    log.trace("Other Mobile: " + values);

                    for (String n : values){
                        // Other mobiles are normalised, but the first mobile is stored as read.
                        // For example, "+12 (0)345 678-9" becomes "0012 (0)345 678-9", then "0012
                        // 345 678-9", then "00123456789".
                        iFmcNumbers.add(n.replaceFirst(Pattern.quote("+"), "00").replaceAll(Pattern.quote("(0)"), "").replaceAll("\\D", ""));
                    }
                }
            } //phone numbers
            
            {//fax numbers
                values = entry.getAttributeValue(FpADAttributeName.FAX_NUMBER);
                if (values.size() > 0 && values.get(0) != null){
                    String pn = values.get(0);
                    pn = PhonenumberHelper.INSTANCE.stripCountryAndAreaCode(pn);
                    log.trace("Fax: " + pn);
                    if (PhonenumberHelper.INSTANCE.isValidInternalNumber(pn) || PhonenumberHelper.INSTANCE.isValidExternalNumber(pn))
                        faxNumbers.add(pn);
                }
    
                values = entry.getAttributeValue(FpADAttributeName.OTHER_FACSIMILE_TELEPHONE_NUMBER);
                if (values.size() > 0 && values.get(0) != null){
                    log.trace("Other Fax: " + values);
                    for (String n : values){
                        n = PhonenumberHelper.INSTANCE.stripCountryAndAreaCode(n);
                        if ((PhonenumberHelper.INSTANCE.isValidInternalNumber(n) || PhonenumberHelper.INSTANCE.isValidExternalNumber(n)))
                            faxNumbers.add(n);
                    }
                }
            } // fax numbers

            // Assign all phone numbers to user. Choose primary int/ext number if needed
            if (phoneNumbers.size() > 0){
                // HashSet iteration order is not defined, so when several valid internal numbers
                // exist, which one becomes primary is arbitrary. The rest become additional
                // internal numbers. A number that passes the internal check is never treated as
                // external. Numbers valid as neither are dropped.
                boolean foundPrimaryInternalNumber = false;
                for (String numberString : phoneNumbers){
                    if (PhonenumberHelper.INSTANCE.isValidInternalNumber(numberString)){
                        if (!foundPrimaryInternalNumber) {
                            if (PhonenumberHelper.INSTANCE.isValidInternalNumber(numberString)) {
                                foundPrimaryInternalNumber = true;
                                user.setPrimaryIntNumber(numberString);
                            }
                        } else {
                            if (PhonenumberHelper.INSTANCE.isValidInternalNumber(numberString)){
                                user.addIntNumber(numberString);
                            }
                        }
                    } else if (PhonenumberHelper.INSTANCE.isValidExternalNumber(numberString)){
                        user.addExtNumber(numberString);
                    }
                }
            
            } // end assign all phone numbers to user.
            
            // The setters are only called when at least one number was collected.
            if (faxNumbers.size() > 0)
                user.setFaxNumbers(faxNumbers);
            
            if (iFmcNumbers.size() > 0)
                user.setiFmcNumbers(iFmcNumbers);
            
            // When the attribute is missing this is the immutable empty list from
            // getAttributeValue, so nothing may be added to it.
            user.setMemberOf(entry.getAttributeValue(FpADAttributeName.MEMBER_OF));
            
            if (user.isValid()) {
                /**
                 * All required information is set. Add this user to a list.
                 */
                
                boolean isMemberOfUserGroup = 
                        SfAdUserHelper.isMemberOf(user, groupName);
                        
                boolean isMemberOfAdminGroup = 
                        SfAdUserHelper.isMemberOf(user, adminGroup);
                
                if (!isMemberOfUserGroup && !isMemberOfAdminGroup) {
                    log.info("- VALID user: " + user.getUsername() + " (but NOT member of user or admin group):");
                    List<String> groups = user.getMemberOf();
                    log.trace(" Searching for group '" + groupName + "'");
                    for (String group : groups) {
                        log.trace(" Member of group: " + group);
                    }
                } else {
                    
                    log.info("+ VALID user: " + user.getUsername() + " (is member of user or admin group)");
                    
                    if (isMemberOfAdminGroup) {
                        user.setAdmin(true);
                        if (user.getPrimaryIntNumber() == null || user.getPrimaryIntNumber().isEmpty())
                            adminUsersWoPi.add(user);
                        else 
                            adminUsersWPi.add(user);
                     } else {
                        if (user.getPrimaryIntNumber() == null || user.getPrimaryIntNumber().isEmpty())
                            usersWoPi.add(user);
                         else
                            usersWPi.add(user);
                     }
                }
            } else {
                /**
                 * The user information is insufficient.
                 */
                log.info("INVALID user: " + user.getUsername());
            }
        }
        
        // Each list keeps search order; this fixes the admin and primary-number ordering of the
        // result.
        allUsers.addAll(adminUsersWPi);
        allUsers.addAll(usersWPi);
        allUsers.addAll(adminUsersWoPi);
        allUsers.addAll(usersWoPi);
                
        return allUsers;
        
    }


    public List<FpADSearchResultEntry> searchForMatchingEntries(ADAttribute[] matchingAttributes) {
        List<Filter> filters = new ArrayList<Filter>();

        for (ADAttribute attribute : matchingAttributes) {
            // Each attribute becomes an equality filter. All filters are ANDed, and a single
            // filter is used as is. An empty array yields an AND with no components.
            filters.add(Filter.createEqualityFilter(attribute.getName().toString(), attribute.getValue()));
        }

        Filter filter = null;
        if (filters.size() == 1) {
            filter = filters.get(0);
        } else {
            filter = Filter.createANDFilter(filters);
        }
        // A subtree search below the configured base DN.
        SearchRequest searchRequest = new SearchRequest(config.getBaseDn(), SearchScope.SUB, filter);
        List<FpADSearchResultEntry> searchEntries = new ArrayList<FpADSearchResultEntry>();
        try {
            SearchResult searchResult = ldapConnection.search(searchRequest);
            for (SearchResultEntry entry : searchResult.getSearchEntries()) {
                FpADSearchResultEntry adEntry = new FpADSearchResultEntry();
                // Only attributes named in FpADAttributeName are copied. Entries that have none of
                // them are dropped.
                for (FpADAttributeName name : FpADAttributeName.class.getEnumConstants()) {
                    String[] attributeValues = entry.getAttributeValues(name.toString());
                    if (attributeValues != null && attributeValues.length > 0) {
                        for (String value : attributeValues) {
                            adEntry.addAttribute(name, value);
                        }
                    }
                }
                if (!adEntry.isEmpty()) {
                    searchEntries.add(adEntry);
                }
            }
        } catch (LDAPSearchException lse) {
            log.error("Searching the Active Directory failed: " + lse);
            throw new IllegalStateException("Searching the Active Directory failed", lse);
        }
        return searchEntries;
    }

    /**
     * Call this method when finished with the authentication process to
     * properly close the connection with the server.
     */
    public void disconnect() {
        // The field is cleared after closing, so further calls do nothing.
        if (ldapConnection != null) {
            if (log != null && log.isDebugEnabled()) {
                log.debug("Closing the connection...");
            }
            ldapConnection.close();
            ldapConnection = null;
        }
    }

    /**
     * This makes sure to safely close the connection without forcing the
     * developer to pay attention to it.
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs only if the garbage collector finalizes the object; callers should still call
        // disconnect themselves.
        try {
            disconnect();
            super.finalize();
        } catch (Exception e) {
        }
    }

    /**
     * This inner class encapsualtes the results returned by the LDAP search. An
     * instance of this class contains all attributes of single entry.
     * 
     */
    private class FpADSearchResultEntry {
        /**
         * Values for each attribute are kept in the order they were added.
         */
        Map<FpADAttributeName, List<String>> attributes;

        /**
         * The Default constructor.
         */
        public FpADSearchResultEntry() {
            attributes = new HashMap<FpADAttributeName, List<String>>();
        }
        
        /**
         * Adds an attribute
         * 
         * @param name
         *            The name of the attribute
         * @param value
         *            The value of the attribute
         */
        public void addAttribute(FpADAttributeName name, String value) {
            List<String> list = attributes.get(name);
            if (list == null) {
                list = new ArrayList<String>();
            }
            list.add(value);
            attributes.put(name, list);
        }

        /**
         * Retrieves the value of an attribute
         * 
         * @param name
         *            The name of the attribute to retrieve
         * @return the value of the attribute
         */
        public List<String> getAttributeValue(FpADAttributeName name) {
            if (attributes.get(name) == null) {
                // Never returns null; a missing attribute gives an immutable empty list.
                return Collections.emptyList();
            }
            return attributes.get(name);
        }

        /**
         * Determines whether or not the list is empty
         * 
         * @return true if the list is empty, false otherwise
         */
        public boolean isEmpty() {
            return attributes.isEmpty();
        }
    }

}
