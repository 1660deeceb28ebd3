/*
 * Decides whether the module is licensed and writes the answer to the licensed output. execute
 * first accepts a code equal to the one cached in the module-scope variable map. It then accepts
 * any code when the NFR flag is set and the server product name contains "NFR". Otherwise it asks
 * isValidKey to compare the code with a SHA-256 hash built from the seed and either the server
 * license key or the hardware id. A code that passes the hash check is cached for later runs that
 * see the same map.
 */
package de.zendalio.starface6.module.core.helper;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.jpa.v3.License;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.VariableScope;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

@Function(visibility = Visibility.Private, rookieFunction = true, description = "Checks the given license for validity")
public class CheckModuleLicense6 implements IBaseExecutable {
	
	@InputVar(label = "Seed", description = "Module dependant seed")
	public String seed ="";

	@InputVar(label = "License Code", description="License code as entered by the user")
	public String licenseCode = "";
	
	@InputVar(label = "Free NFR license", description="Whether this module is licensed for NFR-Server licenses")
	public boolean freeNfrLicense;
	
	@OutputVar(label = "Module Licensed", description="Whether this module is licensed or not")
	public boolean licensed;
	
	/**
	 * synchronized so overlapping runs on one instance do not interleave reading the input fields
	 * with reading and writing the cached key.
	 */
	public synchronized void execute(final IRuntimeEnvironment context) throws Exception {
		Map<Object, Object> runtimeVars = context.getScope(VariableScope.Module);

		Object cachedKey = runtimeVars.get("validLicenseKey");
		// The instanceof test ignores a non-string value under the cache key. licenseCode is
		// compared untrimmed here, while the stored value is the trimmed code from an earlier run.
		if (cachedKey instanceof String && licenseCode.equals(cachedKey)) {
			licensed = true;
		} else {
			LicenseComponent licenseComponent = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
			License serverLicense = licenseComponent.getServerLicense();
			// Returns before anything is cached, so NFR acceptance is checked again on every run.
			if (freeNfrLicense && serverLicense != null && serverLicense.getProductName().contains("NFR")) {
				licensed = true;
				return;
			}
			licenseCode = licenseCode.trim();
			// The server key loses its dashes and is lowercased before hashing, e.g. "AB-CD"
			// becomes "abcd"; the hardware id is used as returned.
			if (isValidKey(licenseCode, serverLicense.getLicenseKey().replaceAll("-", "").toLowerCase())
					|| isValidKey(licenseCode, licenseComponent.getHardwareId())) {
				runtimeVars.put("validLicenseKey", licenseCode);
				licensed = true;
			} else {
				licensed = false;
			}
		}
	}


	private boolean isValidKey(String licenseCode, String installationKey) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			int hwIdLength = installationKey.length();
			// hwIdLength / 2 is integer division, so floor and ceil get the same value. For length
			// 10 the parts are characters 0..4 and 5..8; for length 9 they are 0..3 and 4..7; the
			// last character never enters the hash.
			String hwId1h = installationKey.substring(0, (int) Math.floor(hwIdLength / 2));
			String hwId2h = installationKey.substring((int) Math.ceil(hwIdLength / 2), hwIdLength - 1);
			String licenseId = seed + hwId1h + seed + hwId2h + seed;
			byte[] licenseIdBytes = licenseId.getBytes();
			md.update(licenseIdBytes);
			// Hex.encodeHex gives 64 lowercase hex characters for SHA-256, so only an exact
			// lowercase match of licenseCode succeeds.
			String digest = new String(Hex.encodeHex(md.digest()));
			if (!digest.equals(licenseCode)) {
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}
}
