/* Stand-in for the PBX host: a user's membership in a group. */
package de.vertico.starface.persistence.databean.core;

public class GroupUserSetting {

	private ExtendedGroup group;
	private ExtendedUserData userData;
	private boolean available;
	private int position;

	public ExtendedGroup getGroup() {
		return group;
	}

	public void setGroup(ExtendedGroup group) {
		this.group = group;
	}

	public ExtendedUserData getUserData() {
		return userData;
	}

	public void setUserData(ExtendedUserData userData) {
		this.userData = userData;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
