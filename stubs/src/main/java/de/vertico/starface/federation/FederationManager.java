/* Stand-in for the PBX host: tells federated systems about changed accounts. */
package de.vertico.starface.federation;

import standin.Pbx;

public class FederationManager {

	public void accountUpdated(int accountId) {
		Pbx.db.federationNotices.add(accountId);
	}
}
