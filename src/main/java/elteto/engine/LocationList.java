package elteto.engine;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current location of each template instance, kept by the engine.
 */
public class LocationList implements Iterable<LocationList.CurrentLocation> {

	/**
	 * An instance (its id, the heap section key) and the location it is in.
	 */
	public static class CurrentLocation {
		private final int templateId;
		private volatile Location location;

		CurrentLocation(int templateId, Location location) {
			this.templateId = templateId;
			this.location = location;
		}

		public int getTemplateId() {
			return templateId;
		}

		public Location getLocation() {
			return location;
		}
	}

	private final Map<Integer, CurrentLocation> locations = new ConcurrentHashMap<Integer, CurrentLocation>();

	/**
	 * Whether the instance is in the location of that name.
	 */
	public boolean exists(int instanceId, String name) {
		CurrentLocation current = locations.get(instanceId);
		return current != null && name.equals(current.location.getName());
	}

	void set(int instanceId, Location location) {
		CurrentLocation current = locations.get(instanceId);
		if (current == null)
			locations.put(instanceId, new CurrentLocation(instanceId, location));
		else
			current.location = location;
	}

	@Override
	public Iterator<CurrentLocation> iterator() {
		return locations.values().iterator();
	}
}
