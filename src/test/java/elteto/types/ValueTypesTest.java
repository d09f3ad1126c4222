package elteto.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elteto.taskgraph.TaskGraphInterpreter;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

class ValueTypesTest {

	/**
	 * A value outside the declared bounds, or outside the default int range, is an error that
	 * names the variable.
	 */
	@Test
	void intOutOfItsBoundsIsAnError() {
		Int bounded = new Int(0, 3, "x");
		bounded.setValue(3);
		RuntimeException e = assertThrows(RuntimeException.class, () -> bounded.setValue(4));
		assertTrue(e.getMessage().contains("x"), e.getMessage());
		assertEquals(3, bounded.getValue());
		assertThrows(RuntimeException.class, () -> new Int("y", 32768));
	}

	/**
	 * Temporary changes (guards, invariants) are undone by clearTemporaryVars, back to the value
	 * before the first of them, for ints and clocks alike; real changes stay.
	 */
	@Test
	void temporaryChangesAreUndoneByClearTemporaryVars() throws InterruptedException {
		Clock.setRealTimeUnit(20);
		try {
			Int x = new Int("x", 1);
			Int y = new Int("y", 1);
			Clock c = new Clock("c");
			Thread.sleep(70);
			x.setValue(5, true);
			x.setValue(6, true);
			y.setValue(7, false);
			c.setValue(0, true);
			assertEquals(6, x.getValue());
			assertEquals(0, c.getValue());

			new TaskGraphInterpreter().clearTemporaryVars();

			assertEquals(1, x.getValue());
			assertEquals(7, y.getValue());
			assertTrue(c.getValue() >= 3, "clock restarted: " + c.getValue());
			assertTrue(UppaalType.temporaryVars.isEmpty());
		} finally {
			Clock.setRealTimeUnit(1000);
		}
	}

	/**
	 * A clock reads the whole time units since its last reset, on the real-time unit, and an
	 * assignment restarts it from the value assigned.
	 */
	@Test
	void clockCountsWholeUnitsSinceItsReset() throws InterruptedException {
		Clock.setRealTimeUnit(50);
		try {
			Clock c = new Clock("c");
			assertEquals(0, c.getValue());
			Thread.sleep(120);
			assertTrue(c.getValue() >= 2 && c.getValue() <= 4, "elapsed: " + c.getValue());
			c.setValue(10);
			assertEquals(10, c.getValue());
			Thread.sleep(60);
			assertTrue(c.getValue() >= 11, "elapsed: " + c.getValue());
		} finally {
			Clock.setRealTimeUnit(1000);
		}
	}

	/**
	 * The device view reads an Int as {"value":{"value":n}} and nothing more; a clock in that
	 * shape shows the time it reads, not the value it was last assigned.
	 */
	@Test
	void gsonWritesAnIntAsItsValueOnly() throws InterruptedException {
		Int x = new Int("x", 0, 10, 5, true);
		x.setValue(6, true);
		x.clear();
		assertEquals("{\"value\":{\"value\":5}}", new Gson().toJson(x));
		Clock.setRealTimeUnit(10);
		try {
			Clock c = new Clock("c");
			Thread.sleep(40);
			assertTrue(new Gson().toJson(c).matches("\\{\"value\":\\{\"value\":[1-9]\\d*}}"), new Gson().toJson(c));
		} finally {
			Clock.setRealTimeUnit(1000);
		}
	}
}
