/* Stand-in for the PBX host: the connection to the directory could not be secured. */
package de.starface.core.component.activedirectory.exception;

public class ADCannotSecureConnectionException extends ADConnectionFailedException {
	private static final long serialVersionUID = 1L;
}
