/*
 * Delivers channel signals to a subclass: receiveSignal passes each channel id and keyed data map
 * to receive, either on the caller's thread or on a fresh thread per signal, as the flag chooses.
 */
package elteto.engine;

import java.util.HashMap;

public abstract class Synchronizer {
	
	/**
	 * Defaults to false, so receive runs inline until changed.
	 */
	boolean useThreadForReceiving = false;
	
	public boolean readyToReceive(int channelId) {
		return true;
	}
	
	public final void receiveSignal(int channelId, HashMap<String, Object> data) {
		try {
			if (isUsedSeparateThreadForReceiving()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						receive(channelId, data);
					}
				}).start();
			} else {
				receive(channelId, data);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	public abstract void receive(int channelId, HashMap<String, Object> data);
	
	public void accepted(int channelId) {
		
	}
	
	public void useSeparateThreadForReceiving(boolean useThreadForReceiving) {
		this.useThreadForReceiving = useThreadForReceiving;
	}
	
	public boolean isUsedSeparateThreadForReceiving() {
		return this.useThreadForReceiving;
	}

	public void setUseThreadForReceiving(boolean useThreadForReceiving) {
		useSeparateThreadForReceiving(useThreadForReceiving);
	}

	public boolean getUseThreadForReceiving() {
		return isUsedSeparateThreadForReceiving();
	}

}
