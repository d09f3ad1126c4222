package elteto.taskgraph;

import java.util.ArrayList;

/**
 * Stack frames of the interpreter, indexed by the frame pointer.
 */
public class StackFrame extends ArrayList<Frame> {

	/**
	 * Returns the index of the topmost frame that holds the variable, or -1. The search stops
	 * at the frame of the innermost call, so a function does not see its caller's locals.
	 */
	public int findFrame(String name) {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i).variables.containsKey(name))
				return i;
			if (get(i).returnTask != null)
				break;
		}
		return -1;
	}
}
