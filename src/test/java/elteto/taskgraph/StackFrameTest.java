package elteto.taskgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StackFrameTest {

	/**
	 * A name is found in the topmost frame holding it, through block frames, but not past the
	 * frame of the innermost call: a function does not see its caller's locals.
	 */
	@Test
	void findFrameStopsAtTheCallFrame() {
		StackFrame stack = new StackFrame();
		Frame caller = new Frame();
		caller.variables.put("x", 1);
		caller.variables.put("y", 1);
		Frame call = new Frame();
		call.returnTask = new TaskGraph.CALL();
		call.variables.put("y", 2);
		Frame block = new Frame();
		block.variables.put("z", 3);
		stack.add(caller);
		stack.add(call);
		stack.add(block);

		assertEquals(2, stack.findFrame("z"));
		assertEquals(1, stack.findFrame("y"));
		assertEquals(-1, stack.findFrame("x"));
		stack.remove(2);
		stack.remove(1);
		assertEquals(0, stack.findFrame("x"));
	}
}
