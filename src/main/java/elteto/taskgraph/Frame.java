package elteto.taskgraph;

import elteto.taskgraph.TaskGraph.Expression;

import java.util.HashMap;

/**
 * A stack frame: the variables of a function call or a block.
 */
public class Frame {
	/**
	 * Local variables and parameters by name.
	 */
	HashMap<String, Object> variables = new HashMap<String, Object>();
	/**
	 * The CALL task that opened the frame and takes the returned value; null for a block frame
	 * and the bottom frame.
	 */
	Expression returnTask;
	/**
	 * Index of the frame to go back to when this one is left.
	 */
	int returnSF;
	/**
	 * Number of frames pushed above this one for calls whose arguments are being evaluated.
	 */
	int pushing;
}
