/*
 * Reads the users group from the in-memory directory through FpADLdapSecurityProvider and hands
 * the result to SfAdUserHelper. The test checks that the first user is the admin and that exactly
 * the three users without an account in the sample PBX state are reported as AD-only.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import de.starface.core.component.activedirectory.config.ADConfigurator;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Test;

import standin.Runner;

public class DirectoryReadTest {

	@Test
	public void readsTheSameDirectoryAndFindsTheUsersNotYetInThePbx() throws Exception {
		InMemoryDirectoryServer directory = Runner.open(new File("../stubs/sample/state.json"));
		FpADLdapSecurityProvider provider = new FpADLdapSecurityProvider(new ADConfigurator().loadConfigFromDB(), new SimpleLog("test"));
		try {
			provider.connect();
			provider.authenticate(new ADConfigurator().loadPreConfiguredUserFromDB());
			List<FpADUser> users = provider.getAllMatchingUsers("CN=PBX Users,OU=Groups,DC=example,DC=local",
					"CN=PBX Admins,OU=Groups,DC=example,DC=local");

			assertEquals("anna", users.get(0).getsAMAccountName());
			assertTrue(users.get(0).isAdmin());
			Set<String> adOnly = new TreeSet<String>();
			for (FpADUser user : new SfAdUserHelper(users, new SimpleLog("test")).getAllAdOnlyUsers()) {
				adOnly.add(user.getsAMAccountName());
			}
			assertEquals(Set.of("dave", "erin", "frank"), adOnly);
		} finally {
			provider.disconnect();
			directory.shutDown(true);
		}
	}
}
