package elteto.types;

/**
 * Reads as the value it was last assigned plus the whole model time units elapsed since then;
 * one unit lasts the real-time unit set with setRealTimeUnit. Assigning a value restarts it
 * from that value.
 */
public class Clock extends Int {
	/**
	 * Milliseconds per model time unit, for all clocks.
	 */
	private static long realTimeUnit = 1000;

	/**
	 * System.nanoTime of the last assignment, and its value before a temporary change.
	 */
	private transient long resetTime;
	private transient long savedResetTime;

	public Clock(String name) {
		super(name, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, false);
	}

	public static void setRealTimeUnit(long ms) {
		realTimeUnit = ms;
	}

	@Override
	public Integer getValue() {
		return super.getValue() + (int) ((System.nanoTime() - resetTime) / (realTimeUnit * 1000000));
	}

	@Override
	public void setValue(Object v, boolean temporary) {
		if (temporary && !value.temporary)
			savedResetTime = resetTime;
		super.setValue(v, temporary);
		resetTime = System.nanoTime();
	}

	@Override
	public void clear() {
		if (value.temporary)
			resetTime = savedResetTime;
		super.clear();
	}
}
