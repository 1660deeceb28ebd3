/* Stand-in for the PBX host: hands out the group handler. */
package de.vertico.starface;

import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.persistence.connector.GroupHandler;

public class CATManager {

	private static final CATManager INSTANCE = new CATManager();

	public static CATManager getInstance() {
		return INSTANCE;
	}

	public GroupHandler getGroupHandler() {
		return StarfaceComponentProvider.getInstance().fetch(GroupHandler.class);
	}
}
