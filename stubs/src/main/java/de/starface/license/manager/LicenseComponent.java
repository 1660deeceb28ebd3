/* Stand-in for the PBX host: the licence component. It always refuses: the server licence is never an NFR licence,
 * and its key and hardware id are drawn at random when it starts, so that no code can match them. */
package de.starface.license.manager;

import de.starface.license.manager.jpa.v3.License;

import java.util.UUID;

public class LicenseComponent {

	private final License serverLicense = new License("PBX stand-in", UUID.randomUUID().toString());
	private final String hardwareId = UUID.randomUUID().toString().replace("-", "");

	public License getServerLicense() {
		return serverLicense;
	}

	public String getHardwareId() {
		return hardwareId;
	}
}
