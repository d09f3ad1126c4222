package elteto.goalmanagement.properties;

/**
 * A leads-to property `p --> q`.
 */
public class Liveness extends Property {

	public Liveness(String name, String expression) {
		super(name, expression);
	}
}
