/* Stand-in for the PBX host: loads the directory settings and the preconfigured bind user. */
package de.starface.core.component.activedirectory.config;

import standin.Pbx;

public class ADConfigurator {

	public ADConfig loadConfigFromDB() {
		return Pbx.copy(Pbx.db.adConfig);
	}

	public ADUser loadPreConfiguredUserFromDB() {
		return Pbx.copy(Pbx.db.adUser);
	}
}
