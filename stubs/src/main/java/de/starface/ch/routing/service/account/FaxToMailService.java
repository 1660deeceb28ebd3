/* Stand-in for the PBX host: the service that mails a received fax. */
package de.starface.ch.routing.service.account;

public class FaxToMailService {
	public static final int SERVICE_ID = 17;
}
