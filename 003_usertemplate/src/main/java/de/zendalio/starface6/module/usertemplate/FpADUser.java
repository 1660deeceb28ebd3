/*
 * Holds one directory user's names, login, phone numbers, group memberships and admin, validity
 * and hold-back flags, on top of the ADUser data it inherits, such as sAMAccountName and mail.
 * Numbers are kept as one primary internal and one primary external number plus sets of further
 * internal, external, fax and iFMC numbers. The internal and external getters fold the primary in,
 * and removeNumber clears a number from every place at once. The local account id is looked up in
 * the database on first need and then cached, permissions are computed from the admin flag, and
 * equality rests on sAMAccountName and mail.
 */
package de.zendalio.starface6.module.usertemplate;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.activedirectory.config.ADUser;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to model an Active Directory user. Just like a StarFace local user it
 * can have an arbitrary amount of extensions. However each StarFace user always
 * has exactly one "primary" internal and external phone number. The identifying
 * attribute of an AD user is sAMAccountName. Two FpADUser objects are considered
 * equal when they have the same sAMAccountName/e-mail address.
 */
public class FpADUser extends ADUser implements User {

    private String              firstName;
    private String              lastName;
    private String              loginID;

    private String              primaryExtNumber;
    private String              primaryIntNumber;

    /**
     * The four number sets start empty, but their setters store the set passed in without copying
     * it, so that same set is later changed by addExtNumber, addIntNumber and removeNumber.
     */
    private Set<String>         iFmcNumbers     = new HashSet<String>();
    private Set<String>         extNumbers      = new HashSet<String>();
    private Set<String>         intNumbers      = new HashSet<String>();
    private Set<String>         faxNumbers      = new HashSet<String>();

    private List<String>        memberOf        = new ArrayList<String>();

    /**
     * -1 marks an account id that is not yet resolved; getStarfaceAccount replaces it with a
     * database result and keeps that result.
     */
    private int                 starfaceAccount = -1;

    private boolean             admin           = false;
    private boolean             valid           = true;
    private boolean             heldBack        = false;
    /**
     * Set only together with heldBack through setHeldBack, and null until then.
     */
    private String              holdBackReason;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPrimaryExtNumber() {
        return primaryExtNumber;
    }

    public void setPrimaryExtNumber(String primaryExtNumber) {
        this.primaryExtNumber = primaryExtNumber;
    }

    public String getPrimaryIntNumber() {
        return primaryIntNumber;
    }

    public void setPrimaryIntNumber(String primaryIntNumber) {
        this.primaryIntNumber = primaryIntNumber;
    }

    public Set<String> getiFmcNumbers() {
        return iFmcNumbers;
    }

    public void setiFmcNumbers(Set<String> iFmcNumbers) {
        this.iFmcNumbers = iFmcNumbers;
    }

    /**
     * Returns the external phone numbers, including the primary one if it is set.
     *
     * @return external phone numbers
     */
    public Set<String> getExtNumbers() {
        // An empty primary counts as unset here, so the live extNumbers set itself is returned and
        // changes made to it reach this user; otherwise a new copy with the primary added is
        // returned, and changes made to that copy are not kept.
        if (getPrimaryExtNumber() != null && !getPrimaryExtNumber().isEmpty()) {
            HashSet<String> temporarySet = new HashSet<String>(extNumbers);
            temporarySet.add(getPrimaryExtNumber());
            return (temporarySet);
        } else {
            return (extNumbers);
        }
    }

    public void setExtNumbers(Set<String> extNumbers) {
        this.extNumbers = extNumbers;
    }

    public void addExtNumber(String number) {
        extNumbers.add(number);
    }

    /**
     * Returns a copy of the internal phone numbers, including the primary one if it is set.
     *
     * @return internal phone numbers
     */
    public Set<String> getIntNumbers() {
        // Always returns a new copy; only a null primary is left out, so an empty-string primary
        // is still added.
        HashSet<String> temporarySet = new HashSet<String>(intNumbers);
        if (getPrimaryIntNumber() != null) {
            temporarySet.add(getPrimaryIntNumber());
        }
        return (temporarySet);
    }

    public void setIntNumbers(Set<String> intNumbers) {
        this.intNumbers = intNumbers;
    }

    public void addIntNumber(String number) {
        intNumbers.add(number);
    }

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public Set<String> getFaxNumbers() {
        return faxNumbers;
    }

    public void setFaxNumbers(Set<String> faxNumbers) {
        this.faxNumbers = faxNumbers;
    }

    /**
     * Removes a phone number from the primary numbers,
     * iFMC, internal, external and fax numbers
     *
     * @param number
     */
    public void removeNumber(String number) {
        // A null number changes nothing. A match on a primary sets that primary to null, and the
        // number is also removed from all four sets, since it may appear in more than one.
        if (number != null) {
            if (number.equals(primaryExtNumber)) {
                primaryExtNumber = null;
            }
            if (number.equals(primaryIntNumber)) {
                primaryIntNumber = null;
            }
            iFmcNumbers.remove(number);
            extNumbers.remove(number);
            intNumbers.remove(number);
            faxNumbers.remove(number);
        }
    }

    public Set<String> getAllPhoneNumbers() {
        // Builds a new set from the primaries and the fax, internal and external numbers; iFMC
        // numbers are not included. getIntNumbers and getExtNumbers add the primaries a second
        // time, and the set drops those duplicates.
        HashSet<String> list = new HashSet<String>();
        if (this.getPrimaryIntNumber() != null) {
            list.add(this.getPrimaryIntNumber());
        }
        if (this.getPrimaryExtNumber() != null) {
            list.add(this.getPrimaryExtNumber());
        }
        if (this.getFaxNumbers() != null) {
            list.addAll(this.getFaxNumbers());
        }
        if (this.getIntNumbers() != null) {
            list.addAll(this.getIntNumbers());
        }
        if (this.getExtNumbers() != null) {
            list.addAll(this.getExtNumbers());
        }

        return list;
    }

    public List<String> getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(List<String> memberOf) {
        this.memberOf = memberOf;
    }

    public void addMemberOf(String memberOf) {
        // Recreates the list if setMemberOf(null) was called, so adding a group does not fail on a
        // null list.
        if (this.memberOf == null) {
            this.memberOf = new ArrayList<String>();
        }
        this.memberOf.add(memberOf);
    }

    public boolean isAdmin() {
        return admin;
    }

    @Override
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setMail(String mail) {
        // equals and hashCode both read the mail, so changing it on a user that is already held in
        // a hash set, or used as a map key, leaves the user filed under its old hash.
        super.setMail(mail);
    }

    public boolean isHeldBack() {
        return heldBack;
    }

    public String getHoldBackReason() {
        return holdBackReason;
    }

    public void setHeldBack(boolean heldBack, String reason) {
        // The reason is overwritten on every call, even when heldBack is false.
        this.heldBack = heldBack;
        holdBackReason = reason;
    }

    public int getStarfaceAccount() {
        // Both queries run on each unresolved call. The id found for the sAMAccountName wins, and
        // 0 from that lookup means none, in which case the first local account with the same mail
        // is taken. Example: no sAMAccountName match and mail accounts [12, 40] give 12. If both
        // lookups come up empty, the field stays -1, so the next call queries the database again.
        if (starfaceAccount == -1) {
            // Account id isn't set, get it from db.
            PersonAndAccountHandler paah = StarfaceComponentProvider.getInstance().fetch(
                    PersonAndAccountHandler.class);
            int accountId = paah.getAccountIdForSamAccountName(getsAMAccountName());
            List<Integer> accounts = paah.getLocalAccountsForEMail(getMail());
            if (accountId != 0) {
                starfaceAccount = accountId;
            } else if (accounts.size() > 0) {
                starfaceAccount = accounts.get(0);
            }
        }
        return starfaceAccount;
    }

    // Only callable from this package
    void setStarfaceAccount(int accountId) {
        this.starfaceAccount = accountId;
    }

    public String toString() {
        // Prints the raw fields, so the "other" number lines show the sets without the primaries
        // folded in.
        StringBuilder sb = new StringBuilder("Active Directory user: " + getUsername() + "\n");
        sb.append(" First name: " + firstName + '\n');
        sb.append(" Last name: " + lastName + '\n');
        sb.append(" sAMAccountName: " + getsAMAccountName() + '\n');
        sb.append(" E-Mail: " + getMail() + '\n');
        sb.append(" Login ID: " + loginID + '\n');
        sb.append(" Int number: " + primaryIntNumber + '\n');
        sb.append(" Other int number(s): " + intNumbers + '\n');
        sb.append(" Ext number: " + primaryExtNumber + '\n');
        sb.append(" Other ext number(s): " + extNumbers + '\n');
        sb.append(" Fax number(s): " + faxNumbers + '\n');
        sb.append(" iFMC number(s): " + iFmcNumbers + '\n');
        sb.append(" Member of: " + memberOf + '\n');
        sb.append(" Matched local accountID: " + getMatchingLocalAccountId());
        return sb.toString();
    }

    @Override
    public void setPermissions(Set<Permission> permissions) {
        // Permissions are derived from the admin flag
    }

    @Override
    public Set<Permission> getPermissions() {
        // Returns a new set on each call: ADMINISTRATION when admin is true, otherwise empty.
        // Whatever was passed to setPermissions has no effect on it.
        HashSet<Permission> perms = new HashSet<Permission>();
        if (admin) {
            perms.add(Permission.ADMINISTRATION);
        }
        return perms;
    }

    /**
     * Equality is dependent on sAMAccountName and the e-mail address (case-insensitive)
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof FpADUser) {
            FpADUser fpo = (FpADUser) o;
            // A null sAMAccountName or mail on the other user is read as an empty string. Only the
            // mail is lowercased, so two users whose mails differ only in letter case are equal,
            // while their sAMAccountNames must match case exactly.
            String fpoSAN = fpo.getsAMAccountName() != null ? fpo.getsAMAccountName() : "";
            String fpoEm = fpo.getMail() != null ? fpo.getMail().toLowerCase() : "";
            String thisEm = this.getMail() != null ? this.getMail().toLowerCase() : "";

            if (fpoSAN.equals(this.getsAMAccountName()) && fpoEm.equals(thisEm)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Lowercases the joined sAMAccountName and mail, so users that are equal under equals but
        // whose mails differ only in case still get the same hash.
        return (this.getsAMAccountName() + this.getMail()).toLowerCase().hashCode();
    }
}
