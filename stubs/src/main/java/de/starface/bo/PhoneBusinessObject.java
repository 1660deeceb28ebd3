/* Stand-in for the PBX host: the phones of accounts. */
package de.starface.bo;

import java.util.ArrayList;
import java.util.List;

import standin.Pbx;

public class PhoneBusinessObject {

	public List<String> getPhoneIds(int accountId) {
		return new ArrayList<String>(Pbx.db.user(accountId).phones.keySet());
	}
}
