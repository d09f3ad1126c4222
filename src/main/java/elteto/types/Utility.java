/*
 * Both methods first unwrap a variable to its value, then map a Boolean to 1 or 0.
 */
package elteto.types;

/**
 * Plain values of variables, numbers and Booleans (true is 1).
 */
public class Utility {

	public static int getIntValue(Object v) {
		if (v instanceof UppaalType)
			v = ((UppaalType) v).getValue();
		if (v instanceof Boolean)
			return (Boolean) v ? 1 : 0;
		// Any other Number is cut to an int, so a Double of 3.7 gives 3.
		return ((Number) v).intValue();
	}

	public static double getDoubleValue(Object v) {
		if (v instanceof UppaalType)
			v = ((UppaalType) v).getValue();
		if (v instanceof Boolean)
			return (Boolean) v ? 1 : 0;
		return ((Number) v).doubleValue();
	}
}
