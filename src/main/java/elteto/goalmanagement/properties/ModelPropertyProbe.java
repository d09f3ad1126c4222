package elteto.goalmanagement.properties;

/**
 * Told when a property's status changes.
 */
public interface ModelPropertyProbe {

	void propertyStatusChanged(String property, Boolean status);
}
