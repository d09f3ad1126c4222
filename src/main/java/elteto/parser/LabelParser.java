/*
 * Parses one piece of model text into elteto.ast nodes. The constructor has Lexer tokenize the
 * whole text up front, and each entry point walks that token list with the cursor pos through
 * peek, accept and expect. Declarations are gathered into Sections, which groups functions,
 * variables, typedefs, priorities and instances. Statements and expressions descend by binding
 * strength from expr down to primary. A set of typedef names may be shared by the parsers of one
 * model: typedefs add to it and type() checks names against it.
 */
package elteto.parser;

import elteto.ast.ASTNode;
import elteto.ast.ASTNode.*;
import elteto.parser.Lexer.Tok;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.CommonToken;

/**
 * Recursive descent parser for the text of one declaration section, parameter list, label or
 * property. Each entry point reads the whole text and fails with a ParseException naming where,
 * the line and what was found.
 */
class LabelParser {

	/**
	 * Token type of every node whose type no code compares.
	 */
	static final int NODE = 200;
	/**
	 * Token types given to the specific keyword, list and statement nodes built below; all other
	 * nodes use NODE.
	 */
	static final int REFERENCE = 4;
	static final int BROADCAST = 22;
	static final int COMMITTED = 32;
	static final int CONST = 33;
	static final int META = 82;
	static final int PRIORITY_LIST = 106;
	static final int RETURN = 115;
	static final int STMNT_LIST = 125;
	static final int URGENT = 145;
	static final int URGENT_LOCATION = 146;

	/**
	 * Binary operators from the loosest to the tightest binding, all left associative.
	 */
	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "|" }, { "^" }, { "&" },
			{ "==", "!=" }, { "<", "<=", ">", ">=" }, { "<?", ">?" }, { "<<", ">>" }, { "+", "-" },
			{ "*", "/", "%" } };

	/**
	 * Keywords that can begin a local declaration in a block; atLocalDeclaration also treats an ID
	 * followed by an ID as one.
	 */
	private static final List<String> TYPE_START = Arrays.asList("int", "bool", "double", "clock", "chan",
			"scalar", "struct", "const", "urgent", "broadcast", "meta", "typedef");

	private final List<Tok> tokens;
	private final String where;
	/**
	 * Index of the next unread token; it only moves forward except for the one step back in
	 * declaration().
	 */
	private int pos;
	/**
	 * The typedef names of the model read so far, shared by its parsers: a name used as a type
	 * must be one of them. Null (a property) takes any name.
	 */
	private Set<String> typeNames;

	/**
	 * Tokenizes eagerly, so a lexical error such as an unclosed comment is thrown here, before any
	 * entry point runs.
	 */
	LabelParser(String text, String where) throws ParseException {
		this.tokens = Lexer.tokenize(text, where);
		this.where = where;
	}

	LabelParser(String text, String where, Set<String> typeNames) throws ParseException {
		this(text, where);
		this.typeNames = typeNames;
	}

	private VarDefList typeDefNames(VarDefList defs) {
		// With no name set (a property), typedef names are not recorded; the list is returned
		// unchanged either way so the call can wrap varDefs directly.
		if (typeNames != null) {
			for (int i = 0; i < defs.getChildCount(); i++) {
				typeNames.add(((VarDef) defs.getChild(i)).getName());
			}
		}
		return defs;
	}

	// ---- token helpers

	private Tok peek(int k) {
		// Reads past the end clamp to the last token, which is always EOF, so lookahead such as
		// peek(2) near the end never throws.
		return tokens.get(Math.min(pos + k, tokens.size() - 1));
	}

	private boolean at(String kind) {
		return peek(0).kind.equals(kind);
	}

	private boolean accept(String kind) {
		if (at(kind)) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * Consumes and returns the token only when it matches; otherwise pos stays put and the error
	 * describes the current token.
	 */
	private Tok expect(String kind, String what) throws ParseException {
		if (!at(kind)) {
			throw error(what);
		}
		return tokens.get(pos++);
	}

	private Tok expect(String kind) throws ParseException {
		return expect(kind, "'" + kind + "'");
	}

	private ParseException error(String expected) {
		Tok t = peek(0);
		String found = t.kind.equals("EOF") ? "end of text" : "'" + t.text + "'";
		return new ParseException(where + ", line " + t.line + ": expected " + expected + " but found " + found);
	}

	private void expectEnd() throws ParseException {
		if (!at("EOF")) {
			throw error("end of text");
		}
	}

	/**
	 * Wraps a single token as a leaf node; used for names, type prefixes and the reference mark.
	 */
	private static Default keyword(int type, String text) {
		return new Default(new CommonToken(type, text));
	}

	// ---- entry points

	/**
	 * A global or template declaration section.
	 */
	DeclList declarations() throws ParseException {
		Sections sections = new Sections();
		// Each pass consumes one whole declaration, so an empty text gives a DeclList holding only
		// the empty function list.
		while (!at("EOF")) {
			declaration(sections);
		}
		return sections.into(new DeclList(NODE));
	}

	/**
	 * The system section: declarations, instances such as P1 = P(3); and the system line. An
	 * instance names one of the templates; the system line names templates and instances.
	 */
	SystemDecl system(Set<String> templates) throws ParseException {
		Sections sections = new Sections();
		SystemProcesses processes = new SystemProcesses(NODE);
		// Starts with the template names; each instance name is added once its definition is read,
		// so the system line can name only instances defined above it.
		Set<String> processNames = new HashSet<>(templates);
		while (!at("EOF")) {
			if (accept("system")) {
				PriorityExprList list = new PriorityExprList(PRIORITY_LIST);
				do {
					list.addChild(new VarRef(NODE, name(processNames, "a template or instance name")));
				} while (accept(",") || accept("<"));
				expect(";");
				// Nothing may follow the system line.
				expectEnd();
				// A single process stands alone, as SystemProcesses reads it.
				processes.addChild(list.size() == 1 ? list.get(0) : list);
			} else if (at("ID") && peek(1).kind.equals("=")) {
				TemplateInst instance = instance(templates);
				processNames.add(instance.getTemplateDef().getName());
				sections.instances.addChild(instance);
			} else {
				declaration(sections);
			}
		}
		SystemDecl system = new SystemDecl(NODE);
		// into() does not place instances, so they are appended here after the other lists, and
		// only when there is at least one.
		SystemDeclList list = (SystemDeclList) sections.into(new SystemDeclList(NODE));
		if (sections.instances.size() > 0) {
			list.addChild(sections.instances);
		}
		system.addChild(list);
		system.addChild(processes);
		return system;
	}

	/**
	 * A template's parameter list.
	 */
	ParamList parameters() throws ParseException {
		// paramList returns an empty list at end of text, so an empty parameter label gives an
		// empty ParamList.
		ParamList params = paramList();
		expectEnd();
		return params;
	}

	/**
	 * A guard, invariant or probability.
	 */
	Expression expressionLabel() throws ParseException {
		Expression e = expr();
		expectEnd();
		return e;
	}

	/**
	 * An assignment label: expressions separated by commas.
	 */
	ExprList assignments() throws ParseException {
		ExprList list = new ExprList(NODE);
		do {
			list.addChild(expr());
		} while (accept(","));
		expectEnd();
		return list;
	}

	/**
	 * A synchronisation label: a channel expression followed by ! or ?.
	 */
	SyncExpr sync(String text) throws ParseException {
		// The channel is read with postfix() rather than expr(), so a trailing '?' is not taken as
		// the start of a conditional expression; "c[i]!" gives channel c[i] and SEND.
		Expression channel = postfix();
		ESync type;
		if (accept("!")) {
			type = ESync.SEND;
		} else if (accept("?")) {
			type = ESync.RECV;
		} else {
			throw error("'!' or '?'");
		}
		expectEnd();
		SyncExpr sync = new SyncExpr(NODE, type, text);
		sync.addChild(channel);
		return sync;
	}

	/**
	 * A select label: name : type, separated by commas.
	 */
	SelectList selects() throws ParseException {
		SelectList list = new SelectList(NODE);
		do {
			SelectDecl decl = new SelectDecl(NODE);
			Tok id = expect("ID", "a name");
			// The selected name is stored as a leaf node before its type.
			decl.addChild(keyword(NODE, id.text));
			expect(":");
			decl.addChild(type());
			list.addChild(decl);
		} while (accept(","));
		expectEnd();
		return list;
	}

	/**
	 * An exponential rate: r or r:q.
	 */
	Rate rate() throws ParseException {
		Rate rate = new Rate(NODE);
		rate.addChild(expr());
		if (accept(":")) {
			rate.addChild(expr());
		}
		expectEnd();
		return rate;
	}

	/**
	 * A property: A[] e, E<> e, p --> q, p -->[t] q (t a whole number of model time units), or a
	 * plain expression.
	 */
	ASTNode property() throws ParseException {
		// The lexer reads A and E as plain IDs, so the quantifiers are recognised here from three
		// tokens, A [ ] or E < >, and skipped together.
		if (at("ID") && peek(0).text.equals("A") && peek(1).kind.equals("[") && peek(2).kind.equals("]")) {
			pos += 3;
			PForAll p = new PForAll(NODE);
			// expressionLabel also checks for end of text, so nothing may follow the quantified
			// expression.
			p.addChild(expressionLabel());
			return p;
		}
		if (at("ID") && peek(0).text.equals("E") && peek(1).kind.equals("<") && peek(2).kind.equals(">")) {
			pos += 3;
			Reachability p = new Reachability(NODE);
			p.addChild(expressionLabel());
			return p;
		}
		Expression left = expr();
		if (accept("-->")) {
			// Without a bracketed bound the leads-to keeps Integer.MAX_VALUE; "p -->[5] q" gives
			// 5.
			int time = Integer.MAX_VALUE;
			if (accept("[")) {
				time = number(expect("INT", "a time bound"));
				expect("]");
			}
			Liveness p = new Liveness(NODE, time);
			p.addChild(left);
			p.addChild(expressionLabel());
			return p;
		}
		expectEnd();
		return left;
	}

	// ---- declarations

	/**
	 * The parts of a declaration section, grouped by kind as DeclList keeps them.
	 */
	private static class Sections {
		/**
		 * Each list is filled as declarations are read, keeping their order within a kind.
		 */
		FunctionList functions = new FunctionList(NODE);
		VarDeclList vars = new VarDeclList(NODE);
		TypeDefList typeDefs = new TypeDefList(NODE);
		ChanPriorityList priorities = new ChanPriorityList(NODE);
		TemplateInstList instances = new TemplateInstList(NODE);

		/**
		 * The function list is always there; the other lists only when they have entries.
		 */
		DeclList into(DeclList list) {
			list.addChild(functions);
			// Order in the result: functions, then variables, typedefs and priorities.
			for (ASTNode part : new ASTNode[] { vars, typeDefs, priorities }) {
				if (part.getChildCount() > 0) {
					list.addChild(part);
				}
			}
			return list;
		}
	}

	private void declaration(Sections sections) throws ParseException {
		if (accept("typedef")) {
			TypeDef def = new TypeDef(NODE);
			def.addChild(type());
			// The names are recorded right after the typedef is read, so later declarations may
			// use them as types; "typedef int[0,3] id_t;" registers id_t.
			def.addChild(typeDefNames(varDefs(false)));
			expect(";");
			sections.typeDefs.addChild(def);
		} else if (at("chan") && peek(1).kind.equals("priority")) {
			pos += 2;
			PriorityExprList list = new PriorityExprList(PRIORITY_LIST);
			do {
				list.addChild(postfix());
			} while (accept(",") || accept("<"));
			expect(";");
			ChanPriority priority = new ChanPriority(NODE);
			priority.addChild(list);
			sections.priorities.addChild(priority);
		} else {
			DeclType type = type();
			// Functions and variables both start with a type and a name; the token after the name
			// decides which one this is.
			Tok name = expect("ID", "a name");
			if (accept("(")) {
				Function function = new Function(NODE, name.text);
				function.addChild(type);
				function.addChild(paramList());
				expect(")");
				function.addChild(block());
				sections.functions.addChild(function);
			} else {
				// Steps back over the name so varDefs, which starts by expecting an ID, reads it
				// as the first variable.
				pos--;
				sections.vars.addChild(varDecl(type));
			}
		}
	}

	/**
	 * A name that must be one of names.
	 */
	private String name(Set<String> names, String what) throws ParseException {
		// Checks membership before consuming, so on failure the error names the unknown token.
		if (!at("ID") || !names.contains(peek(0).text)) {
			throw error(what);
		}
		return tokens.get(pos++).text;
	}

	private VarDecl varDecl(DeclType type) throws ParseException {
		VarDecl decl = new VarDecl(NODE);
		decl.addChild(type);
		decl.addChild(varDefs(true));
		expect(";");
		return decl;
	}

	/**
	 * P1 = P(args);
	 */
	private TemplateInst instance(Set<String> templates) throws ParseException {
		TemplateInst inst = new TemplateInst(NODE);
		// The instance's own name comes first and is not checked against other names.
		inst.addChild(new TemplateDef(NODE, expect("ID").text));
		expect("=");
		TemplateRef ref = new TemplateRef(NODE, name(templates, "a template name"));
		expect("(");
		ArgumentList args = new ArgumentList(NODE);
		// An empty argument list, as in P(), is allowed.
		if (!at(")")) {
			do {
				args.addChild(expr());
			} while (accept(","));
		}
		expect(")");
		expect(";");
		ref.addChild(args);
		inst.addChild(ref);
		return inst;
	}

	/**
	 * Called with false for typedef names and struct fields, where '=' is not read.
	 */
	private VarDefList varDefs(boolean initialisers) throws ParseException {
		VarDefList list = new VarDefList(NODE);
		do {
			VarDef def = new VarDef(NODE, expect("ID", "a name").text);
			arrayDecl(def);
			if (initialisers && accept("=")) {
				Initialiser init = new Initialiser(NODE);
				initialiser(init);
				def.addChild(init);
			}
			list.addChild(def);
		} while (accept(","));
		return list;
	}

	private void arrayDecl(VarDef def) throws ParseException {
		if (at("[")) {
			ArrayDecl sizes = new ArrayDecl(NODE);
			// Each bracket adds one size: "a[2][3]" gives an ArrayDecl with children 2 and 3.
			while (accept("[")) {
				sizes.addChild(expr());
				expect("]");
			}
			def.addChild(sizes);
		}
	}

	/**
	 * Nested braces are flattened into one list of values, the order the array and struct
	 * builders take them in.
	 */
	private void initialiser(Initialiser init) throws ParseException {
		// "{ {1, 2}, {3} }" gives the values 1, 2 and 3 in one Initialiser.
		if (accept("{")) {
			do {
				initialiser(init);
			} while (accept(","));
			expect("}");
		} else {
			init.addChild(expr());
		}
	}

	private ParamList paramList() throws ParseException {
		ParamList params = new ParamList(NODE);
		if (at(")") || at("EOF")) {
			return params;
		}
		do {
			Param param = new Param(NODE);
			param.addChild(type());
			// '&' after the type marks a reference parameter; the mark becomes the VarDef's first
			// child, ahead of any array sizes.
			boolean reference = accept("&");
			VarDef def = new VarDef(NODE, expect("ID", "a parameter name").text);
			if (reference) {
				def.addChild(keyword(REFERENCE, "&"));
			}
			arrayDecl(def);
			param.addChild(def);
			params.addChild(param);
		} while (accept(","));
		return params;
	}

	private DeclType type() throws ParseException {
		DeclType type = new DeclType(NODE);
		PrefixList prefixes = new PrefixList(NODE);
		while (true) {
			// Prefixes may repeat and come in any order, and each is kept as read: "urgent
			// broadcast chan c" gives a CHAN type with the prefixes urgent and broadcast.
			int prefixType = at("const") ? CONST : at("urgent") ? URGENT : at("broadcast") ? BROADCAST
					: at("meta") ? META : -1;
			if (prefixType < 0) {
				break;
			}
			Prefix prefix = new Prefix(NODE);
			prefix.addChild(keyword(prefixType, tokens.get(pos++).text));
			prefixes.addChild(prefix);
		}
		// The type id is always the first child; the prefix list, when present, is the second.
		type.addChild(typeId());
		if (prefixes.size() > 0) {
			type.addChild(prefixes);
		}
		return type;
	}

	private TypeId typeId() throws ParseException {
		Tok t = peek(0);
		switch (t.kind) {
		case "int":
			pos++;
			// "int[0,5]" becomes a Range with bounds 0 and 5; plain "int" becomes a primitive.
			if (accept("[")) {
				Range range = new Range(NODE);
				range.addChild(expr());
				expect(",");
				range.addChild(expr());
				expect("]");
				return range;
			}
			return new PrimitiveType(NODE, EPrimitiveType.INT);
		case "bool":
			pos++;
			return new PrimitiveType(NODE, EPrimitiveType.BOOL);
		case "double":
			pos++;
			return new PrimitiveType(NODE, EPrimitiveType.DOUBLE);
		case "clock":
			pos++;
			return new PrimitiveType(NODE, EPrimitiveType.CLOCK);
		case "chan":
			pos++;
			return new PrimitiveType(NODE, EPrimitiveType.CHAN);
		case "void":
			pos++;
			return new PrimitiveType(NODE, EPrimitiveType.VOID);
		case "scalar":
			pos++;
			expect("[");
			Scalar scalar = new Scalar(NODE);
			scalar.addChild(expr());
			expect("]");
			return scalar;
		case "struct":
			pos++;
			expect("{");
			VarDeclList fields = new VarDeclList(NODE);
			// At least one field is required, and fields are read until '}'.
			do {
				VarDecl field = new VarDecl(NODE);
				field.addChild(type());
				field.addChild(varDefs(false));
				expect(";");
				fields.addChild(field);
			} while (!at("}"));
			expect("}");
			Struct struct = new Struct(NODE);
			struct.addChild(fields);
			return struct;
		case "ID":
			// A name counts as a type only if a typedef recorded it, unless typeNames is null.
			if (typeNames != null && !typeNames.contains(t.text)) {
				throw error("a type");
			}
			pos++;
			return new TypeRef(NODE, t.text);
		default:
			throw error("a type");
		}
	}

	// ---- statements

	private boolean atLocalDeclaration() {
		// An ID followed by an ID, such as "id_t x", is a declaration with a typedef'd type.
		return TYPE_START.contains(peek(0).kind) || (at("ID") && peek(1).kind.equals("ID"));
	}

	/**
	 * { local declarations, then statements }
	 */
	private Block block() throws ParseException {
		expect("{");
		Block block = new Block(NODE);
		TypeDefList typeDefs = new TypeDefList(NODE);
		VarDeclList vars = new VarDeclList(NODE);
		// Declarations must precede statements: once a statement starts, a later declaration is
		// read as an expression and throws.
		while (atLocalDeclaration()) {
			if (accept("typedef")) {
				TypeDef def = new TypeDef(NODE);
				def.addChild(type());
				def.addChild(typeDefNames(varDefs(false)));
				expect(";");
				typeDefs.addChild(def);
			} else {
				vars.addChild(varDecl(type()));
			}
		}
		StmntList statements = new StmntList(STMNT_LIST);
		// Stray ';' between statements are skipped rather than kept, and reaching EOF before '}'
		// reports the missing brace.
		while (!accept("}")) {
			if (at("EOF")) {
				throw error("'}'");
			}
			if (!accept(";")) {
				statements.addChild(statement());
			}
		}
		// Only non-empty parts are added, in the order typedefs, variables, statements, so "{}"
		// gives a Block with no children.
		for (ASTNode part : new ASTNode[] { typeDefs, vars, statements }) {
			if (part.getChildCount() > 0) {
				block.addChild(part);
			}
		}
		return block;
	}

	private Stmnt statement() throws ParseException {
		if (at("{")) {
			return block();
		}
		if (accept(";")) {
			// the empty statement
			return new Block(NODE);
		}
		if (accept("if")) {
			If s = new If(NODE);
			s.addChild(condition());
			s.addChild(statement());
			// An else joins the nearest if, since the inner statement() call meets it first.
			if (accept("else")) {
				s.addChild(statement());
			}
			return s;
		}
		if (accept("while")) {
			While s = new While(NODE);
			s.addChild(condition());
			s.addChild(statement());
			return s;
		}
		if (accept("do")) {
			DoWhile s = new DoWhile(NODE);
			s.addChild(statement());
			expect("while");
			s.addChild(condition());
			expect(";");
			return s;
		}
		if (accept("for")) {
			expect("(");
			// "for (i : int[0,3]) s" is an iteration; the name and ':' are skipped together once
			// the name is taken.
			if (at("ID") && peek(1).kind.equals(":")) {
				Iteration s = new Iteration(NODE, tokens.get(pos).text);
				pos += 2;
				s.addChild(type());
				expect(")");
				s.addChild(statement());
				return s;
			}
			ForLoop s = new ForLoop(NODE);
			s.addChild(forPart(";"));
			expect(";");
			s.addChild(forPart(";"));
			expect(";");
			s.addChild(forPart(")"));
			expect(")");
			s.addChild(statement());
			return s;
		}
		if (accept("return")) {
			// The Return gets no child when no value is given.
			Return s = new Return(RETURN);
			if (!at(";")) {
				s.addChild(expr());
			}
			expect(";");
			return s;
		}
		// Any other statement is an expression followed by ';'.
		Expression e = expr();
		expect(";");
		return e;
	}

	private Expression condition() throws ParseException {
		expect("(");
		Expression e = expr();
		expect(")");
		return e;
	}

	/**
	 * One part of for(;;). ForLoop needs an expression in each part, so an empty part reads as
	 * true.
	 */
	private ExprList forPart(String end) throws ParseException {
		ExprList list = new ExprList(NODE);
		// "for(;;)" gives three ExprLists, each holding only true.
		if (at(end)) {
			list.addChild(new BooleanLiteral(NODE, true));
			return list;
		}
		do {
			list.addChild(expr());
		} while (accept(","));
		return list;
	}

	// ---- expressions, from the loosest binding to the tightest

	Expression expr() throws ParseException {
		// Word operators bind loosest, in the order imply, or, and, not, all below assignment and
		// the symbolic operators: "a and b || c" gives and(a, b || c).
		Expression left = orExpr();
		while (accept("imply")) {
			left = binary(new ImplyOp(op("imply")), left, orExpr());
		}
		return left;
	}

	private Expression orExpr() throws ParseException {
		Expression left = andExpr();
		while (accept("or")) {
			left = binary(new OrOp(op("or")), left, andExpr());
		}
		return left;
	}

	private Expression andExpr() throws ParseException {
		Expression left = notExpr();
		while (accept("and")) {
			left = binary(new AndOp(op("and")), left, notExpr());
		}
		return left;
	}

	private Expression notExpr() throws ParseException {
		if (accept("not")) {
			return unary(new UnaryNotOp(op("not")), notExpr());
		}
		return assignment();
	}

	private Expression assignment() throws ParseException {
		// The left side is a conditional and the right side recurses into assignment(), so "a = b
		// = c" nests as a = (b = c).
		Expression left = conditional();
		AssignOp assignOp = assignOp();
		if (assignOp == null) {
			return left;
		}
		AssignmentStmt s = new AssignmentStmt(NODE);
		s.addChild(assignOp);
		s.addChild(left);
		s.addChild(assignment());
		return s;
	}

	private AssignOp assignOp() {
		String kind = peek(0).kind;
		// The token is built before the kind is known to be an assignment; pos advances only on a
		// match, so otherwise the cursor stays on that token.
		CommonToken t = op(kind);
		AssignOp result;
		switch (kind) {
		case "=":
		case ":=":
			result = new AssignOp(t);
			break;
		case "+=":
			result = new PlusAssignOp(t);
			break;
		case "-=":
			result = new MinusAssignOp(t);
			break;
		case "*=":
			result = new MultAssignOp(t);
			break;
		case "/=":
			result = new DivideAssignOp(t);
			break;
		case "%=":
			result = new RemainderAssignOp(t);
			break;
		case "&=":
			result = new BitwiseAndAssignOp(t);
			break;
		case "|=":
			result = new BitwiseOrAssignOp(t);
			break;
		case "^=":
			result = new BitwiseXorAssignOp(t);
			break;
		case "<<=":
			result = new LeftShiftAssignOp(t);
			break;
		case ">>=":
			result = new RightShiftAssignOp(t);
			break;
		default:
			return null;
		}
		pos++;
		return result;
	}

	private Expression conditional() throws ParseException {
		Expression cond = binaryLevel(0);
		if (!accept("?")) {
			return cond;
		}
		TernaryOp t = new TernaryOp(op("?"));
		t.addChild(cond);
		// The middle part is read with assignment(), so an assignment may stand between '?' and
		// ':'; the last part recurses into conditional(), so "a ? b : c ? d : e" nests to the
		// right.
		t.addChild(assignment());
		expect(":");
		t.addChild(conditional());
		return t;
	}

	private Expression binaryLevel(int level) throws ParseException {
		// Past the tightest level, the operand is a prefix expression.
		if (level == LEVELS.length) {
			return prefix();
		}
		Expression left = binaryLevel(level + 1);
		// The loop folds to the left, so "a - b - c" gives (a - b) - c; each operand is read one
		// level tighter, so "a + b * c" gives a + (b * c).
		while (Arrays.asList(LEVELS[level]).contains(peek(0).kind)) {
			String kind = tokens.get(pos++).kind;
			left = binary(binaryOperator(kind), left, binaryLevel(level + 1));
		}
		return left;
	}

	private static BinaryOperator binaryOperator(String kind) {
		CommonToken t = op(kind);
		switch (kind) {
		case "||":
			return new LogicOrOp(t);
		case "&&":
			return new LogicalAndOp(t);
		case "|":
			return new BitwiseInclOrOp(t);
		case "^":
			return new BitwiseExclOrOp(t);
		case "&":
			return new BitwiseAndOp(t);
		case "==":
			return new EqualOp(t);
		case "!=":
			return new NotEqualOp(t);
		case "<":
			return new LtOp(t);
		case "<=":
			return new LtEqualOp(t);
		case ">":
			return new GtOp(t);
		case ">=":
			return new GtEqualOp(t);
		case "<?":
			return new MinOp(t);
		case ">?":
			return new MaxOp(t);
		case "<<":
			return new LeftShiftOp(t);
		case ">>":
			return new RightShiftOp(t);
		case "+":
			return new PlusOp(t);
		case "-":
			return new MinusOp(t);
		case "*":
			return new MultOp(t);
		case "/":
			return new DivisionOp(t);
		default:
			// Only "%" reaches the default, as it is the one LEVELS operator without its own case.
			return new RemainderOp(t);
		}
	}

	/**
	 * A not standing where an operand is expected binds like !.
	 */
	private Expression prefix() throws ParseException {
		if (at("!") || at("not")) {
			// The node's token text is the word actually read, "!" or "not".
			return unary(new UnaryNotOp(op(tokens.get(pos++).text)), prefix());
		}
		if (accept("-")) {
			return unary(new UnaryMinusOp(op("-")), prefix());
		}
		if (accept("+")) {
			return unary(new UnaryPlusOp(op("+")), prefix());
		}
		if (accept("++")) {
			return unary(new PreIncrementOp(NODE), prefix());
		}
		if (accept("--")) {
			return unary(new PreDecrementOp(NODE), prefix());
		}
		return postfix();
	}

	/**
	 * A primary followed by indexes, member accesses, calls and ++/--. A name followed by
	 * arguments and a member access, as in P(1).x, is a template instance.
	 */
	private Expression postfix() throws ParseException {
		Expression e = primary();
		while (true) {
			if (accept("[")) {
				ArrayAccess access = new ArrayAccess(NODE);
				access.addChild(e);
				access.addChild(expr());
				expect("]");
				e = access;
			} else if (accept(".")) {
				QualifiedAcess access = new QualifiedAcess(NODE, expect("ID", "a member name").text);
				access.addChild(e);
				e = access;
			} else if (e.getClass() == VarRef.class && accept("(")) {
				ASTNode args;
				List<Expression> values = new ArrayList<>();
				// The arguments are read before any node is made, because the node kind depends on
				// what follows ')'.
				if (!at(")")) {
					do {
						values.add(expr());
					} while (accept(","));
				}
				expect(")");
				// A '.' after the call makes a template access, and the next loop pass adds the
				// member, as in P(1).x; otherwise the call is a function call.
				if (at(".")) {
					args = new ExprList(NODE);
					TemplateAccess access = new TemplateAccess(NODE);
					access.addChild(args);
					access.addChild(e);
					e = access;
				} else {
					args = new ArgumentList(NODE);
					MethodRef call = new MethodRef(NODE);
					call.addChild(e);
					call.addChild(args);
					e = call;
				}
				// The arguments go into whichever list the chosen node holds.
				for (Expression value : values) {
					args.addChild(value);
				}
			} else if (accept("++")) {
				e = unary(new PostIncrement(NODE), e);
			} else if (accept("--")) {
				e = unary(new PostDecrement(NODE), e);
			} else {
				return e;
			}
		}
	}

	private Expression primary() throws ParseException {
		Tok t = peek(0);
		switch (t.kind) {
		case "INT":
			pos++;
			return new IntegerLiteral(NODE, number(t));
		case "DOUBLE":
			pos++;
			return new DoubleLiteral(NODE, t.text);
		case "true":
		case "false":
			pos++;
			return new BooleanLiteral(NODE, t.kind.equals("true"));
		case "ID":
			pos++;
			return new VarRef(NODE, t.text);
		case "(":
			pos++;
			Expression e = expr();
			expect(")");
			return e;
		case "forall":
		case "exists":
		case "sum":
			pos++;
			expect("(");
			String id = expect("ID", "a name").text;
			expect(":");
			DeclType type = type();
			expect(")");
			// "forall (i : int[0,3]) a[i] > 0" gives a ForAll named i with the type and then the
			// body as children; the body extends as far as expr reads.
			Expression binder = t.kind.equals("forall") ? new ForAll(NODE, id)
					: t.kind.equals("exists") ? new Exists(NODE, id) : new Sum(NODE, id);
			binder.addChild(type);
			binder.addChild(expr());
			return binder;
		default:
			throw error("an expression");
		}
	}

	private int number(Tok t) throws ParseException {
		try {
			// INT tokens hold only digits, so parsing fails only on overflow: "2147483648" is
			// reported as too large.
			return Integer.parseInt(t.text);
		} catch (NumberFormatException e) {
			throw new ParseException(where + ", line " + t.line + ": number " + t.text + " is too large");
		}
	}

	private static CommonToken op(String text) {
		// Every operator token uses type NODE; only its text differs.
		return new CommonToken(NODE, text);
	}

	private static Expression binary(BinaryOperator node, Expression left, Expression right) {
		node.addChild(left);
		node.addChild(right);
		return node;
	}

	private static Expression unary(UnaryOperator node, Expression operand) {
		node.addChild(operand);
		return node;
	}
}
