/* Stand-in for the PBX host: an external phone number of an account. */
package de.vertico.starface.persistence.databean.core;

public class ExternalPhoneNumber extends PhoneNumberBeanLite {
}
