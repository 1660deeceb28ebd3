/* Stand-in for the PBX host: the service that rings a user. */
package de.starface.ch.routing.service.account;

public class UserService {
	public static final int SERVICE_ID = 1;
}
