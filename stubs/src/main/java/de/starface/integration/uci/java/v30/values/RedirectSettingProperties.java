/* Stand-in for the PBX host: the properties a redirect list can be ordered by. */
package de.starface.integration.uci.java.v30.values;

public enum RedirectSettingProperties {
	destination
}
