/* Stand-in for the PBX host: an attribute with a value to search the directory for. */
package de.starface.core.component.activedirectory.data;

public class ADAttribute {

	private final ADAttributeName name;
	private final String value;

	public ADAttribute(ADAttributeName name, String value) {
		this.name = name;
		this.value = value;
	}

	public ADAttributeName getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
