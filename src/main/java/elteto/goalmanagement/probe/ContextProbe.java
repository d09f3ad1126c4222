package elteto.goalmanagement.probe;

import elteto.goalmanagement.configuration.GMConfiguration;
import elteto.goalmanagement.mape.k.Knowledge;

/**
 * The goal manager's probe on the context it runs in, over the knowledge of its configuration.
 */
public class ContextProbe {

	private Knowledge knowledge;

	public void initialize(GMConfiguration gmConfiguration) {
		this.knowledge = gmConfiguration.getKnowledge();
	}
}
