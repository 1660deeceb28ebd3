/*
 * Declares enums for a phone number's type and for its internal, external or iFMC context, plus a
 * constructor taking a number and its type.
 */
package de.zendalio.starface6.module.usertemplate;

public class FpPhoneNumber {
    public enum PhoneNumberType {
        NORMAL, SOFTWARE_FAX_2_MAIL, SOFTWARE_FAX, CONFERENCE_ROOM
    }

    public enum PhoneNumberContext {
        INTERN, EXTERN, IFMC
    }

    public FpPhoneNumber(String phoneNumber, PhoneNumberType type) {
    }
}
