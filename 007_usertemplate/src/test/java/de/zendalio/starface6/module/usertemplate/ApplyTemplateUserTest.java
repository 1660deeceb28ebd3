/*
 * Runs ApplyTemplateUser once on the sample state with key ranges 1-2 and 4-max and a password
 * rule. It then checks that account 2 holds the expected keys, missed-call report, language,
 * display number and password.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;
import standin.UserRecord;

public class ApplyTemplateUserTest {

	@Test
	public void appliesTheTemplateWithinTheKeyRanges() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
		Runner.run("ApplyTemplateUser", new SimpleLog("test"), "templateUserAccountId=1", "targetUserAccountId=2",
				"functionKeyRanges=1-2,4-max", "password=4 x interne Rufnummer");

		UserRecord bob = Pbx.db.user(2);
		Set<String> keys = new TreeSet<String>();
		for (FunctionKeyBeanHb key : bob.functionKeys) {
			keys.add(key.getPosition() + " " + key.getName());
		}
		// No key appears at position 2, the range gap at 3, yet "10000 Park" arrives through
		// 4-max.
		assertEquals(Set.of("0 Line 1", "1 Line 2", "10000 Park"), keys);
		assertTrue(bob.getMissedCallReport());
		assertEquals("en", bob.getLanguage());
		assertEquals(12, bob.displayNumberId);
		// The rule "4 x interne Rufnummer" yields the internal number 202 written four times in a
		// row.
		assertEquals("202202202202", bob.getPassword());
	}
}
