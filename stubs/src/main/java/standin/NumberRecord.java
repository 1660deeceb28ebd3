/* Stand-in for the PBX host: a phone number, free (account 0) or assigned to an account, as stored. */
package standin;

import de.vertico.starface.persistence.databean.core.PhoneNumberBean;

public class NumberRecord extends PhoneNumberBean {
	public int accountId;
	public int position;
}
