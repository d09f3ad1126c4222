package elteto.types;

/**
 * A boolean stored as 1 or 0, so the interpreter reads it as an Int; any non-zero value
 * assigned is true.
 */
public class Bool extends Int {

	public Bool(String name) {
		this(name, 0);
	}

	public Bool(String name, int value) {
		super(name, 0, 1, value != 0 ? 1 : 0, false);
	}

	@Override
	protected Object convert(Object v) {
		return Utility.getIntValue(v) != 0 ? 1 : 0;
	}
}
