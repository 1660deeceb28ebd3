/*
 * Tests FpADLdapSecurityProvider against an in-memory LDAP directory started from the sample
 * state. ADConfigurator supplies the AD configuration and the preconfigured bind user. The
 * provider is connected and authenticated, then asked for the members of the users group, with
 * members of the admins group flagged. The tests check the order and the number fields of the
 * returned users. They also check how each failure surfaces: a server lost during the search,
 * wrong credentials, an unreachable server and a refused StartTLS.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import de.starface.core.component.activedirectory.config.ADConfigurator;
import de.starface.core.component.activedirectory.config.ADUser;
import de.starface.core.component.activedirectory.exception.ADCannotSecureConnectionException;
import de.starface.core.component.activedirectory.exception.ADConnectionFailedException;
import de.starface.core.component.activedirectory.exception.ADInvalidCredentialsException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;

public class FpADLdapSecurityProviderTest {

	static final String USERS = "CN=PBX Users,OU=Groups,DC=example,DC=local";
	static final String ADMINS = "CN=PBX Admins,OU=Groups,DC=example,DC=local";

	private InMemoryDirectoryServer directory;
	/**
	 * connect() assigns this before it calls provider.connect(), and every test calls connect(),
	 * so teardown can disconnect it even when connecting throws.
	 */
	private FpADLdapSecurityProvider provider;

	@Before
	public void startDirectory() throws Exception {
		directory = Runner.open(new File("../stubs/sample/state.json"));
	}

	@After
	public void stopDirectory() {
		// The provider is disconnected before the directory stops, and the directory is stopped in
		// every test, whether it passed or failed.
		provider.disconnect();
		directory.shutDown(true);
	}

	private FpADLdapSecurityProvider connect() throws Exception {
		provider = new FpADLdapSecurityProvider(new ADConfigurator().loadConfigFromDB(), new SimpleLog("test"));
		provider.connect();
		return provider;
	}

	@Test
	public void readsTheGroupMembersSortedAdminsAndPrimaryNumbersFirst() throws Exception {
		connect().authenticate(new ADConfigurator().loadPreConfiguredUserFromDB());
		List<FpADUser> users = provider.getAllMatchingUsers(USERS, ADMINS);

		List<String> names = new ArrayList<String>();
		for (FpADUser user : users) {
			names.add(user.getsAMAccountName());
		}
		// As the test name states, admins come first and users with primary numbers come ahead of
		// the rest.
		assertEquals(List.of("anna", "bob", "erin", "dave", "frank"), names);
		assertTrue(users.get(0).isAdmin());
		// The second user's primary internal and external numbers are read into their own fields,
		// and the iFMC and fax numbers go into their own sets.
		assertEquals("202", users.get(1).getPrimaryIntNumber());
		assertEquals("1234502", users.get(1).getPrimaryExtNumber());
		assertEquals(Set.of("+49 171 5550102"), users.get(1).getiFmcNumbers());
		assertEquals(Set.of("1234509"), users.get(3).getFaxNumbers());
		// The last user's 1234505 ends up among the plain external numbers.
		assertEquals(Set.of("1234505"), users.get(4).getExtNumbers());
	}

	@Test(expected = IllegalStateException.class)
	public void aFailedSearchIsNotTakenForADirectoryWithoutUsers() throws Exception {
		connect().authenticate(new ADConfigurator().loadPreConfiguredUserFromDB());
		// Stopping the server after authentication makes the search fail, and the provider must
		// raise IllegalStateException rather than return an empty list that would look like a
		// directory without users.
		directory.shutDown(true);
		provider.getAllMatchingUsers(USERS, ADMINS);
	}

	@Test(expected = ADInvalidCredentialsException.class)
	public void wrongCredentialsAreRefused() throws Exception {
		ADUser user = new ADConfigurator().loadPreConfiguredUserFromDB();
		user.setPassword("wrong");
		connect().authenticate(user);
	}

	@Test(expected = ADConnectionFailedException.class)
	public void anUnreachableDirectoryFailsToConnect() throws Exception {
		directory.shutDown(true);
		connect();
	}

	@Test
	public void aRefusedStartTlsClosesTheConnection() throws Exception {
		// With secure connection on, connect attempts StartTLS, which this test expects to be
		// refused.
		Pbx.db.adConfig.setUseSecureConnection(true);
		try {
			connect();
		} catch (ADCannotSecureConnectionException e) {
			// The private ldapConnection field is read by reflection to show that the provider
			// dropped its connection after the refused upgrade.
			Field connection = FpADLdapSecurityProvider.class.getDeclaredField("ldapConnection");
			connection.setAccessible(true);
			assertNull(connection.get(provider));
			return;
		}
		// This line is reached only if connect returned normally.
		throw new AssertionError("StartTLS must be refused");
	}
}
