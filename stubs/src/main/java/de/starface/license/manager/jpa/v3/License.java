/* Stand-in for the PBX host: the server's licence. */
package de.starface.license.manager.jpa.v3;

public class License {

	private final String productName;
	private final String licenseKey;

	public License(String productName, String licenseKey) {
		this.productName = productName;
		this.licenseKey = licenseKey;
	}

	public String getProductName() {
		return productName;
	}

	public String getLicenseKey() {
		return licenseKey;
	}
}
