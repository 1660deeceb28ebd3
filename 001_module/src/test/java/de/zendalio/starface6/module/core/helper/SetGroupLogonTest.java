/*
 * Logs accounts off group 50 with SetGroupLogon and checks what happens to each account's SETTINGS
 * permission. An account without SETTINGS must not hold it afterwards, even when the change fails.
 * Account 1 holds SETTINGS in the sample state and keeps it.
 */
package de.zendalio.starface6.module.core.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.vertico.starface.persistence.databean.core.Permission;

import java.io.File;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;

public class SetGroupLogonTest {

	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
	}

	@Test
	public void logsOffAndWithdrawsTheSettingsPermissionGrantedForIt() throws Exception {
		Runner.run("SetGroupLogon", new SimpleLog("test"), "accountId=2", "groupId=50", "loggedOn=false");

		assertFalse(Pbx.db.group(50).member(2).available);
		assertFalse(Pbx.db.user(2).permissions.contains(Permission.SETTINGS));
	}

	@Test
	public void anAccountHoldingSettingsKeepsIt() throws Exception {
		Runner.run("SetGroupLogon", new SimpleLog("test"), "accountId=1", "groupId=50", "loggedOn=false");

		assertFalse(Pbx.db.group(50).member(1).available);
		assertTrue(Pbx.db.user(1).permissions.contains(Permission.SETTINGS));
	}

	@Test
	public void aFailedChangeStillWithdrawsTheSettingsPermissionGrantedForIt() throws Exception {
		try {
			Runner.run("SetGroupLogon", new SimpleLog("test"), "accountId=3", "groupId=50", "loggedOn=false");
			// Reaching this line means nothing was thrown; account 3 is not a member of group 50,
			// so the run must throw IllegalArgumentException.
			fail("account 3 is no member of group 50");
		} catch (IllegalArgumentException e) {
			// This check sits in the catch block, so it proves that SETTINGS is withdrawn on the
			// failure path as well.
			assertFalse(Pbx.db.user(3).permissions.contains(Permission.SETTINGS));
		}
	}
}
