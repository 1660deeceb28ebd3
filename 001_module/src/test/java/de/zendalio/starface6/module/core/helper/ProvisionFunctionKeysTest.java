/*
 * Runs ProvisionFunctionKeys for user account 1 and checks that the function keys land on the
 * user's SIP phone while the IAX2 phone gets none. The sample state is reloaded before each test,
 * so one test's changes do not carry into the next.
 */
package de.zendalio.starface6.module.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;

public class ProvisionFunctionKeysTest {

	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
	}

	@Test
	public void copiesTheKeysOntoSipPhonesOnly() throws Exception {
		Runner.run("ProvisionFunctionKeys", new SimpleLog("test"), "userAccount=1");

		List<String> names = new ArrayList<String>();
		for (FunctionKeyBeanHb key : Pbx.db.user(1).phones.get("SIP/anna-desk")) {
			names.add(key.getName());
		}
		// A List, not a Set, is compared here, so the order of the keys on the phone matters as
		// well as their names.
		assertEquals(List.of("Line 1", "Line 2", "Voicemail", "Park"), names);
		assertTrue(Pbx.db.user(1).phones.get("IAX2/anna-home").isEmpty());
	}
}
