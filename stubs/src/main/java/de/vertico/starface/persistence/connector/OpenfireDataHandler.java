/* Stand-in for the PBX host: writes the chat server's settings. */
package de.vertico.starface.persistence.connector;

import standin.Pbx;
import standin.UserRecord;

public class OpenfireDataHandler {

	/** Writes the login numbers of all users as the chat server's authorized users. */
	public void writeAutorizedUsersProperty(boolean restart) {
		Pbx.db.chatServerUsers.clear();
		for (UserRecord user : Pbx.db.users) {
			Pbx.db.chatServerUsers.add(user.getLoginNumber());
		}
	}
}
