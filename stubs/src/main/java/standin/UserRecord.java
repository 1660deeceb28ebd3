/* Stand-in for the PBX host: a user account with its person, as stored. */
package standin;

import de.vertico.starface.persistence.databean.core.Permission;
import de.vertico.starface.persistence.databean.core.UserData;
import de.vertico.starface.persistence.hibernate.key.FunctionKeyBeanHb;
import de.starface.integration.uci.java.v30.types.RedirectSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserRecord extends UserData {
	public Set<Permission> permissions = new TreeSet<Permission>();
	public boolean dnd;
	public Map<String, String> personData = new TreeMap<String, String>();
	public String samAccountName;
	public int displayNumberId;
	public List<String> ifmcNumbers = new ArrayList<String>();
	public List<FunctionKeyBeanHb> functionKeys = new ArrayList<FunctionKeyBeanHb>();
	/** Phone id to the function keys provisioned on that phone. */
	public Map<String, List<FunctionKeyBeanHb>> phones = new TreeMap<String, List<FunctionKeyBeanHb>>();
	public List<RedirectSetting> redirects = new ArrayList<RedirectSetting>();
}
