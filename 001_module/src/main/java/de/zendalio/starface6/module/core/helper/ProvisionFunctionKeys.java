/*
 * Copies the account's stored function keys onto its phones: the component provider supplies the
 * phone utilities and the phone business object, the phone ids of userAccount are listed, and each
 * SIP phone receives the keys in turn.
 */
package de.zendalio.starface6.module.core.helper;

import de.starface.bo.PhoneBusinessObject;
import de.starface.core.asterisk.config.PhoneUtils;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

import java.util.List;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "")
public class ProvisionFunctionKeys implements IBaseExecutable {

	@InputVar(label = "User", description = "User for whom to provision the configured function keys", type = VariableType.STARFACE_USER)
	public int userAccount;

	public void execute(IRuntimeEnvironment context) throws Exception {
		PhoneUtils phoneUtils = StarfaceComponentProvider.getInstance().fetch(PhoneUtils.class);

		PhoneBusinessObject pbo = StarfaceComponentProvider.getInstance().fetch(PhoneBusinessObject.class);
		// With no phones, the loop does not run and nothing is copied.
		List<String> phoneNames = pbo.getPhoneIds(userAccount);
		for (String phoneName : phoneNames) {
			// Ids without the "SIP/" prefix are passed over untouched, so "SIP/abc" is provisioned
			// while an id with any other prefix is not.
			if (!phoneName.startsWith("SIP/")) {
				continue;
			}
			phoneUtils.copyFunctionKeysToPhone(userAccount, phoneName);
		}
	}

}
