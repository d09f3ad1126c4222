package elteto.engine;

import java.util.HashMap;

/**
 * The current location of each template instance.
 */
public class LocationList {
	/**
	 * Location names by instance id.
	 */
	private final HashMap<Integer, String> locations = new HashMap<Integer, String>();

	/**
	 * Whether the instance is in the location of that name.
	 */
	public boolean exists(int instanceId, String name) {
		return name.equals(locations.get(instanceId));
	}
}
