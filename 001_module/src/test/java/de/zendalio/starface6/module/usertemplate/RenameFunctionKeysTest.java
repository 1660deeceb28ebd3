/*
 * Checks how RenameFunctionKeys renames a target user's function keys from a matcher and a
 * replacement. A matcher wrapped in slashes is used as a regular expression: the whole match is
 * replaced, and group references such as $2 may be used. Any other matcher has every literal
 * occurrence replaced. An empty matcher or target account 0 renames nothing, and an invalid
 * pattern throws before anything is saved.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;
import standin.Runner;

public class RenameFunctionKeysTest {

	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
	}

	private static Set<String> names(int accountId) {
		Set<String> names = new TreeSet<String>();
		for (FunctionKeyBeanHb key : Pbx.db.user(accountId).functionKeys) {
			names.add(key.getName());
		}
		return names;
	}

	private static void rename(String... inputs) throws Exception {
		Runner.run("RenameFunctionKeys", new SimpleLog("test"), inputs);
	}

	@Test
	public void regexModeRenamesWholeMatchesAndSkipsSystemAndHighKeys() throws Exception {
		rename("targetUserAccountId=1", "keyNameRegExp=/(Line|Park|Voicemail) ?(\\d*)/", "keyNameReplace=Ext $2");

		assertEquals(Set.of("Ext 1", "Ext 2", "Voicemail", "Park"), names(1));
	}

	@Test
	public void anyOtherMatcherReplacesEveryOccurrenceBelowTheHighKeys() throws Exception {
		rename("targetUserAccountId=2", "keyNameRegExp=Old", "keyNameReplace=New");

		// Old Old became New New, so every occurrence is replaced. Old far keeps its name even
		// though it contains Old, so it is among the keys the function leaves alone.
		assertEquals(Set.of("New New", "Line 12", "Old far"), names(2));
	}

	@Test
	public void anEmptyMatcherOrNoTargetRenamesNothing() throws Exception {
		rename("targetUserAccountId=2", "keyNameRegExp=", "keyNameReplace=New");
		rename("targetUserAccountId=0", "keyNameRegExp=Old", "keyNameReplace=New");

		assertEquals(Set.of("Old Old", "Line 12", "Old far"), names(2));
	}

	@Test
	public void anInvalidRegexSavesNothing() throws Exception {
		// The keys taken through Pbx.copy before the run are compared as JSON with the keys after
		// the failed run, so any rename that was saved would show as a difference.
		List<FunctionKeyBeanHb> before = Pbx.copy(Pbx.db.user(1)).functionKeys;
		try {
			// The pattern has an unclosed group, which java.util.regex rejects with
			// PatternSyntaxException.
			rename("targetUserAccountId=1", "keyNameRegExp=/Line (/", "keyNameReplace=x");
			fail("an invalid pattern must be refused");
		} catch (PatternSyntaxException e) {
			assertEquals(Pbx.JSON.writeValueAsString(before), Pbx.JSON.writeValueAsString(Pbx.db.user(1).functionKeys));
		}
	}
}
