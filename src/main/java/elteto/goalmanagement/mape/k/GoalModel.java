package elteto.goalmanagement.mape.k;

import elteto.goalmanagement.Goal;

import java.util.ArrayList;
import java.util.List;

/**
 * The root goals, each with its tree of sub goals.
 */
public class GoalModel {

	private List<Goal> goals = new ArrayList<Goal>();

	public List<Goal> getGoals() {
		return goals;
	}

	public void addGoal(Goal goal) {
		goals.add(goal);
	}

	/**
	 * Removes a root goal with its sub goals.
	 */
	public void removeGoal(Goal goal) {
		goals.remove(goal);
	}

	/**
	 * @return the goal with the given id anywhere in the tree, or null
	 */
	public Goal getGoal(int id) {
		return find(goals, id);
	}

	private static Goal find(List<Goal> goals, int id) {
		for (Goal goal : goals) {
			if (goal.getId() == id)
				return goal;
			Goal found = find(goal.getSubGoals(), id);
			if (found != null)
				return found;
		}
		return null;
	}
}
