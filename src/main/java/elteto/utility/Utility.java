package elteto.utility;

import elteto.taskgraph.TaskGraph.DECL;
import elteto.taskgraph.TaskGraph.Expression;
import elteto.types.Channel;
import elteto.types.Clock;
import elteto.types.Int;
import elteto.types.Struct;
import elteto.types.UppaalType;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * Arrays of variables, of any dimension, and file reading.
 */
public class Utility {

	/**
	 * An array of Int, Bool or UppaalDouble, each element made with the type's (String name)
	 * constructor.
	 */
	public static Object getArray(DECL decl, boolean constant, Class<? extends UppaalType> type) {
		return getArray(decl, type, name -> {
			try {
				UppaalType element = type.getConstructor(String.class).newInstance(name);
				element.setConstant(constant);
				return element;
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
	}

	public static Object getRangeArray(DECL decl, boolean constant, int min, int max) {
		return getArray(decl, Int.class, name -> {
			Int element = new Int(min, max, name);
			element.setConstant(constant);
			return element;
		});
	}

	public static Object getClockArray(DECL decl) {
		return getArray(decl, Clock.class, name -> new Clock(name));
	}

	public static Object getChannelArray(DECL decl, boolean broadcast, boolean urgent) {
		return getArray(decl, Channel.class, name -> new Channel(name, broadcast, urgent));
	}

	/**
	 * Each element is a clone of struct, named after its place in the array.
	 */
	public static Object getStructArray(DECL decl, Struct struct) {
		return getArray(decl, Struct.class, name -> {
			Struct element = struct.clone();
			element.setName(name);
			return element;
		});
	}

	/**
	 * Builds the array decl declares: the sizes are the values of the LIST_END before it (a
	 * range type counts its values), each element is made by newElement from a name such as
	 * a[1][0], and the values of its initialiser, if any, fill the elements in row-major order.
	 */
	private static Object getArray(DECL decl, Class<?> type, Function<String, Object> newElement) {
		List<?> sizes = (List<?>) ((Expression) decl.getPrev()).getValue();
		int[] dimensions = new int[sizes.size()];
		for (int i = 0; i < dimensions.length; i++) {
			Object size = sizes.get(i);
			if (size instanceof Int && ((Int) size).isRange())
				dimensions[i] = ((Int) size).getMax() - ((Int) size).getMin() + 1;
			else
				dimensions[i] = elteto.types.Utility.getIntValue(size);
		}
		Object array = Array.newInstance(type, dimensions);
		fill(array, decl.getVarName(), newElement);
		if (decl.getValue() != null) {
			LinkedList<Object> values = new LinkedList<Object>();
			addFlat(values, ((Expression) decl.getValue()).getValue());
			initializeArrayValues(array, values);
		}
		return array;
	}

	/**
	 * Nested initialisers ({{1,2},{3,4}}) give their values in order.
	 */
	private static void addFlat(LinkedList<Object> values, Object value) {
		if (value instanceof List)
			for (Object v : (List<?>) value)
				addFlat(values, v);
		else
			values.add(value);
	}

	private static void fill(Object array, String name, Function<String, Object> newElement) {
		for (int i = 0; i < Array.getLength(array); i++) {
			if (array.getClass().getComponentType().isArray())
				fill(Array.get(array, i), name + "[" + i + "]", newElement);
			else
				Array.set(array, i, newElement.apply(name + "[" + i + "]"));
		}
	}

	/**
	 * Takes one value off the front of list for each element, in row-major order. A struct
	 * element takes a whole Struct at the front, or else its fields one by one.
	 */
	public static void initializeArrayValues(Object array, LinkedList<Object> list) {
		for (int i = 0; i < Array.getLength(array); i++) {
			Object element = Array.get(array, i);
			if (element.getClass().isArray())
				initializeArrayValues(element, list);
			else if (element instanceof Struct) {
				if (list.getFirst() instanceof Struct)
					((Struct) element).copyStruct((Struct) list.removeFirst(), false);
				else
					((Struct) element).initialize(list);
			} else
				((UppaalType) element).setValue(list.removeFirst(), false);
		}
	}

	/**
	 * The class of the elements of array, under all its dimensions.
	 */
	public static Class<?> getArrayType(Object array) {
		Class<?> type = array.getClass();
		while (type.isArray())
			type = type.getComponentType();
		return type;
	}

	/**
	 * A deep copy: variables and structs are cloned.
	 */
	public static Object cloneArray(Object array) {
		int length = Array.getLength(array);
		Object copy = Array.newInstance(array.getClass().getComponentType(), length);
		for (int i = 0; i < length; i++) {
			Object element = Array.get(array, i);
			if (element instanceof UppaalType)
				element = ((UppaalType) element).clone();
			else if (element instanceof Struct)
				element = ((Struct) element).clone();
			else if (element.getClass().isArray())
				element = cloneArray(element);
			Array.set(copy, i, element);
		}
		return copy;
	}

	/**
	 * Assigns the values of right to the elements of left, which has the same shape.
	 */
	public static void copyArray(Object left, Object right, boolean temporary) {
		for (int i = 0; i < Array.getLength(left); i++) {
			Object element = Array.get(left, i);
			if (element instanceof UppaalType)
				((UppaalType) element).setValue(Array.get(right, i), temporary);
			else if (element instanceof Struct)
				((Struct) element).copyStruct((Struct) Array.get(right, i), temporary);
			else
				copyArray(element, Array.get(right, i), temporary);
		}
	}

	/**
	 * Adds the elements of array to list in row-major order.
	 */
	public static void asList(List<Object> list, Object array) {
		for (int i = 0; i < Array.getLength(array); i++) {
			Object element = Array.get(array, i);
			if (element.getClass().isArray())
				asList(list, element);
			else
				list.add(element);
		}
	}

	/**
	 * The elements of list with each struct replaced by its flat values.
	 */
	public static List<Object> toFlatObjectsList(List<Object> list) {
		LinkedList<Object> result = new LinkedList<Object>();
		for (Object element : list) {
			if (element instanceof Struct)
				result.addAll(((Struct) element).getFlatValuesList());
			else
				result.add(element);
		}
		return result;
	}

	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
