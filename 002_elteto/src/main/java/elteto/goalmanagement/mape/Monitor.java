package elteto.goalmanagement.mape;

import elteto.goalmanagement.Goal;
import elteto.goalmanagement.mape.k.Knowledge;
import elteto.goalmanagement.mape.k.ModelRepository;
import elteto.parser.ParseException;
import elteto.parser.UppaalParser;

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

	public void startMonitoring() {
	}
}
