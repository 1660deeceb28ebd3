/*
 * Declares the user data the template module reads and writes: names, login, primary and further
 * internal, external, fax and iFMC numbers, the admin flag, mail, permissions and sAMAccountName.
 * FpADUser implements it, folding the primaries into the number getters and deriving permissions
 * from the admin flag.
 */
package de.zendalio.starface6.module.usertemplate;

import de.vertico.starface.persistence.databean.core.Permission;

import java.util.Set;

public interface User {

    public void setFirstName(String firstName);

    public String getFirstName();

    public void setLastName(String lastName);

    public String getLastName();

    public void setPrimaryExtNumber(String primaryExtNumber);

    public String getPrimaryExtNumber();

    public void setPrimaryIntNumber(String primaryIntNumber);

    public String getPrimaryIntNumber();

    public void setiFmcNumbers(Set<String> iFmcNumbers);

    public Set<String> getiFmcNumbers();

    public void setExtNumbers(Set<String> extNumbers);

    /**
     * Adds to the further external numbers only; the primary is set separately.
     */
    public void addExtNumber(String number);

    public Set<String> getExtNumbers();

    public void setIntNumbers(Set<String> intNumbers);

    public void addIntNumber(String number);

    public Set<String> getIntNumbers();

    public void setLoginID(String loginID);

    public String getLoginID();

    public void setFaxNumbers(Set<String> faxNumbers);

    public Set<String> getFaxNumbers();

    public void setAdmin(boolean admin);

    public boolean isAdmin();

    public void setMail(String mail);

    public String getMail();

    /**
     * In FpADUser this setter has no effect, because permissions come from isAdmin.
     */
    public void setPermissions(Set<Permission> permissions);

    public Set<Permission> getPermissions();

    public void setsAMAccountName(String sAMAccountName);

    public String getsAMAccountName();
}
