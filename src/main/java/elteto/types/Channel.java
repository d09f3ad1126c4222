/*
 * Numbers each channel from one counter shared by all channels and keeps its broadcast and urgent
 * flags; assigned values become plain ints with no bounds check.
 */
package elteto.types;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A channel; its value is an id no other channel has.
 */
public class Channel extends UppaalType {
	private static final AtomicInteger nextId = new AtomicInteger();

	private transient boolean broadcast;
	private transient boolean urgent;

	public Channel(String name, boolean broadcast, boolean urgent) {
		this.name = name;
		this.broadcast = broadcast;
		this.urgent = urgent;
		// Atomic, so channels built on several threads still get distinct ids, the first being 0.
		value.value = nextId.getAndIncrement();
	}

	@Override
	public Integer getValue() {
		return (Integer) value.value;
	}

	public int getChannelId() {
		return getValue();
	}

	@Override
	protected Object convert(Object v) {
		return Utility.getIntValue(v);
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public boolean isUrgent() {
		return urgent;
	}
}
