/* Stand-in for the PBX host: reads and saves groups and their members. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.vertico.starface.persistence.databean.core.ExtendedGroup;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Group;
import de.vertico.starface.persistence.databean.core.GroupUserSetting;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.ArrayList;
import java.util.List;

import standin.GroupRecord;
import standin.Pbx;

public class GroupHandler {

	public List<Group> getGroups() {
		List<Group> groups = new ArrayList<Group>();
		for (GroupRecord group : Pbx.db.groups) {
			groups.add(Pbx.copy(group, Group.class));
		}
		return groups;
	}

	public ExtendedGroup getGroupById(int id) {
		ExtendedGroup group = Pbx.copy(Pbx.db.group(id), ExtendedGroup.class);
		if (group != null) {
			group.setIntPhoneNumber(Pbx.copy(Pbx.db.primaryOf(id, TelephoneNumberType.INTERNAL), PhoneNumberBeanLite.class));
			group.setExtPhoneNumber(Pbx.copy(Pbx.db.primaryOf(id, TelephoneNumberType.EXTERNAL), PhoneNumberBeanLite.class));
		}
		return group;
	}

	public int getGroupIdForGroupAccountId(int accountId) {
		return accountId;
	}

	/** Stores the new group with a new account id, which it also sets on the given group, and assigns its numbers. */
	public ExtendedGroup createGroup(ExtendedGroup group) {
		group.setId(Pbx.db.newId());
		GroupRecord record = Pbx.copy(group, GroupRecord.class);
		Pbx.db.groups.add(record);
		assign(group.getIntPhoneNumber(), group.getId());
		assign(group.getExtPhoneNumber(), group.getId());
		return group;
	}

	private static void assign(PhoneNumberBeanLite pnbl, int accountId) {
		if (pnbl != null) {
			Pbx.db.number(pnbl.getId()).accountId = accountId;
		}
	}

	public void setServiceName4Group(int accountId, String serviceName) {
		Pbx.db.group(accountId).serviceName = serviceName;
	}

	public List<Integer> getAccountsForGroup(int accountId) {
		return Pbx.db.group(accountId).accountIds();
	}

	public List<GroupUserSetting> getGroupUserSettingListForGroupId(int groupId) {
		List<GroupUserSetting> settings = new ArrayList<GroupUserSetting>();
		ExtendedGroup group = getGroupById(groupId);
		for (GroupRecord.Member member : Pbx.db.group(groupId).members) {
			GroupUserSetting setting = new GroupUserSetting();
			setting.setGroup(group);
			setting.setUserData(Pbx.copy(Pbx.db.user(member.accountId), ExtendedUserData.class));
			setting.setAvailable(member.available);
			setting.setPosition(member.position);
			settings.add(setting);
		}
		return settings;
	}

	public void saveGroupUserSetting(GroupUserSetting setting) {
		GroupRecord.Member member = Pbx.db.group(setting.getGroup().getId()).join(setting.getUserData().getAccountId());
		member.available = setting.isAvailable();
		member.position = setting.getPosition();
	}

	public void changeMemberAssignmentsForGroup(int groupId, List<Integer> add, List<Integer> remove, List<?> changed) {
		GroupRecord group = Pbx.db.group(groupId);
		for (Integer accountId : remove) {
			group.members.remove(group.member(accountId));
		}
		for (Integer accountId : add) {
			group.join(accountId);
		}
	}
}
