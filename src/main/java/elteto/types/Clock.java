package elteto.types;

import java.lang.reflect.Type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * Reads as the value it was last assigned plus the whole model time units elapsed since then;
 * one unit lasts the real-time unit set with setRealTimeUnit. Assigning a value restarts it
 * from that value. Gson writes it in an Int's shape with the value it reads now.
 */
@JsonAdapter(Clock.Json.class)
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

	static class Json implements JsonSerializer<Clock> {
		@Override
		public JsonElement serialize(Clock clock, Type type, JsonSerializationContext context) {
			JsonObject value = new JsonObject();
			value.addProperty("value", clock.getValue());
			JsonObject json = new JsonObject();
			json.add("value", value);
			return json;
		}
	}
}
