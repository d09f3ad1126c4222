package elteto.goalmanagement;

import elteto.taskgraph.TaskGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A goal: an expression checked against a model, with its sub goals. Each goal gets a unique id
 * where it is created; the id travels with it as JSON, the compiled task graph does not.
 */
public class Goal {

	private static final AtomicInteger ids = new AtomicInteger();

	private int id;
	private String title;
	private String expression;
	private String modelKey;
	private List<Goal> subGoals = new ArrayList<Goal>();

	/**
	 * The expression compiled for the running model, cached until the goal changes.
	 */
	private transient TaskGraph taskGraph;

	public Goal(String title, String expression, String modelKey, TaskGraph taskGraph) {
		this.id = ids.incrementAndGet();
		this.title = title;
		this.expression = expression;
		this.modelKey = modelKey;
		this.taskGraph = taskGraph;
	}

	public Goal(String title, String expression) {
		this(title, expression, null, null);
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getModelKey() {
		return modelKey;
	}

	public void setModelKey(String modelKey) {
		this.modelKey = modelKey;
	}

	public List<Goal> getSubGoals() {
		return subGoals;
	}

	public TaskGraph getTaskGraph() {
		return taskGraph;
	}

	public void setTaskGraph(TaskGraph taskGraph) {
		this.taskGraph = taskGraph;
	}

	/**
	 * The title, which is what the client's goal tree shows.
	 */
	@Override
	public String toString() {
		return title;
	}
}
