/* Stand-in for the PBX host: the service that rings all members of a group at once. */
package de.starface.ch.routing.service.account;

public class RingAllGroupService {
}
