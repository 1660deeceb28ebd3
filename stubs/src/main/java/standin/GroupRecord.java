/* Stand-in for the PBX host: a group account with its members, as stored. */
package standin;

import de.vertico.starface.persistence.databean.core.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupRecord extends Group {

	public static class Member {
		public int accountId;
		public boolean available = true;
		public int position;
	}

	public String password;
	public String loginNumber;
	public String serviceName;
	public List<Member> members = new ArrayList<Member>();

	public List<Integer> accountIds() {
		List<Integer> accountIds = new ArrayList<Integer>();
		for (Member member : members) {
			accountIds.add(member.accountId);
		}
		return accountIds;
	}

	/** The account's membership, added at the end when it has none. */
	public Member join(int accountId) {
		Member member = member(accountId);
		if (member == null) {
			member = new Member();
			member.accountId = accountId;
			member.position = members.size();
			members.add(member);
		}
		return member;
	}

	public Member member(int accountId) {
		for (Member member : members) {
			if (member.accountId == accountId) {
				return member;
			}
		}
		return null;
	}
}
