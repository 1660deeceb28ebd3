/* Stand-in for the PBX host: the lookups made while calls are handled. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;

import java.util.ArrayList;
import java.util.List;

import standin.GroupRecord;
import standin.NumberRecord;
import standin.Pbx;

public class FastAgiHandler {

	public List<Integer> getAgents4GroupId(int groupId, boolean availableOnly, boolean sorted) {
		GroupRecord group = Pbx.db.group(groupId);
		return group == null ? new ArrayList<Integer>() : group.accountIds();
	}

	/** The account's first internal number, or "" when it has none. */
	public String getPrimaryNumber4Accountid(int accountId) {
		NumberRecord number = Pbx.db.primaryOf(accountId, TelephoneNumberType.INTERNAL);
		return number == null ? "" : number.getPhoneNumber();
	}
}
