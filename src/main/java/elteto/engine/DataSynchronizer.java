package elteto.engine;

import java.util.HashMap;

/**
 * A signal sent into the model for a channel, with the data set into the receiving instance's
 * variables of the same names, and the Synchronizer that hears it was accepted (may be null).
 */
public class DataSynchronizer {
	private final int channelId;
	private final HashMap<String, Object> data;
	private final Synchronizer synchronizer;

	public DataSynchronizer(int channelId) {
		this(channelId, null, null);
	}

	public DataSynchronizer(int channelId, HashMap<String, Object> data, Synchronizer synchronizer) {
		this.channelId = channelId;
		this.data = data;
		this.synchronizer = synchronizer;
	}

	public int getChannelId() {
		return channelId;
	}

	public HashMap<String, Object> getData() {
		return data;
	}

	public Synchronizer getSynchronizer() {
		return synchronizer;
	}
}
