/* Stand-in for the PBX host: reads and saves the redirect settings of accounts. */
package de.starface.bo;

import de.starface.integration.uci.java.v30.types.RedirectSetting;
import de.starface.integration.uci.java.v30.values.OrderDirection;
import de.starface.integration.uci.java.v30.values.RedirectSettingProperties;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.Pbx;

public class RedirectBusinessObject {

	/** The account's settings of the type, ordered by destination; no caller filters them further. */
	public List<RedirectSetting> getRedirectSettings(int accountId, RedirectSettingType type, Object filter,
			RedirectSettingProperties orderBy, OrderDirection direction) {
		List<RedirectSetting> settings = new ArrayList<RedirectSetting>();
		for (RedirectSetting setting : Pbx.db.user(accountId).redirects) {
			if (setting.getType() == type) {
				settings.add(Pbx.copy(setting));
			}
		}
		Comparator<RedirectSetting> order = Comparator.comparing(s -> String.valueOf(s.getDestination()));
		settings.sort(direction == OrderDirection.ASCENDING ? order : order.reversed());
		return settings;
	}

	public void setRedirectSetting(int accountId, RedirectSetting setting) {
		List<RedirectSetting> redirects = Pbx.db.user(accountId).redirects;
		redirects.removeIf(s -> s.getId() == setting.getId());
		redirects.add(Pbx.copy(setting));
	}
}
