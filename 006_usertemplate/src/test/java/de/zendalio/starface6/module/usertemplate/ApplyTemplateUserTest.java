/*
 * Tests the ApplyTemplateUser function, which copies settings from account 1 onto account 2 in the
 * sample PBX state. Each test reloads that state from JSON, then runs the function through Runner.
 * The inputs are the two fixed account ids plus the settings under test. The tests then read
 * account 2 back from Pbx.db to check its function keys, password, missed-call report, redirects
 * and do-not-disturb flag.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.starface.integration.uci.java.v30.types.RedirectSetting;
import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;

public class ApplyTemplateUserTest {

	/**
	 * Runs before every test, so each test starts from the unchanged sample state rather than from
	 * what an earlier test wrote.
	 */
	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
	}

	private static Set<String> applyKeys(String... inputs) throws Exception {
		// List.of gives an immutable list, so it is copied into an ArrayList before the test's own
		// inputs are appended after the two account ids.
		List<String> all = new ArrayList<String>(List.of("templateUserAccountId=1", "targetUserAccountId=2"));
		all.addAll(List.of(inputs));
		Runner.run("ApplyTemplateUser", new SimpleLog("test"), all.toArray(new String[0]));
		Set<String> keys = new TreeSet<String>();
		for (FunctionKeyBeanHb key : Pbx.db.user(2).functionKeys) {
			keys.add(key.getPosition() + " " + key.getName());
		}
		return keys;
	}

	private static String redirect(String type, String calledNumber) {
		for (RedirectSetting setting : Pbx.db.user(2).redirects) {
			if (setting.getType().name().equals(type) && setting.getCalledNumber().equals(calledNumber)) {
				// Packs destination, enabled flag and timeout into one string, such as "01719999
				// true 30", so that one assertEquals checks all three.
				return setting.getDestination() + " " + setting.isEnabled() + " " + setting.getTimeout();
			}
		}
		// Null when account 2 has no redirect of that type for that number, which then shows up as
		// the failed expectation.
		return null;
	}

	@Test
	public void appliesTheKeyRangesAndForwardingByNumberLength() throws Exception {
		Set<String> keys = applyKeys("functionKeyRanges=1-4,7", "password=12345678",
				"setExternalForwarding=Ziel setzen und aktivieren", "externalForwDestination=01719999", "forwardTimeout=30",
				"setInternalForwarding=Ziel setzen (ohne Aktivierung)", "internalForwDestination=299");

		// Keys outside the ranges keep the target's own values. "9999 Old far" survives 1-4,7
		// here, but 10-max in the next test removes it.
		assertEquals(Set.of("0 Line 1", "1 Line 2", "2 Voicemail", "9999 Old far"), keys);
		assertTrue(Pbx.db.user(2).getMissedCallReport());
		assertEquals("12345678", Pbx.db.user(2).getPassword());
		// "Ziel setzen und aktivieren" gives enabled redirects on the long number 1234502. The
		// forward timeout of 30 shows only on the TIMEOUT redirect, while BUSY keeps 0.
		assertEquals("01719999 true 0", redirect("BUSY", "1234502"));
		assertEquals("01719999 true 30", redirect("TIMEOUT", "1234502"));
		// "Ziel setzen (ohne Aktivierung)" sets the internal destination on number 202 but leaves
		// these redirects disabled.
		assertEquals("299 false 0", redirect("BUSY", "202"));
		assertEquals("299 false 30", redirect("TIMEOUT", "202"));
	}

	@Test
	public void rangesUpToMaxAndBadListsMeanAllKeys() throws Exception {
		assertEquals(Set.of("0 Old Old", "3 Line 12", "10000 Park"), applyKeys("functionKeyRanges=10-max"));
		// The first run already changed account 2, and @Before runs only once per test, so the
		// state is reloaded before the second run.
		Pbx.load(new File("../stubs/sample/state.json"));
		// A list separated by ";" is not read as ranges, so account 2 ends up with exactly the
		// template's keys.
		assertEquals(Set.of("0 Line 1", "1 Line 2", "2 Voicemail", "10000 Park"), applyKeys("functionKeyRanges=1;4"));
	}

	@Test
	public void forwardingIsLeftAloneUnlessAsked() throws Exception {
		String before = Pbx.JSON.writeValueAsString(Pbx.db.user(2).redirects);
		// The destinations are given without setExternalForwarding or setInternalForwarding. The
		// redirects must then serialize to the same JSON as before.
		applyKeys("externalForwDestination=01719999", "internalForwDestination=299");

		assertEquals(before, Pbx.JSON.writeValueAsString(Pbx.db.user(2).redirects));
		assertTrue(Pbx.db.user(2).dnd);
	}
}
