package elteto.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable of a model. Its value sits in a holder, the only field Gson writes, so an Int of 5
 * is written as {"value":{"value":5}}.
 */
public abstract class UppaalType implements Cloneable {
	/**
	 * Variables changed with temporary=true since the last TaskGraphInterpreter.clearTemporaryVars,
	 * which restores them with clear and empties the list.
	 */
	public static List<UppaalType> temporaryVars = new ArrayList<UppaalType>();

	protected transient String name;
	protected transient boolean constant;
	protected Value value = new Value();

	static class Value {
		Object value;
		/**
		 * The value before the first temporary change, while temporary is set.
		 */
		transient Object saved;
		transient boolean temporary;
	}

	public abstract Object getValue();

	/**
	 * Converts an assigned value (a number, a Boolean or another variable) into the stored form,
	 * or throws if this variable cannot hold it.
	 */
	protected abstract Object convert(Object v);

	/**
	 * A temporary change keeps the value it replaces, once, until clear restores it.
	 */
	public void setValue(Object v, boolean temporary) {
		Object converted = convert(v);
		if (temporary && !value.temporary) {
			value.saved = value.value;
			value.temporary = true;
			temporaryVars.add(this);
		}
		value.value = converted;
	}

	public void setValue(int v) {
		setValue(v, false);
	}

	public void setValue(UppaalType v) {
		setValue(v, false);
	}

	/**
	 * Undoes the temporary changes since the last clear; without any it does nothing.
	 */
	public void clear() {
		if (value.temporary) {
			value.value = value.saved;
			value.saved = null;
			value.temporary = false;
		}
	}

	/**
	 * The copy has the current value and no pending temporary change.
	 */
	@Override
	public UppaalType clone() {
		try {
			UppaalType copy = (UppaalType) super.clone();
			copy.value = new Value();
			copy.value.value = value.value;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public void setConstant(boolean constant) {
		this.constant = constant;
	}
}
