package elteto.test;

import elteto.engine.ElteToEngine;

public class TestMain {
	/**
	 * Any failure while building or starting the engine is printed, and main then returns.
	 */
	public static void main(String args[]) {
		try {
			ElteToEngine engine = new ElteToEngine("/Users/exampleuser/Dropbox/code/workspace/ElteTo/test-files/DeltaIoT-MAPE.xml", 9000);
			engine.setRealTimeUnit(1000);
			engine.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
