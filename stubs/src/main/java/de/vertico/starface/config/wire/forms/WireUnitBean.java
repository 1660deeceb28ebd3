/* Stand-in for the PBX host: a configured line with its dialling prefixes. */
package de.vertico.starface.config.wire.forms;

public class WireUnitBean {

	private String exitCode = "";
	private String natPreselection = "";
	private String locPreselection = "";

	public String getExitCode() {
		return exitCode;
	}

	public String getNatPreselection() {
		return natPreselection;
	}

	public String getLocPreselection() {
		return locPreselection;
	}
}
