/*
 * Sets whether an account is logged on to a group by passing the account, the group id and the
 * wanted state to the module business object. When the account lacks the SETTINGS permission, that
 * call is bracketed by a temporary grant, and the finally block withdraws the grant afterwards.
 */
package de.zendalio.starface6.module.core.helper;

import de.starface.bo.PermissionBusinessObject;
import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.persistence.databean.core.Permission;

@Function(name = "SetGroupLogon", rookieFunction = true, description = "Sets the group logon state of an account")
public class SetGroupLogon implements IAGIJavaExecutable {

	@InputVar(label = "User to logon/logoff", type = VariableType.STARFACE_USER)
	public int accountId;

	@InputVar(label = "Group from logon/logoff", type = VariableType.STARFACE_GROUP)
	public String groupId = "";

	/**
	 * Defaults to true, so without this input the account is logged on.
	 */
	@InputVar(label = "Logged on", type = VariableType.BOOLEAN)
	public boolean loggedOn = true;

	@Override
	public void execute(IAGIRuntimeEnvironment context) throws Exception {

		PermissionBusinessObject permissionBusinessObject = context.provider().fetch(PermissionBusinessObject.class);
		// The result is kept so that the finally block withdraws only a permission granted in this
		// call.
		boolean hasSettingsPermission = permissionBusinessObject.hasPermission(accountId, Permission.SETTINGS);

		if (!hasSettingsPermission) {
			permissionBusinessObject.grantPermissionForAccount(accountId, Permission.SETTINGS);
		}

		try {
			ModuleBusinessObject moduleBusinessObject = context.provider().fetch(ModuleBusinessObject.class);
			// Any exception here still passes through the finally block before leaving execute.
			moduleBusinessObject.setGroupLogonSetting(accountId, groupId, loggedOn);
		} finally {
			// An account that held SETTINGS beforehand keeps it; a grant from above is withdrawn
			// even when the change fails.
			if (!hasSettingsPermission) {
				permissionBusinessObject.withdrawPermissionForAccount(accountId, Permission.SETTINGS);
			}
		}
	}

}
