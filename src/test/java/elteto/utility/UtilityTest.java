package elteto.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import elteto.taskgraph.TaskGraph;
import elteto.types.EScopeType;
import elteto.types.Int;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UtilityTest {

	/**
	 * An array's sizes come from the LIST_END before its DECL (a range type counts its
	 * values) and its initial values, nested or not, fill it in row-major order.
	 */
	@Test
	void arrayTakesItsSizesAndInitialValuesFromTheDecl() {
		Int range = new Int(1, 3);
		range.setRange(true);
		TaskGraph.LIST_END sizes = new TaskGraph.LIST_END();
		sizes.setValue(Arrays.asList(2, range));
		TaskGraph.LIST_END values = new TaskGraph.LIST_END();
		values.setValue(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, new Int("c", 6))));
		TaskGraph.DECL decl = new TaskGraph.DECL(EScopeType.GLOBAL);
		decl.setVarName("a");
		decl.setPrev(sizes);
		decl.setValue(values);

		Int[][] a = (Int[][]) Utility.getArray(decl, false, Int.class);

		assertEquals(3, a[0].length);
		assertEquals(4, a[1][0].getValue());
		assertEquals(6, a[1][2].getValue());
	}
}
