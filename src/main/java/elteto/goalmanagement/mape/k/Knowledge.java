/*
 * Holds the goal manager's shared state in one object: two goal trees (goals and properties), a
 * name-to-XML model repository, a string key, two callback probes, environment variables, current
 * locations and variables grouped by heap section. Getters hand out the held objects themselves,
 * so a caller that changes a returned list or map changes this state, while setters swap in new
 * objects.
 */
package elteto.goalmanagement.mape.k;

import elteto.engine.LocationList;
import elteto.goalmanagement.ActiveModelProbe;
import elteto.goalmanagement.properties.ModelPropertyProbe;
import elteto.types.Int;

import java.util.HashMap;
import java.util.Map;

/**
 * What the goal manager knows: goals, properties, models, and the running model's current
 * locations and data. The engine sets the holders for the running model.
 */
public class Knowledge {

	private GoalModel goalModel = new GoalModel();
	private GoalModel properties = new GoalModel();
	private ModelRepository modelRepository = new ModelRepository();
	/**
	 * Null until setActiveModelKey is called; both probes below are likewise null until their
	 * setters run.
	 */
	private String activeModelKey;

	private ActiveModelProbe activeModelProbe;
	private ModelPropertyProbe modelPropertyProbe;

	/**
	 * Environment variables by name (heap section -2 of the running model).
	 */
	private HashMap<String, Object> envData = new HashMap<String, Object>();
	private LocationList currentLocations = new LocationList();

	/**
	 * Variables by heap section.
	 */
	private Map<Integer, HashMap<String, Object>> data = new HashMap<Integer, HashMap<String, Object>>();

	public GoalModel getGoalModel() {
		return goalModel;
	}

	public GoalModel getProperties() {
		return properties;
	}

	public ModelRepository getModelRepository() {
		return modelRepository;
	}

	public String getActiveModelKey() {
		return activeModelKey;
	}

	public void setActiveModelKey(String activeModelKey) {
		this.activeModelKey = activeModelKey;
	}

	public ActiveModelProbe getActiveModelProbe() {
		return activeModelProbe;
	}

	public void setActiveModelProbe(ActiveModelProbe activeModelProbe) {
		this.activeModelProbe = activeModelProbe;
	}

	public ModelPropertyProbe getModelPropertyProbe() {
		return modelPropertyProbe;
	}

	public void setModelPropertyProbe(ModelPropertyProbe modelPropertyProbe) {
		this.modelPropertyProbe = modelPropertyProbe;
	}

	/**
	 * Adds or replaces an environment variable.
	 */
	public void addVariable(String name, Int value) {
		// HashMap.put replaces any earlier value under the same name, so adding "x" twice keeps
		// only the second Int.
		envData.put(name, value);
	}

	public HashMap<String, Object> getEnvData() {
		return envData;
	}

	public void setEnvData(HashMap<String, Object> envData) {
		// Replaces the whole map, so a map fetched earlier through getEnvData keeps its entries
		// but no longer sees addVariable writes; setCurrentLocations and setData behave the same
		// way.
		this.envData = envData;
	}

	public LocationList getCurrentLocations() {
		return currentLocations;
	}

	public void setCurrentLocations(LocationList currentLocations) {
		this.currentLocations = currentLocations;
	}

	public Map<Integer, HashMap<String, Object>> getData() {
		return data;
	}

	public void setData(Map<Integer, HashMap<String, Object>> data) {
		this.data = data;
	}
}
