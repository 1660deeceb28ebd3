/* Stand-in for the PBX host: directory attributes; toString gives the attribute's name. */
package de.starface.core.component.activedirectory.data;

public enum ADAttributeName {
	OBJECT_CLASS("objectClass");

	private final String name;

	private ADAttributeName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
