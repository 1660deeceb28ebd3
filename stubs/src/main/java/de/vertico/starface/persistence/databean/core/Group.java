/* Stand-in for the PBX host: a group. Its id is the id of its account. */
package de.vertico.starface.persistence.databean.core;

public class Group {

	private int id;
	private String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
