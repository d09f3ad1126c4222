package elteto.test;

import elteto.engine.ElteToEngine;

public class TestMain {
	/**
	 * Runs the model whose path is the first argument (without one, the path below). Any failure
	 * while building or starting the engine is printed, and main then returns.
	 */
	public static void main(String args[]) {
		try {
			String modelPath = args.length > 0 ? args[0] : "/Users/exampleuser/Dropbox/code/workspace/ElteTo/test-files/DeltaIoT-MAPE.xml";
			ElteToEngine engine = new ElteToEngine(modelPath, 9000);
			engine.setRealTimeUnit(1000);
			engine.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
