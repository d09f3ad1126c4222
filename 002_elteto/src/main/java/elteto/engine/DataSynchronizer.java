package elteto.engine;

/**
 * A signal received for a channel of the model.
 */
public class DataSynchronizer {
	private final int channelId;

	public DataSynchronizer(int channelId) {
		this.channelId = channelId;
	}

	public int getChannelId() {
		return channelId;
	}
}
