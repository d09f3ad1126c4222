package elteto.taskgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import elteto.ast.ASTNode;
import elteto.parser.UppaalParser;
import elteto.symboltable.SymbolTable;
import elteto.types.Struct;
import elteto.types.UppaalType;

import java.lang.reflect.Array;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class TaskGraphInterpreterTest {

	private static final String MODEL = "<nta><declaration>double d = 1.5; int k = 1;\n"
			+ "int f() { d = 5; d += 2; return 0; }\nint z = f();\n"
			+ "int a[2]; struct { int m; } s;\nint g() { a[1]++; --a[0]; s.m++; return a[1]++; }\nint y = g();\n"
			+ "int x = 6 ^ 3; bool t = true ^ false;\n"
			+ "int h() { int b[2] = {1, 2}; return b[1]; }\nint w[2] = {h(), 3};\n"
			+ "int r() { for (i : int[0,2]) for (j : int[0,2]) if (i + j == 3) return i * 10 + j; return 0; }\n"
			+ "int q = r(); bool de = d == 7, dn = d != 7.5;</declaration>"
			+ "<template><name>P</name><parameter>int[0,2] id</parameter>"
			+ "<declaration>int v = id * 10; bool b = forall (i : int[0,2]) i >= 0;\n"
			+ "bool c = exists (i : int[0,2]) i == id; int s = sum (i : int[0,2]) i;</declaration>"
			+ "<location id=\"l0\"><name>L</name></location><init ref=\"l0\"/></template>"
			+ "<system>system P;</system></nta>";

	private TaskGraphInterpreter load() throws Exception {
		ASTNode.UppaalXmlFile file = UppaalParser.parseModel(MODEL);
		SymbolTable st = new SymbolTable(file);
		HashMap<Integer, TaskGraph> graphs = file.getAllTaskGraphs(st);
		TaskGraphInterpreter in = new TaskGraphInterpreter();
		in.setSymbolTable(st);
		in.setTaskGraphs(graphs);
		in.interpret(graphs.get(0), TaskGraphInterpreter.GLOBAL_SECTION, false);
		return in;
	}

	/**
	 * A double variable assigned an int takes it as a double.
	 */
	@Test
	void aDoubleAssignedAnIntStaysADouble() throws Exception {
		assertEquals(7.0, ((UppaalType) load().getHeap().get(0).get("d")).getValue());
	}

	/**
	 * Template declarations are spliced in at their last task for each instance, also when they
	 * end in a forall, exists or sum.
	 */
	@Test
	void templateDeclarationsWithQuantifiersRunForEachInstance() throws Exception {
		HashMap<String, Object> p1 = load().getHeap().get(2);
		assertEquals(1, ((UppaalType) p1.get("b")).getValue());
		assertEquals(1, ((UppaalType) p1.get("c")).getValue());
		assertEquals(3, ((UppaalType) p1.get("s")).getValue());
	}

	/**
	 * P(k).v finds the instance whose parameter equals the value of the variable k.
	 */
	@Test
	void aTemplateInstanceIsFoundByAVariableArgument() throws Exception {
		TaskGraphInterpreter in = load();
		ASTNode.Expression e = (ASTNode.Expression) UppaalParser.parseProperty("P(k).v");
		TaskGraph first = e.getFirst();
		TaskGraph.End end = new TaskGraph.End();
		e.setNext(end);
		end.setPrev(e.getLast());
		Object v = in.interpret(first, TaskGraphInterpreter.GLOBAL_SECTION, true);
		assertEquals(10, ((UppaalType) v).getValue());
	}

	/**
	 * ++ and -- change array elements and struct members too, not only plain variables.
	 */
	@Test
	void incrementsChangeArrayElementsAndMembers() throws Exception {
		HashMap<String, Object> globals = load().getHeap().get(0);
		assertEquals(-1, ((UppaalType) Array.get(globals.get("a"), 0)).getValue());
		assertEquals(2, ((UppaalType) Array.get(globals.get("a"), 1)).getValue());
		assertEquals(1, ((UppaalType) ((Struct) globals.get("s")).get("m")).getValue());
		assertEquals(1, ((UppaalType) globals.get("y")).getValue());
	}

	/**
	 * || and or leave out their right side when the left side holds, as && leaves it out when
	 * the left side fails; otherwise the right side decides.
	 */
	@Test
	void orLeavesOutItsRightSideWhenTheLeftHolds() throws Exception {
		TaskGraphInterpreter in = load();
		ASTNode.Expression e = (ASTNode.Expression) UppaalParser
				.parseProperty("(k == 1 || a[5] > 0) or a[6] > 0");
		TaskGraph first = e.getFirst();
		TaskGraph.End end = new TaskGraph.End();
		e.setNext(end);
		end.setPrev(e.getLast());
		assertEquals(true, in.interpret(first, TaskGraphInterpreter.GLOBAL_SECTION, true));
		e = (ASTNode.Expression) UppaalParser.parseProperty("k == 0 || a[0] == -1");
		first = e.getFirst();
		end = new TaskGraph.End();
		e.setNext(end);
		end.setPrev(e.getLast());
		assertEquals(true, in.interpret(first, TaskGraphInterpreter.GLOBAL_SECTION, true));
	}

	/**
	 * ^ is the bitwise exclusive or, as ^= is; on booleans it stays their exclusive or.
	 */
	@Test
	void caretIsBitwiseExclusiveOr() throws Exception {
		HashMap<String, Object> globals = load().getHeap().get(0);
		assertEquals(5, ((UppaalType) globals.get("x")).getValue());
		assertEquals(1, ((UppaalType) globals.get("t")).getValue());
	}

	/**
	 * An initialiser item may open a list of its own, here the array a called function declares;
	 * the outer list goes on after it.
	 */
	@Test
	void anInitialiserItemMayOpenAListOfItsOwn() throws Exception {
		Object w = load().getHeap().get(0).get("w");
		assertEquals(2, ((UppaalType) Array.get(w, 0)).getValue());
		assertEquals(3, ((UppaalType) Array.get(w, 1)).getValue());
	}

	/**
	 * A return inside two nested loops, each a block with its own frame, leaves the function.
	 */
	@Test
	void aReturnInsideNestedBlocksLeavesTheFunction() throws Exception {
		assertEquals(12, ((UppaalType) load().getHeap().get(0).get("q")).getValue());
	}

	/**
	 * == and != compare a double with an int or a double by value.
	 */
	@Test
	void equalityComparesDoubles() throws Exception {
		HashMap<String, Object> globals = load().getHeap().get(0);
		assertEquals(1, ((UppaalType) globals.get("de")).getValue());
		assertEquals(1, ((UppaalType) globals.get("dn")).getValue());
	}
}
