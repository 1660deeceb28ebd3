/* Stand-in for the PBX host: no directory server could be reached. */
package de.starface.core.component.activedirectory.exception;

public class ADConnectionFailedException extends Exception {
	private static final long serialVersionUID = 1L;
}
