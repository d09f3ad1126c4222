package elteto.types;

/**
 * An integer within the bounds it was declared with; int without bounds has the default range
 * -32768..32767. Assigning a value outside the bounds throws.
 */
public class Int extends UppaalType {
	public static final int DEFAULT_MIN = -32768;
	public static final int DEFAULT_MAX = 32767;

	protected transient int min;
	protected transient int max;
	/**
	 * Set on the value of a RANGE task, which stands for the bounded type itself.
	 */
	protected transient boolean range;

	public Int(String name) {
		this(name, DEFAULT_MIN, DEFAULT_MAX, 0, false);
	}

	public Int(String name, int value) {
		this(name, DEFAULT_MIN, DEFAULT_MAX, value, false);
	}

	/**
	 * Starts at 0, or at min when 0 is outside the bounds.
	 */
	public Int(int min, int max, String name) {
		this(name, min, max, min <= 0 && 0 <= max ? 0 : min, false);
	}

	public Int(int min, int max) {
		this(min, max, null);
	}

	public Int(String name, int min, int max, int value, boolean constant) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.constant = constant;
		setValue(value, false);
	}

	@Override
	public Integer getValue() {
		return (Integer) value.value;
	}

	@Override
	protected Object convert(Object v) {
		int i = Utility.getIntValue(v);
		if (i < min || i > max)
			throw new RuntimeException("Value " + i + " is out of the range [" + min + ","
					+ max + "] of " + name);
		return i;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isRange() {
		return range;
	}

	public void setRange(boolean range) {
		this.range = range;
	}
}
