/*
 * Checks that ApplyTemplateUser copies a template user's settings onto a target account: fax
 * header, fax caller ID and flags, language, permissions, person data and do-not-disturb. It also
 * copies the function keys, which are given the target's account ID and keep their positions. The
 * password input either names a rule or is taken as the password itself. An unknown template still
 * sets the display number and the password. Target 0, a target equal to the template, or an
 * unknown target change nothing.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;
import standin.UserRecord;

public class ApplyTemplateUserTest {

	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
	}

	private static UserRecord apply(String... inputs) throws Exception {
		Runner.run("ApplyTemplateUser", new SimpleLog("test"), inputs);
		// Every test here targets account 2, so the helper returns that record after the run.
		return Pbx.db.user(2);
	}

	@Test
	public void copiesTheTemplateUsersSettingsAndKeysToTheTarget() throws Exception {
		UserRecord bob = apply("templateUserAccountId=1", "targetUserAccountId=2", "password=4 x Login-ID");

		assertEquals("Example Ltd", bob.getFaxHeader());
		assertEquals("+49 89 1234500", bob.getFaxCallerId());
		assertEquals(true, bob.getFaxcoverpage());
		assertEquals(true, bob.getEmailfaxjournal());
		assertEquals("en", bob.getLanguage());
		assertEquals(Pbx.db.user(1).permissions, bob.permissions);
		assertEquals("true", bob.personData.get("CALL_WAITING_INDICATION"));
		assertTrue(bob.dnd);
		Set<String> keys = new TreeSet<String>();
		for (FunctionKeyBeanHb key : bob.functionKeys) {
			assertEquals(2, key.getAccountId());
			keys.add(key.getPosition() + " " + key.getName());
		}
		assertEquals(Set.of("0 Line 1", "1 Line 2", "2 Voicemail", "10000 Park"), keys);
		// Display number 12 is also expected when the template cannot be resolved, so this value
		// does not depend on the template being found.
		assertEquals(12, bob.displayNumberId);
		// With 4 x Login-ID the login ID is written four times, so 0002 gives 0002000200020002.
		assertEquals("0002000200020002", bob.getPassword());
	}

	@Test
	public void passwordOptions() throws Exception {
		// 4 x interne Rufnummer repeats the internal number, so 202 gives 202202202202.
		assertEquals("202202202202", apply("templateUserAccountId=1", "targetUserAccountId=2", "password=4 x interne Rufnummer").getPassword());
		// Zufallskennwort must yield ten printable ASCII characters, space through tilde. Any
		// other text is taken as the password itself.
		assertTrue(apply("templateUserAccountId=1", "targetUserAccountId=2", "password=Zufallskennwort").getPassword().matches("[ -~]{10}"));
		assertEquals("12345678", apply("templateUserAccountId=1", "targetUserAccountId=2", "password=12345678").getPassword());
		// nicht ändern keeps the current password, so this assertion relies on the previous call
		// having set 12345678.
		assertEquals("12345678", apply("templateUserAccountId=1", "targetUserAccountId=2", "password=nicht ändern").getPassword());
	}

	@Test
	public void anUnresolvableTemplateStillSetsTheCallerIdAndPassword() throws Exception {
		UserRecord bob = apply("templateUserAccountId=77", "targetUserAccountId=2", "password=12345678");

		assertEquals("de", bob.getLanguage());
		assertEquals(12, bob.displayNumberId);
		assertEquals("12345678", bob.getPassword());
	}

	@Test
	public void noTargetTheTemplateAsTargetOrAnUnresolvableTargetChangeNothing() throws Exception {
		String before = Pbx.JSON.writeValueAsString(Pbx.db);
		apply("templateUserAccountId=1", "targetUserAccountId=0", "password=12345678");
		apply("templateUserAccountId=2", "targetUserAccountId=2", "password=12345678");
		apply("templateUserAccountId=1", "targetUserAccountId=77", "password=12345678");

		assertEquals(before, Pbx.JSON.writeValueAsString(Pbx.db));
		// Besides the unchanged state, the target's password must differ from the one passed in,
		// which shows that none of the three runs set it.
		assertNotEquals("12345678", Pbx.db.user(2).getPassword());
	}
}
