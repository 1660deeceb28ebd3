/*
 * Runs the full AdImport against an in-memory directory started from the sample state and inspects
 * the PBX state it leaves behind. Helpers find a user by sAMAccountName, collect the numbers
 * assigned to an account, and list the sAMAccountNames of a group's members. The tests cover a run
 * with a group assignment and iFMC import followed by an identical rerun, the internal number used
 * as login ID, and new users held back when no internal number is free.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import de.vertico.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GroupRecord;
import standin.NumberRecord;
import standin.Pbx;
import standin.Runner;
import standin.UserRecord;

public class AdImportTest {

	private InMemoryDirectoryServer directory;

	@Before
	public void startDirectory() throws Exception {
		directory = Runner.open(new File("../stubs/sample/state.json"));
	}

	@After
	public void stopDirectory() {
		directory.shutDown(true);
	}

	private static void sync(String... more) throws Exception {
		List<String> inputs = new ArrayList<String>(List.of("starfaceUserGroup=CN=PBX Users,OU=Groups,DC=example,DC=local",
				"adminUserGroup=CN=PBX Admins,OU=Groups,DC=example,DC=local"));
		inputs.addAll(List.of(more));
		Runner.run("AdImport", new SimpleLog("test"), inputs.toArray(new String[0]));
	}

	private static UserRecord user(String sam) {
		for (UserRecord user : Pbx.db.users) {
			if (sam.equals(user.samAccountName)) {
				return user;
			}
		}
		// The result is null when no account carries the name, and the held-back test relies on
		// that.
		return null;
	}

	private static Set<String> numbers(int accountId) {
		Set<String> numbers = new TreeSet<String>();
		for (NumberRecord number : Pbx.db.numbers) {
			if (number.accountId == accountId) {
				numbers.add(number.getPhoneNumber());
			}
		}
		return numbers;
	}

	private static Set<String> members(String group) {
		Set<String> members = new TreeSet<String>();
		for (GroupRecord record : Pbx.db.groups) {
			// Groups are matched by description, so every record with that description adds its
			// members to the set.
			if (record.getDescription().equals(group)) {
				for (GroupRecord.Member member : record.members) {
					members.add(Pbx.db.user(member.accountId).samAccountName);
				}
			}
		}
		return members;
	}

	@Test
	public void synchronisesTheDirectoryAndASecondRunAddsNobodyTwice() throws Exception {
		sync("groupAssignments={\"Sales\":\"CN=Sales,OU=Groups,DC=example,DC=local\"}", "iFmcImport=true");

		assertEquals("- Clerk", Pbx.db.user(3).getFamilyName());
		assertEquals(Set.of("203"), numbers(3));
		assertEquals(1, user("anna").getAccountId());
		assertEquals(Set.of("201", "1234501"), numbers(1));
		UserRecord dave = user("dave");
		assertEquals("Driver", dave.getFamilyName());
		// Without useInternalNumberAsLoginId a new account gets a four-digit login, expected here
		// to be between 0004 and 0006.
		assertTrue(dave.getLoginNumber().matches("000[4-6]"));
		assertTrue(numbers(dave.getAccountId()).containsAll(Set.of("1234503", "1234509")));
		// That makes three numbers: the external and fax numbers from the directory plus the one
		// internal number every written user receives.
		assertEquals(3, numbers(dave.getAccountId()).size());
		// iFmcImport=true stores the user's iFMC numbers, two for this user.
		assertEquals(2, dave.ifmcNumbers.size());
		// The shared 1234505 is taken from both users who have it, so this user keeps only 207.
		assertEquals(Set.of("207"), numbers(user("erin").getAccountId()));
		assertEquals(Set.of("anna", "bob", "frank"), members("Sales"));
		// The two users who share 1234505 form AdGroup_1234505 instead.
		assertEquals(Set.of("erin", "frank"), members("AdGroup_1234505"));
		// The updated event names the areas changed for the new account. The run also sends the
		// account notice, triggers the two reloads in this order, writes the hint line for 207 and
		// leaves six chat users.
		assertTrue(Pbx.db.events.contains("UserAdminUpdatedEvent " + dave.getAccountId() + " [phoneNumbers, phones, rights, userData]"));
		assertTrue(Pbx.db.federationNotices.contains(dave.getAccountId()));
		assertEquals(List.of("sip and iax", "extensions"), Pbx.db.asteriskReloads);
		assertTrue(Pbx.db.hintConfig.contains("207 => account " + user("erin").getAccountId()));
		assertEquals(6, Pbx.db.chatServerUsers.size());

		// The users are serialised after the first run, so the rerun can be shown to change none
		// of them and to add no user or group.
		String first = Pbx.JSON.writeValueAsString(Pbx.db.users);
		sync("groupAssignments={\"Sales\":\"CN=Sales,OU=Groups,DC=example,DC=local\"}", "iFmcImport=true");
		assertEquals(6, Pbx.db.users.size());
		assertEquals(3, Pbx.db.groups.size());
		assertEquals(first, Pbx.JSON.writeValueAsString(Pbx.db.users));
	}

	@Test
	public void theInternalNumberCanBeTheLoginId() throws Exception {
		sync("groupAssignments={}", "useInternalNumberAsLoginId=true");

		assertEquals("207", user("erin").getLoginNumber());
		UserRecord dave = user("dave");
		// With the option on, the login equals the account's first internal number, whichever
		// number the account was given.
		assertEquals(Pbx.db.numbersOf(dave.getAccountId(), TelephoneNumberType.INTERNAL).get(0).getPhoneNumber(), dave.getLoginNumber());
	}

	@Test
	public void usersWithoutAFreeInternalNumberAreHeldBack() throws Exception {
		// Every number on account 0 is moved to account 50, leaving no internal number free.
		for (NumberRecord number : Pbx.db.numbers) {
			if (number.accountId == 0) {
				number.accountId = 50;
			}
		}
		sync("groupAssignments={}");

		// Only the three accounts of the sample state remain, because each new directory user is
		// held back rather than created.
		assertEquals(3, Pbx.db.users.size());
		assertNull(user("dave"));
	}
}
