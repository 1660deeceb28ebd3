/* Stand-in for the PBX host: the directory settings are incomplete. */
package de.starface.core.component.activedirectory.exception;

public class ADInvalidConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;
}
