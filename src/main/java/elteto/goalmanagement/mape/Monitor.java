package elteto.goalmanagement.mape;

import elteto.ast.ASTNode;
import elteto.engine.ElteToEngine;
import elteto.goalmanagement.Goal;
import elteto.goalmanagement.mape.k.Knowledge;
import elteto.goalmanagement.mape.k.ModelRepository;
import elteto.parser.ParseException;
import elteto.parser.UppaalParser;
import elteto.taskgraph.TaskGraph;
import elteto.taskgraph.TaskGraphInterpreter;
import elteto.types.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Admits models and goals into the knowledge only when they parse, and monitors the goals.
 */
public class Monitor {

	private Knowledge knowledge;

	public Monitor(Knowledge knowledge) {
		this.knowledge = knowledge;
	}

	/**
	 * Stores the model under its name if it parses; the first model becomes the active one.
	 *
	 * @return false, with the parser's message printed, if the model does not parse
	 */
	public boolean monitorModel(String name, String xmlModel) {
		try {
			UppaalParser.parseModel(xmlModel);
		} catch (ParseException e) {
			System.err.println("Model \"" + name + "\" refused: " + e.getMessage());
			return false;
		}
		ModelRepository repository = knowledge.getModelRepository();
		repository.put(name, xmlModel);
		if (repository.size() == 1)
			knowledge.setActiveModelKey(name);
		return true;
	}

	/**
	 * @return true if the goal's expression parses as an expression or a property
	 */
	public boolean checkGoal(Goal goal) {
		try {
			UppaalParser.parseProperty(goal.getExpression());
			return true;
		} catch (ParseException e) {
			System.err.println("Goal \"" + goal.getTitle() + "\" refused: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The running model the goals are checked on, and what is known of each goal: the property
	 * its expression parsed into and its status.
	 */
	private ElteToEngine engine;
	private final Map<Goal, Check> checks = new HashMap<Goal, Check>();

	private static class Check {
		String expression;
		ASTNode property;
		/**
		 * A[] and plain expressions hold until violated, E<> is false until reached; a liveness
		 * property holds until its bound passes while it waits for its right side.
		 */
		boolean status;
		boolean waiting;
	}

	public void setEngine(ElteToEngine engine) {
		this.engine = engine;
	}

	/**
	 * Compiles the goals and properties of the running model that have no task graph yet and
	 * checks them all; GoalManager.notifyPropertyViolated hears each change of status. The
	 * engine calls this after each of its steps. Without a running model it does nothing.
	 */
	public void startMonitoring() {
		if (engine == null)
			return;
		synchronized (engine) {
			List<Goal> goals = new ArrayList<Goal>();
			collect(knowledge.getGoalModel().getGoals(), goals);
			collect(knowledge.getProperties().getGoals(), goals);
			checks.keySet().retainAll(goals);
			for (Goal goal : goals) {
				if (goal.getModelKey() != null && !goal.getModelKey().isEmpty()
						&& !goal.getModelKey().equals(engine.getModelName()))
					continue;
				Check check = checks.get(goal);
				if (goal.getTaskGraph() == null || check == null) {
					// A goal that did not compile is tried again only once its expression changes.
					if (check != null && check.property == null
							&& Objects.equals(check.expression, goal.getExpression()))
						continue;
					check = compile(goal);
					checks.put(goal, check);
					if (check.property == null)
						continue;
				}
				boolean status = check.status;
				try {
					if (check.property instanceof ASTNode.Liveness) {
						if (!status)
							continue;
						TaskGraph.LIVENESS liveness = (TaskGraph.LIVENESS) goal.getTaskGraph();
						if (!check.waiting)
							check.waiting = holds(liveness.getLeft());
						if (check.waiting) {
							if (holds(liveness.getRight()))
								check.waiting = false;
							else if (!holds(liveness.getTimeTask()))
								check.status = false;
						}
					} else if (check.property instanceof ASTNode.Reachability) {
						if (!status && holds(goal.getTaskGraph()))
							check.status = true;
					} else if (status && !holds(goal.getTaskGraph())) {
						check.status = false;
					}
				} catch (RuntimeException e) {
					// A goal the model cannot evaluate (e.g. a name it does not declare) is left
					// like one that did not compile, and the model runs on.
					engine.getInterpreter().clearTemporaryVars();
					System.err.println("Goal \"" + goal.getTitle() + "\" not monitored: " + e.getMessage());
					check.property = null;
					goal.setTaskGraph(null);
					continue;
				}
				if (check.status != status)
					engine.getGoalManager().notifyPropertyViolated(
							goal.getTitle() != null && !goal.getTitle().isEmpty() ? goal.getTitle() : goal.getExpression(),
							check.status);
			}
		}
	}

	private static void collect(List<Goal> goals, List<Goal> result) {
		for (Goal goal : goals) {
			result.add(goal);
			collect(goal.getSubGoals(), result);
		}
	}

	private Check compile(Goal goal) {
		Check check = new Check();
		check.expression = goal.getExpression();
		try {
			ASTNode property = UppaalParser.parseProperty(goal.getExpression());
			ASTNode.symbolTable = engine.getInterpreter().getSymbolTable();
			ASTNode.symbolTable.reset();
			TaskGraph graph;
			if (property instanceof ASTNode.Property) {
				graph = ((ASTNode.Property) property).getFirst();
			} else {
				ASTNode.Expression expression = (ASTNode.Expression) property;
				graph = expression.getFirst();
				TaskGraph.End end = new TaskGraph.End();
				expression.setNext(end);
				end.setPrev(expression.getLast());
			}
			goal.setTaskGraph(graph);
			check.property = property;
			check.status = !(property instanceof ASTNode.Reachability);
		} catch (ParseException | RuntimeException e) {
			System.err.println("Goal \"" + goal.getTitle() + "\" not monitored: " + e.getMessage());
		}
		return check;
	}

	private boolean holds(TaskGraph graph) {
		TaskGraphInterpreter interpreter = engine.getInterpreter();
		Object value = interpreter.interpret(graph, TaskGraphInterpreter.GLOBAL_SECTION, true);
		interpreter.clearTemporaryVars();
		return value != null && Utility.getIntValue(value) != 0;
	}
}
