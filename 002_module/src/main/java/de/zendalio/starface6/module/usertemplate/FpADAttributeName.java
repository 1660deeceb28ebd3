package de.zendalio.starface6.module.usertemplate;

/**
 * Names Active Directory user attributes as constants, each holding the attribute's LDAP name.
 * toString returns that name, so joining a constant into a string yields the LDAP name rather than
 * the constant's name.
 */
public enum FpADAttributeName {

	
	COMMON_NAME("cn"),
	SUR_NAME("sn"),
	COUNTRY_SHORT("c"),
	EMAIL("mail"),
	LOCATION("l"),
	STATE("st"),
	TITLE("title"),
	POSTAL_CODE("postalCode"),
	POST_OFFICE_BOX("postOfficeBox"),
	GIVEN_NAME("givenName"),
	DISTINGUISHED_NAME("distinguishedName"),
	/**
	 * DN is an alias carrying the same attribute name as DISTINGUISHED_NAME, so both print
	 * identically but remain distinct constants for equality checks.
	 */
	DN("distinguishedName"),
	ENTRY_CREATION("whenCreated"),
	LAST_CHANGED("whenChanged"),
	DISPLAY_NAME("displayName"),
	
	
	COUNTRY("co"),
	DEPARTMENT("department"),
	COMPANY("company"),
	NAME("name"),
	SAM_ACCOUNT_NAME("sAMAccountName"),
	OBJECT_CLASS("objectClass"),
	USER_PRINCIPLE_NAME("userPrincipalName"),
	MEMBER_OF("memberOf"),
	TELEPHONE_NUMBER("telephoneNumber"),
	OTHER_TELEPHONE("otherTelephone"),
	IP_PHONE("ipPhone"),
	FAX_NUMBER("facsimileTelephoneNumber"),
	OTHER_FACSIMILE_TELEPHONE_NUMBER("otherFacsimileTelephoneNumber"),
	MOBILE("mobile"),
	OTHER_MOBILE("otherMobile"),
	THUMBNAIL_LOGO("thumbnailLogo"),
	THUMBNAIL_PHOTO("thumbnailPhoto");    
    private String nativeRepresentation;

    private FpADAttributeName(String nativeRepresentation) {
        this.nativeRepresentation = nativeRepresentation;
    }

    @Override
    public String toString() {
        return this.nativeRepresentation; 
    } 
}
