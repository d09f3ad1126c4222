/*
 * Holds a double with no bounds; assigned numbers, Booleans and variables pass through
 * getDoubleValue.
 */
package elteto.types;

public class UppaalDouble extends UppaalType {

	public UppaalDouble(String name) {
		this(name, 0);
	}

	public UppaalDouble(String name, double value) {
		this.name = name;
		// Set directly, so construction records no temporary change.
		this.value.value = value;
	}

	@Override
	public Double getValue() {
		return (Double) value.value;
	}

	@Override
	protected Object convert(Object v) {
		return Utility.getDoubleValue(v);
	}
}
