/* Stand-in for the PBX host: publishes events to the PBX's listeners. */
package de.starface.core.component.events;

import org.apache.commons.logging.Log;

import standin.Pbx;

public class StarfaceEventService {

	public void publish(Object event, Log log) {
		Pbx.db.events.add(event.toString());
	}
}
