/* Stand-in for the PBX host: reads and saves phone numbers and their assignment to accounts. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.core.ExternalPhoneNumber;
import de.vertico.starface.persistence.databean.core.PhoneNumberBean;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.NumberRecord;
import standin.Pbx;

public class CATConnectorPGSQL {

	public enum TelephoneNumberType {
		INTERNAL, EXTERNAL
	}

	public enum DataDefault {
		CALL_WAITING_INDICATION
	}

	private static List<PhoneNumberBeanLite> numbers(TelephoneNumberType type, boolean freeOnly) {
		List<PhoneNumberBeanLite> result = new ArrayList<PhoneNumberBeanLite>();
		for (NumberRecord number : Pbx.db.numbers) {
			if (number.getType() == type && (!freeOnly || number.accountId == 0)) {
				result.add(Pbx.copy(number, PhoneNumberBeanLite.class));
			}
		}
		return result;
	}

	public List<PhoneNumberBeanLite> getAllInternalNumbers() {
		return numbers(TelephoneNumberType.INTERNAL, false);
	}

	public List<PhoneNumberBeanLite> getAllExternalNumbers() {
		return numbers(TelephoneNumberType.EXTERNAL, false);
	}

	public List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbers() {
		return numbers(TelephoneNumberType.INTERNAL, true);
	}

	public List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbers() {
		return numbers(TelephoneNumberType.EXTERNAL, true);
	}

	public List<ExternalPhoneNumber> getExternalPhoneNumbersForAccountId(int accountId) {
		List<ExternalPhoneNumber> result = new ArrayList<ExternalPhoneNumber>();
		for (NumberRecord number : Pbx.db.numbersOf(accountId, TelephoneNumberType.EXTERNAL)) {
			result.add(Pbx.copy(number, ExternalPhoneNumber.class));
		}
		return result;
	}

	public List<PhoneNumberBean> getNumberList4AccountId(int accountId, TelephoneNumberType type, boolean group, boolean activeOnly) {
		List<PhoneNumberBean> result = new ArrayList<PhoneNumberBean>();
		for (NumberRecord number : Pbx.db.numbersOf(accountId, type)) {
			result.add(Pbx.copy(number, PhoneNumberBean.class));
		}
		return result;
	}

	/** Makes these numbers, in this order, the account's numbers; the account's other numbers become free. */
	public boolean savePhoneNumbers(Collection<PhoneNumberBean> phoneNumbers, int accountId) {
		for (NumberRecord number : Pbx.db.numbers) {
			if (number.accountId == accountId) {
				number.accountId = 0;
				number.setStdRule(null);
			}
		}
		boolean saved = true;
		int position = 0;
		for (PhoneNumberBean pnb : phoneNumbers) {
			NumberRecord number = Pbx.db.number(pnb.getId());
			if (number == null) {
				saved = false;
				continue;
			}
			Pbx.update(number, pnb);
			number.accountId = accountId;
			number.position = position++;
		}
		return saved;
	}

	public void savePhoneNumberDisplayIdForAccountId(int accountId, int numberId, boolean notify) {
		Pbx.db.user(accountId).displayNumberId = numberId;
	}

	public void saveDisplayNumberIdForAccountId(int accountId, int numberId, boolean notify) {
		savePhoneNumberDisplayIdForAccountId(accountId, numberId, notify);
	}

	public void saveIfmcNumbersForAccountId(int accountId, Collection<String> numbers) {
		Pbx.db.user(accountId).ifmcNumbers = new ArrayList<String>(numbers);
	}
}
