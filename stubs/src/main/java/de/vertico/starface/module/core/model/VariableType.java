/* Stand-in for the PBX host: the types a function variable can have. */
package de.vertico.starface.module.core.model;

public enum VariableType {
	STRING, NUMBER, BOOLEAN, MAP, STARFACE_USER, STARFACE_GROUP
}
