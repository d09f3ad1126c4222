package elteto.engine;

import elteto.taskgraph.TaskGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * A location or branch point of a template, with the compiled labels the engine runs and the
 * transitions that leave it. Instances of one template share its locations.
 */
public class Location {
	private final String id;
	private final String name;
	/**
	 * Compiled invariant and exponential rate, null when the location has none.
	 */
	TaskGraph invariant;
	TaskGraph rate;
	boolean committed;
	boolean branchPoint;
	final List<Edge> edges = new ArrayList<Edge>();

	Location(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The location's id in the model's XML.
	 */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
