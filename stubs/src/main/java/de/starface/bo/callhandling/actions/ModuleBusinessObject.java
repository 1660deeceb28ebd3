/* Stand-in for the PBX host: actions that module functions take on accounts. */
package de.starface.bo.callhandling.actions;

import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Permission;

import standin.GroupRecord;
import standin.Pbx;

public class ModuleBusinessObject {

	/**
	 * Logs the account on to or off from the group. The account must hold SETTINGS and be a member.
	 */
	public void setGroupLogonSetting(int accountId, String groupId, boolean loggedOn) {
		if (!StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class).checkPermission(accountId, Permission.SETTINGS)) {
			throw new SecurityException("Account " + accountId + " may not change its group logon");
		}
		GroupRecord group = Pbx.db.group(Integer.parseInt(groupId));
		GroupRecord.Member member = group == null ? null : group.member(accountId);
		if (member == null) {
			throw new IllegalArgumentException("Account " + accountId + " is no member of group " + groupId);
		}
		member.available = loggedOn;
	}
}
