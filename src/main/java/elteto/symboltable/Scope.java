package elteto.symboltable;

import elteto.ast.ASTNode;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A scope of a model: the global declarations, the system declarations, a template or a
 * function. It holds the scopes declared in it by name and the typedefs declared in it.
 */
public class Scope {
	private final int id;
	private final ASTNode node;
	final Scope parent;
	final HashMap<String, Scope> scopes = new HashMap<String, Scope>();
	final HashMap<String, ASTNode.DeclType> typeDefs = new HashMap<String, ASTNode.DeclType>();
	/**
	 * Parameters by name, in declaration order.
	 */
	final LinkedHashMap<String, ASTNode.Param> parameters = new LinkedHashMap<String, ASTNode.Param>();

	/**
	 * Registers the scope by name in its parent.
	 */
	public Scope(int id, String name, ASTNode node, Scope parent) {
		this.id = id;
		this.node = node;
		this.parent = parent;
		if (parent != null)
			parent.scopes.put(name, this);
	}

	/**
	 * The AST scope id, also the key of the scope's task graph.
	 */
	public int getId() {
		return id;
	}

	public ASTNode getNode() {
		return node;
	}

	public LinkedHashMap<String, ASTNode.Param> getParameters() {
		return parameters;
	}

	/**
	 * The scope of that name declared here or in an enclosing scope, or null.
	 */
	public Scope findScope(String name) {
		for (Scope s = this; s != null; s = s.parent)
			if (s.scopes.containsKey(name))
				return s.scopes.get(name);
		return null;
	}

	public boolean isTypeDef(String name) {
		return getTypeDef(name) != null;
	}

	/**
	 * The type of the typedef of that name declared here or in an enclosing scope, or null.
	 */
	public ASTNode.DeclType getTypeDef(String name) {
		for (Scope s = this; s != null; s = s.parent)
			if (s.typeDefs.containsKey(name))
				return s.typeDefs.get(name);
		return null;
	}
}
