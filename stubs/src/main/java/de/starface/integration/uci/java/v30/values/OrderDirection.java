/* Stand-in for the PBX host: the order of a list. */
package de.starface.integration.uci.java.v30.values;

public enum OrderDirection {
	ASCENDING, DESCENDING
}
