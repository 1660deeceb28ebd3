/* Stand-in for the PBX host: the event that an account's settings changed. */
package de.starface.bo.callhandling.updater.events;

import java.util.Set;
import java.util.TreeSet;

public class UserAdminUpdatedEvent {

	private final int accountId;
	private final Set<String> changes;

	private UserAdminUpdatedEvent(int accountId, Set<String> changes) {
		this.accountId = accountId;
		this.changes = changes;
	}

	@Override
	public String toString() {
		return "UserAdminUpdatedEvent " + accountId + " " + changes;
	}

	public static class Builder {

		private final int accountId;
		private final Set<String> changes = new TreeSet<String>();

		public Builder(int accountId) {
			this.accountId = accountId;
		}

		public Builder setUserDataChanged() {
			changes.add("userData");
			return this;
		}

		public Builder setPhoneNumbersChanged() {
			changes.add("phoneNumbers");
			return this;
		}

		public Builder setPhonesChanged() {
			changes.add("phones");
			return this;
		}

		public Builder setRightsChanged() {
			changes.add("rights");
			return this;
		}

		public Builder setGroupsChanged() {
			changes.add("groups");
			return this;
		}

		public UserAdminUpdatedEvent build() {
			return new UserAdminUpdatedEvent(accountId, changes);
		}
	}
}
