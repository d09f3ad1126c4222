package elteto.goalmanagement.configuration;

import elteto.goalmanagement.mape.Monitor;
import elteto.goalmanagement.mape.k.Knowledge;

/**
 * The knowledge and the monitor a goal manager works with.
 */
public class GMConfiguration {

	private Knowledge knowledge;
	private Monitor monitor;

	public GMConfiguration(Knowledge knowledge, Monitor monitor) {
		this.knowledge = knowledge;
		this.monitor = monitor;
	}

	public Knowledge getKnowledge() {
		return knowledge;
	}

	public Monitor getMonitor() {
		return monitor;
	}
}
