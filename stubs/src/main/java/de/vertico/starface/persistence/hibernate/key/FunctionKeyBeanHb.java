/* Stand-in for the PBX host: a function key of an account. */
package de.vertico.starface.persistence.hibernate.key;

import java.util.Map;

public class FunctionKeyBeanHb {

	private int id;
	private String type;
	private int accountId;
	private String name;
	private int position;
	private String state;
	private boolean dirty;
	private boolean valid;
	private boolean changedAttributes;
	private String targetNumber;
	private int systemKey;
	private String subscription;
	private String userState;
	private boolean temporary;
	private Map<String, String> attributes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean hasChangedAttributes() {
		return changedAttributes;
	}

	public void setChangedAttributes(boolean changedAttributes) {
		this.changedAttributes = changedAttributes;
	}

	public String getTargetNumber() {
		return targetNumber;
	}

	public void setTargetNumber(String targetNumber) {
		this.targetNumber = targetNumber;
	}

	public int getSystemKey() {
		return systemKey;
	}

	public void setSystemKey(int systemKey) {
		this.systemKey = systemKey;
	}

	public String getSubscription() {
		return subscription;
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	public String getUserState() {
		return userState;
	}

	public void setUserState(String userState) {
		this.userState = userState;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "FunctionKey[" + position + ", " + type + ", " + name + ", " + targetNumber + "]";
	}
}
