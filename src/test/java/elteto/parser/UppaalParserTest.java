package elteto.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elteto.ast.ASTNode;
import elteto.symboltable.SymbolTable;
import elteto.taskgraph.TaskGraph;
import elteto.taskgraph.TaskGraphInterpreter;
import elteto.types.Int;
import elteto.types.Struct;
import elteto.types.UppaalType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs src/test/resources/elteto/parser/model.xml through the load sequence: parse, symbol
 * table, task graphs, and the global graph interpreted.
 */
class UppaalParserTest {

	private ASTNode.UppaalXmlFile file;
	private TaskGraphInterpreter interpreter;

	private void load() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/elteto/parser/model.xml")) {
			load(UppaalParser.parseModel(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}

	private void load(ASTNode.UppaalXmlFile model) {
		file = model;
		SymbolTable st = new SymbolTable(file);
		HashMap<Integer, TaskGraph> graphs = file.getAllTaskGraphs(st);
		interpreter = new TaskGraphInterpreter();
		interpreter.setSymbolTable(st);
		interpreter.setTaskGraphs(graphs);
		interpreter.interpret(graphs.get(0), TaskGraphInterpreter.GLOBAL_SECTION, false);
	}

	private Object value(int section, String name) {
		return ((UppaalType) interpreter.getHeap().get(section).get(name)).getValue();
	}

	/**
	 * Each declaration kind holds its initial value. f uses every statement kind, writes a[0]
	 * through its reference parameter and returns 27; e uses ?:, << and sum, all forall and imply.
	 */
	@Test
	void globalDeclarationsRunIntoTheirValues() throws Exception {
		load();
		Map<String, Object> globals = interpreter.getHeap().get(0);
		assertEquals(2, value(0, "N"));
		assertEquals(10, ((Int) globals.get("b")).getMax());
		assertEquals(3, value(0, "b"));
		assertEquals(1, value(0, "flag"));
		assertEquals(1.5, value(0, "d"));
		assertEquals(4, ((UppaalType) ((Struct) globals.get("s")).get("x")).getValue());
		assertEquals(3, ((Int[][]) globals.get("m"))[1][0].getValue());
		assertEquals(7, ((Int[]) globals.get("a"))[0].getValue());
		assertEquals(27, value(0, "r"));
		assertEquals(25, value(0, "e"));
		assertEquals(1, value(0, "all"));
	}

	/**
	 * Q1 = Q(5, b) is one named instance; the unnamed P with parameter id_t (int[0,1]) is looped
	 * into P(0) and P(1), each with its own declarations.
	 */
	@Test
	void systemInstantiatesNamedAndLoopedTemplates() throws Exception {
		load();
		assertEquals(Map.of(1, "Q1", 2, "P(0)", 3, "P(1)"), interpreter.getInstanceNames());
		assertEquals(5, value(1, "k"));
		assertEquals(0, value(2, "me"));
		assertEquals(10, value(3, "me"));
	}

	/**
	 * Location and transition labels land where the engine reads them, and properties parse into
	 * graphs the interpreter runs.
	 */
	@Test
	void labelsAndPropertiesBecomeGraphs() throws Exception {
		load();
		ASTNode.Template p = file.getTemplates().get(0);
		assertEquals("Idle", p.getLocations().get(0).getName());
		assertTrue(p.getLocations().get(1).getLocType().isCommitted());
		ASTNode.Transition t = p.getTransitions().get(0);
		assertEquals(ASTNode.ESync.SEND, t.getSynchronisation().getSyncExpr().getSyncType());
		interpreter.interpret(t.getAssignment().getFirst(), 3, false);
		assertEquals(11, value(3, "me"));

		ASTNode forAll = UppaalParser.parseProperty("A[] P(1).me == 11 && Q1.k == 5");
		assertEquals(true, interpreter.interpret(((ASTNode.PForAll) forAll).getFirst(), 0, true));
		assertInstanceOf(ASTNode.Reachability.class, UppaalParser.parseProperty("E<> not flag"));
		TaskGraph.LIVENESS leadsTo = (TaskGraph.LIVENESS) ((ASTNode.Liveness) UppaalParser
				.parseProperty("b > 0 -->[10] b < 3")).getFirst();
		assertEquals(10, ((TaskGraph.Expression) leadsTo.getTimeTask().getNext()).getValue());
	}

	/**
	 * A clone keeps ++, --, a[i], =, ?:, calls, forall, exists, sum, synchronisations and the
	 * system's processes, alone or listed.
	 */
	@Test
	void aClonedModelRunsAsTheOriginal() throws Exception {
		load(UppaalParser.parseModel("<nta><declaration>int a[3] = {1, 2, 3}; int n;\n"
				+ "int g(int x) { return x * 2; }\nint f() { n++; n++; --n; a[0] = n > 1 ? 5 : g(a[2]); return a[0]; }\n"
				+ "int r = f(); bool all = forall (i : int[0,2]) a[i] > 0;\n"
				+ "bool ex = exists (i : int[0,2]) a[i] == 6; int s = sum (i : int[0,2]) a[i]; chan c;</declaration>"
				+ "<template><name>P</name><declaration>int v = 4;</declaration><location id='l'/><init ref='l'/>"
				+ "<transition><source ref='l'/><target ref='l'/><label kind='synchronisation'>c!</label></transition>"
				+ "</template><system>system P;</system></nta>").clone());
		assertEquals(List.of(6, 1, 1, 1, 11), List.of(value(0, "r"), value(0, "n"),
				value(0, "all"), value(0, "ex"), value(0, "s")));
		assertEquals(4, value(1, "v"));
		load(UppaalParser.parseModel("<nta><template><name>P</name><declaration>int v = 4;</declaration>"
				+ "<location id='l'/><init ref='l'/></template><system>Q = P(); system P, Q;</system></nta>").clone());
		assertEquals(4, value(2, "v"));
	}

	/**
	 * A syntax error, a system naming no template or a type that is not declared names the
	 * template, the label, the line in it and what was found.
	 */
	@Test
	void syntaxErrorNamesWhereAndWhat() {
		String model = "<nta><template><name>T</name><location id='a'/><init ref='a'/>"
				+ "<transition><source ref='a'/><target ref='a'/>"
				+ "<label kind='guard'>x &gt; 1 &amp;&amp;\nx &lt; &lt; 2</label></transition></template></nta>";
		ParseException e = assertThrows(ParseException.class, () -> UppaalParser.parseModel(model));
		assertEquals("template T, transition a -> a, guard, line 2: expected an expression but found '<'",
				e.getMessage());
		e = assertThrows(ParseException.class,
				() -> UppaalParser.parseModel("<nta><system>P1 = P();\nsystem P1, Q;</system></nta>"));
		assertEquals("system declaration, line 1: expected a template name but found 'P'", e.getMessage());
		e = assertThrows(ParseException.class, () -> UppaalParser.parseModel(
				"<nta><declaration>typedef int[0,2] id_t;\nid_t a;\nboolean b;</declaration></nta>"));
		assertEquals("global declaration, line 3: expected a type but found 'boolean'", e.getMessage());
		e = assertThrows(ParseException.class, () -> UppaalParser.parseProperty("A[] (b > 1"));
		assertEquals("property, line 1: expected ')' but found end of text", e.getMessage());
	}
}
