package elteto.goalmanagement.properties;

import elteto.goalmanagement.Goal;

/**
 * A property of the running model (`A[] e`, `E<> e` or an expression), named by its title.
 */
public class Property extends Goal {

	public Property(String name, String expression) {
		super(name, expression);
	}
}
