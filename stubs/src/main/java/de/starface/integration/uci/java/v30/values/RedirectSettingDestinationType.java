/* Stand-in for the PBX host: where a redirect leads. */
package de.starface.integration.uci.java.v30.values;

public enum RedirectSettingDestinationType {
	PHONENUMBER, VOICEMAIL
}
