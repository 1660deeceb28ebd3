/* Stand-in for the PBX host: asks the telephony engine to reload its configuration. */
package de.vertico.starface.helpers;

import standin.Pbx;

public class AsteriskUtils {

	public static void reloadSipAndIax() {
		Pbx.db.asteriskReloads.add("sip and iax");
	}

	public static void reloadExtensions() {
		Pbx.db.asteriskReloads.add("extensions");
	}
}
