// Reads the sample directory with 004's classes and finds the users not yet in the PBX; see the README.
import de.starface.core.component.activedirectory.config.ADConfigurator;
import de.zendalio.starface6.module.usertemplate.*;
import org.apache.commons.logging.impl.SimpleLog;

var directory = standin.Runner.open(new File("stubs/sample/state.json"));
var log = new SimpleLog("example");
var provider = new FpADLdapSecurityProvider(new ADConfigurator().loadConfigFromDB(), log);
try {
	provider.connect();
	provider.authenticate(new ADConfigurator().loadPreConfiguredUserFromDB());
	List<FpADUser> users = provider.getAllMatchingUsers("CN=PBX Users,OU=Groups,DC=example,DC=local", "CN=PBX Admins,OU=Groups,DC=example,DC=local");
	for (FpADUser user : users) {
		System.out.println("directory user: " + user.getsAMAccountName() + (user.isAdmin() ? " (admin)" : ""));
	}
	for (FpADUser user : new SfAdUserHelper(users, log).getAllAdOnlyUsers()) {
		System.out.println("not in the PBX: " + user.getsAMAccountName());
	}
} finally {
	provider.disconnect();
	directory.shutDown(true);
}
/exit
