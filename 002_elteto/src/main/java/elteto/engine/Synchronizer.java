package elteto.engine;

import java.util.HashMap;

public abstract class Synchronizer {	
	public boolean readyToReceive(int c) {
		return true;
	}
	
	/**
	 * With threading on, receive runs after this method returns, so this catch only sees
	 * exceptions from the direct call or from starting the thread.
	 */
	public final void receiveSignal(final int channel, final HashMap<String, Object> vars) {
		try {
			if(getUseThreadForReceiving()) {
				new Thread(new Runnable() {
					public void run() {
							receive(channel, vars);
					}
				}).start();
			} else {
				receive(channel, vars);
			}
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}
				
	public abstract void receive(int c, HashMap<String, Object> variables);
	
	public void accepted(int c) {	
	}
	
	/**
	 * Off by default, so receive runs on the caller's thread unless a subclass or caller turns
	 * threading on.
	 */
	boolean useThreadForReceiving = false;
	public void setUseThreadForReceiving(boolean v) {
		useThreadForReceiving = v;
	}
	public boolean getUseThreadForReceiving() {
		return useThreadForReceiving;
	}
}
