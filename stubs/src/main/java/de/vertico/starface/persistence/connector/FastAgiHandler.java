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
		List<Integer> agents = new ArrayList<Integer>();
		GroupRecord group = Pbx.db.group(groupId);
		if (group != null) {
			for (GroupRecord.Member member : group.members) {
				agents.add(member.accountId);
			}
		}
		return agents;
	}

	/** The account's first internal number, or "" when it has none. */
	public String getPrimaryNumber4Accountid(int accountId) {
		List<NumberRecord> numbers = Pbx.db.numbersOf(accountId, TelephoneNumberType.INTERNAL);
		return numbers.isEmpty() ? "" : numbers.get(0).getPhoneNumber();
	}
}
