/* Stand-in for the PBX host: its database, kept in memory and read from and written to a JSON state file. */
package standin;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.starface.core.component.activedirectory.config.ADConfig;
import de.starface.core.component.activedirectory.config.ADUser;
import de.vertico.starface.config.wire.forms.WireUnitBean;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

public class Pbx {

	/** Reads and writes beans by their fields, as the database mapping does. */
	public static final ObjectMapper JSON = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.enable(SerializationFeature.INDENT_OUTPUT);

	/** The state every component works on. */
	public static Pbx db = new Pbx();

	public ModuleInstance moduleInstance = new ModuleInstance();
	public List<UserRecord> users = new ArrayList<UserRecord>();
	public List<GroupRecord> groups = new ArrayList<GroupRecord>();
	public List<NumberRecord> numbers = new ArrayList<NumberRecord>();
	public Vector<WireUnitBean> lines = new Vector<WireUnitBean>();
	public ADConfig adConfig = new ADConfig();
	public ADUser adUser = new ADUser();
	/** LDIF file of the directory, relative to the state file; none when null. */
	public String ldif;
	public int nextId = 1000;

	// What the functions asked the PBX to do
	public List<String> events = new ArrayList<String>();
	public List<Integer> federationNotices = new ArrayList<Integer>();
	public List<String> asteriskReloads = new ArrayList<String>();
	public List<String> hintConfig = new ArrayList<String>();
	public List<String> chatServerUsers = new ArrayList<String>();

	public static Pbx load(File file) throws IOException {
		db = JSON.readValue(file, Pbx.class);
		return db;
	}

	/** A copy of the value as the given type, so that changes to it do not reach the state. */
	public static <T> T copy(Object value, Class<T> type) {
		try {
			return value == null ? null : JSON.readValue(JSON.writeValueAsBytes(value), type);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T copy(T value) {
		return value == null ? null : (T) copy(value, value.getClass());
	}

	/** Writes the fields of the bean into the record. */
	public static void update(Object record, Object bean) {
		try {
			JSON.readerForUpdating(record).readValue(JSON.writeValueAsBytes(bean));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized int newId() {
		return ++nextId;
	}

	private static <T> T find(List<T> rows, Predicate<T> match) {
		for (T row : rows) {
			if (match.test(row)) {
				return row;
			}
		}
		return null;
	}

	public UserRecord user(int accountId) {
		return find(users, u -> u.getAccountId() == accountId);
	}

	public UserRecord userByPerson(int personId) {
		return find(users, u -> u.getPersonId() == personId);
	}

	public GroupRecord group(int id) {
		return find(groups, g -> g.getId() == id);
	}

	public NumberRecord number(int id) {
		return find(numbers, n -> n.getId() == id);
	}

	/** The numbers of the account of one type, in their order. */
	public List<NumberRecord> numbersOf(int accountId, TelephoneNumberType type) {
		List<NumberRecord> result = new ArrayList<NumberRecord>();
		for (NumberRecord number : numbers) {
			if (number.accountId == accountId && number.getType() == type) {
				result.add(number);
			}
		}
		result.sort((a, b) -> Integer.compare(a.position, b.position));
		return result;
	}

	/** The account's primary number of the type, its first one, or null when it has none. */
	public NumberRecord primaryOf(int accountId, TelephoneNumberType type) {
		List<NumberRecord> numbers = numbersOf(accountId, type);
		return numbers.isEmpty() ? null : numbers.get(0);
	}
}
