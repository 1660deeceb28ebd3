/* Stand-in for the PBX host: who may see a function in the module designer. */
package de.vertico.starface.module.core.model;

public enum Visibility {
	Public, Private
}
