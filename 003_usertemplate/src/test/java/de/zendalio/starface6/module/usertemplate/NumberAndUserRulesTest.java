/*
 * Tests number and user rules without a directory: PhonenumberHelper stripping country and area
 * codes, FpADUser number removal and equality, and SfAdUserHelper taking numbers that several
 * users share and grouping those users. Setup reloads the sample state and then calls update on
 * PhonenumberHelper.INSTANCE, because the stripping results depend on the line data in that state.
 */
package de.zendalio.starface6.module.usertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Test;

import standin.Pbx;

public class NumberAndUserRulesTest {

	@Before
	public void loadState() throws Exception {
		Pbx.load(new File("../stubs/sample/state.json"));
		PhonenumberHelper.INSTANCE.update();
	}

	/**
	 * The first number becomes the primary internal number, and any others are added as external
	 * numbers. A null first argument leaves no primary internal number.
	 */
	private static FpADUser user(String sam, String mail, String... numbers) {
		FpADUser user = new FpADUser();
		user.setsAMAccountName(sam);
		user.setMail(mail);
		user.setPrimaryIntNumber(numbers[0]);
		for (int i = 1; i < numbers.length; i++) {
			user.addExtNumber(numbers[i]);
		}
		return user;
	}

	@Test
	public void stripsTheLinesCountryAndAreaCodes() {
		// Both forms reduce to 12345: the country prefix, the (0), the spaces, the dash and the
		// line's area code 89 all go. 0711 is a different area code, so only the space is removed.
		assertEquals("12345", PhonenumberHelper.INSTANCE.stripCountryAndAreaCode("+49 (0)89 1234-5"));
		assertEquals("12345", PhonenumberHelper.INSTANCE.stripCountryAndAreaCode("089 12345"));
		assertEquals("071112345", PhonenumberHelper.INSTANCE.stripCountryAndAreaCode("0711 12345"));
	}

	@Test
	public void removeNumberClearsThePrimaryAndTheSets() {
		FpADUser user = user("anna", "anna@example.com", "201", "1234501");
		user.setPrimaryExtNumber("1234501");
		user.removeNumber("1234501");
		user.removeNumber("201");

		assertNull(user.getPrimaryIntNumber());
		assertNull(user.getPrimaryExtNumber());
		assertTrue(user.getAllPhoneNumbers().isEmpty());
	}

	@Test
	public void usersAreEqualBySamAccountNameAndMailIgnoringCase() {
		// Mail case is ignored and the numbers play no part. A null sAMAccountName makes two
		// otherwise equal users unequal.
		assertEquals(user("anna", "Anna@Example.com", "1"), user("anna", "anna@example.com", "2"));
		assertFalse(user("anna", "anna@example.com", "1").equals(user("anna2", "anna@example.com", "1")));
		assertFalse(user(null, "x@example.com", "1").equals(user(null, "x@example.com", "1")));
	}

	@Test
	public void aNumberSharedByUsersIsTakenFromEachAndGroupsThem() {
		FpADUser erin = user("erin", "erin@example.com", "207", "1234505");
		FpADUser frank = user("frank", "frank@example.com", null, "1234505");
		// Building the helper already does the work: 1234505 is removed from both users and mapped
		// to both in input order, so the first keeps only 207 and the second has no numbers left.
		SfAdUserHelper helper = new SfAdUserHelper(List.of(erin, frank), new SimpleLog("test"));

		assertEquals(Set.of("207"), erin.getAllPhoneNumbers());
		assertTrue(frank.getAllPhoneNumbers().isEmpty());
		assertEquals(List.of(erin, frank), helper.getNumberToGroupUserMapping().get("1234505"));
	}

	@Test
	public void groupMembershipIgnoresCaseAndSpaceAfterCommas() {
		FpADUser user = user("anna", "anna@example.com", "201");
		user.addMemberOf("CN=Sales, OU=Groups");

		assertTrue(SfAdUserHelper.isMemberOf(user, "cn=sales,ou=groups"));
		assertFalse(SfAdUserHelper.isMemberOf(user, "cn=sales,ou=other"));
	}
}
