/* Stand-in for the PBX host: writes the hints that show the state of internal numbers. */
package de.starface.core.asterisk.config;

import de.vertico.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;

import standin.NumberRecord;
import standin.Pbx;

public class HintConfWriter {

	/** Writes one hint for each internal number that is assigned to an account. */
	public static void writeConfig() {
		Pbx.db.hintConfig.clear();
		for (NumberRecord number : Pbx.db.numbers) {
			if (number.getType() == TelephoneNumberType.INTERNAL && number.accountId != 0) {
				Pbx.db.hintConfig.add(number.getPhoneNumber() + " => account " + number.accountId);
			}
		}
	}
}
