/* Stand-in for the PBX host: the directory refused the credentials. */
package de.starface.core.component.activedirectory.exception;

public class ADInvalidCredentialsException extends Exception {
	private static final long serialVersionUID = 1L;
}
