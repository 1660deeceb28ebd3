/*
 * Runs AdImport against an in-memory LDAP directory opened from the sample state and reads its
 * logged preview. A SimpleLog subclass sends every message into a buffer, and the tests search
 * that text for the expected user lines, the numbers each user would receive, and the groups
 * formed around shared numbers. The first test also proves that the preview leaves the PBX state
 * unchanged. The second test takes away every free number, so users who need one are listed as
 * held back.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.NumberRecord;
import standin.Pbx;
import standin.Runner;

public class AdImportTest {

	private InMemoryDirectoryServer directory;
	private final StringBuilder logged = new StringBuilder();

	@Before
	public void startDirectory() throws Exception {
		directory = Runner.open(new File("../stubs/sample/state.json"));
	}

	@After
	public void stopDirectory() {
		directory.shutDown(true);
	}

	private void preview() throws Exception {
		// Overriding log routes every message into the buffer instead of standard error.
		SimpleLog log = new SimpleLog("test") {
			@Override
			protected void log(int type, Object message, Throwable t) {
				logged.append(message).append('\n');
			}
		};
		// SimpleLog filters by level, so the level is lowered to debug to keep every message in
		// the buffer.
		log.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
		Runner.run("AdImport", log, "starfaceUserGroup=CN=PBX Users,OU=Groups,DC=example,DC=local",
				"adminUserGroup=CN=PBX Admins,OU=Groups,DC=example,DC=local");
	}

	@Test
	public void previewNumbersTheUsersGivesFreeNumbersAndGroupsSharedOnes() throws Exception {
		String before = Pbx.JSON.writeValueAsString(Pbx.db);
		preview();

		// The log is passed as the message, so a failure prints all of it. The match requires the
		// exact layout, including the trailing space after the last number, and > 0 also requires
		// the line not to start the log.
		assertTrue(logged.toString(), logged.indexOf("+ 0001:Anna Admin (anna), anna@example.com\n    pi:201 i:201 pe:1234501 e:1234501 \n") > 0);
		assertTrue(logged.indexOf("+ 0003:Erin Engineer (erin), erin@example.com\n    pi:207 i:207 \n") > 0);
		assertTrue(logged.indexOf("+ 0004:Dave Driver (dave), dave@example.com\n    pi:204 ") > 0);
		assertTrue(logged.indexOf("+ 0005:Frank Fisher (frank), frank@example.com\n    pi:205 i:205 \n") > 0);
		// Two users who both have 1234505 are grouped as Group_1234505, and their account names
		// are listed beneath it.
		assertTrue(logged.indexOf("+ Group_1234505\n  -> erin frank \n") > 0);
		// These two directory users must not appear in the preview at all.
		assertFalse(logged.indexOf("(gina)") > 0 || logged.indexOf("(hank)") > 0);
		assertEquals(before, Pbx.JSON.writeValueAsString(Pbx.db));
	}

	@Test
	public void usersHeldBackWhenNoInternalNumberIsFree() throws Exception {
		// Every number on account 0 is moved to account 50, so no internal number is left free to
		// assign.
		for (NumberRecord number : Pbx.db.numbers) {
			if (number.accountId == 0) {
				number.accountId = 50;
			}
		}
		preview();

		assertTrue(logged.indexOf("- 0004:Dave Driver (dave)") > 0);
		assertTrue(logged.indexOf("- 0005:Frank Fisher (frank)") > 0);
	}
}
