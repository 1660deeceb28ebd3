/* Stand-in for the PBX host: reads the configured lines. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.config.wire.forms.WireUnitBean;

import java.util.Vector;

import standin.Pbx;

public class WireSettingsHandler {

	public Vector<WireUnitBean> getLineConfigs(boolean activeOnly) {
		Vector<WireUnitBean> lines = new Vector<WireUnitBean>();
		for (WireUnitBean line : Pbx.db.lines) {
			lines.add(Pbx.copy(line));
		}
		return lines;
	}
}
