/*
 * Struct is an ordered map of named fields whose values are UppaalType objects, nested Structs or
 * arrays. Its methods walk the entries recursively in insertion order to deep-clone, flatten,
 * fill, copy, compare and convert them to plain Java values. initialize and getFlatValuesList pair
 * values with fields by position, so the entry order must match the list order.
 */
package elteto.types;

import elteto.utility.Utility;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Struct extends LinkedHashMap<Object, Object> {
	private Struct parent;
	private String name;
	
	/**
	 * The parent link is shared with the clone, not copied, and the name is left unset. Values
	 * that are none of the three handled kinds are left out of the clone.
	 */
	public Struct clone() {
		Struct cl = new Struct();
		
		cl.parent = parent;
		
		for(Map.Entry<Object, Object> v : entrySet()) {
			Object obj = v.getValue();
			
			if(obj instanceof UppaalType)
				cl.put(v.getKey(), ((UppaalType)obj).clone());
			else if(obj instanceof Struct)
				cl.put(v.getKey(), ((Struct)obj).clone());
			else if(obj.getClass().isArray()) {
				Utility.getArrayType(obj);
				cl.put(v.getKey(), Utility.cloneArray(obj));
			}
		}
		
		return cl;
	}
	
	public List<Object> getFlatValuesList() {
		LinkedList<Object> result = new LinkedList<Object>();
		
		for(Map.Entry<Object, Object> v : entrySet()) {
			Object obj = v.getValue();
			if(obj instanceof Struct) {
				result.addAll(((Struct)obj).getFlatValuesList());
			} else if(obj.getClass().isArray()) {
				LinkedList<Object> array = new LinkedList<Object>();
				
				Utility.asList(array, obj);
				
				result.addAll(Utility.toFlatObjectsList(array));
			} else {
				result.add(obj);
			}
		}
		
		return result;
	}
	
	/**
	 * Consumes values from the front of the list in entry order, so nested fields and arrays use
	 * up as many elements as they hold. getFirst throws if the list runs out while entries remain.
	 */
	public void initialize(LinkedList list) {
		for(Map.Entry<Object, Object> v : entrySet()) {
			Object obj = v.getValue();
			
			Object next_o = list.getFirst();
			
			if(obj.getClass().isArray()) {
				Utility.initializeArrayValues(obj, list);
			} else if(obj instanceof UppaalType) {
				Object val = list.removeFirst();
				if(val instanceof UppaalType)
					((UppaalType)obj).setValue((UppaalType)val);
				else if(val instanceof Integer)
					((UppaalType)obj).setValue((Integer)val);
			} else if(obj instanceof Struct) {
				// A whole Struct at the front fills this nested field in one step, without
				// notification. Otherwise the nested fields take their values one by one.
				if(next_o instanceof Struct) {					
					list.removeFirst();
					((Struct)obj).copyStruct((Struct)next_o, false);
				} else {
					((Struct)obj).initialize(list);
				}
			}
		}
	}
	
	/**
	 * Fields are matched by key, so both structs must hold the same keys at each level.
	 */
	public void copyStruct(Struct right_struct, boolean notify) {
		for(Map.Entry<Object, Object> v : entrySet()) {
			Object left_obj = v.getValue();
			Object right_obj = right_struct.get(v.getKey());
			
			if(left_obj.getClass().isArray()) {
				Utility.copyArray(left_obj, right_obj, notify);
			} else if(left_obj instanceof UppaalType) {
				((UppaalType)left_obj).setValue(((UppaalType)right_obj).getValue(), notify);
			} else if(left_obj instanceof Struct) {
				// When the right side has no entry for a nested struct's key, the nested struct
				// copies from right_struct itself, as if its fields sat at the top level there.
				if(right_obj != null) {
					((Struct)left_obj).copyStruct((Struct)right_obj, notify);
				} else {
					((Struct)left_obj).copyStruct(right_struct, notify);
				}
			}
		}
	}
	
	public Struct getParentStruct() {
		return parent;
	}
	
	public void setParentStruct(Struct s) {
		parent = s;
	}
	
	/**
	 * Only this struct's keys are checked. Int values are compared as ints and UppaalDouble values
	 * as doubles, and other UppaalType kinds are not compared.
	 */
	public boolean isEqual(Struct st) {		
		for(Map.Entry<Object, Object> v : entrySet()) {
			Object left_obj = v.getValue();
			Object right_obj = st.get(v.getKey());
			
			if(left_obj.getClass().isArray()) {
				throw new RuntimeException("Array is not handled!");
			} else if(left_obj instanceof Int) {
				int v1 = elteto.types.Utility.getIntValue(left_obj);
				int v2 = elteto.types.Utility.getIntValue(right_obj);
				if(v1 != v2)
					return false;
			} else if(left_obj instanceof UppaalDouble) {
				double v1 = elteto.types.Utility.getDoubleValue(left_obj);
				double v2 = elteto.types.Utility.getDoubleValue(right_obj);
				if(v1 != v2)
					return false;
			} else if(left_obj instanceof Struct) {
				if(!((Struct)left_obj).isEqual((Struct)right_obj))
					return false;
			}
		}
		
		return true;
	}

	public HashMap<Object, Object> toNative() {
		// A LinkedHashMap keeps the field order of this struct in the result.
		HashMap<Object, Object> cl = new LinkedHashMap<Object, Object>();
		
		
		for(Map.Entry<Object, Object> v : entrySet()) {
			Object obj = v.getValue();
			
			if(obj instanceof UppaalType)
				cl.put(v.getKey(), ((UppaalType)obj).clone().getValue());
			else if(obj instanceof Struct)
				cl.put(v.getKey(), ((Struct)obj).toNative());
			else if(obj.getClass().isArray()) {
				cl.put(v.getKey(), Utility.cloneArray(obj));
			}
		}
		
		return cl;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
