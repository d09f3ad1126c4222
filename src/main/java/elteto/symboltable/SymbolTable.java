package elteto.symboltable;

import elteto.ast.ASTNode;

import java.util.HashMap;

import org.antlr.runtime.tree.Tree;

/**
 * The scopes of a parsed model. The global scope (id 0) holds the typedefs, functions and
 * templates of the global declarations and the system scope "$system"; a template scope holds
 * its own. Task graphs are built with currentScope set to the scope being built.
 */
public class SymbolTable {
	public Scope globalDeclaration;
	public Scope currentScope;
	private final HashMap<Integer, Scope> scopes = new HashMap<Integer, Scope>();

	public SymbolTable(ASTNode.UppaalXmlFile file) {
		globalDeclaration = add(new Scope(file.getScopeId(), null, file, null));
		addDeclarations(globalDeclaration, file.getGlobalDeclarations());
		for (ASTNode.Template template : file.getTemplates()) {
			Scope scope = add(new TemplateScope(template, globalDeclaration));
			addParameters(scope, template.getParameters());
			addDeclarations(scope, template.getDeclarations());
		}
		ASTNode.SystemDecl system = file.getSystemDeclarations();
		addDeclarations(add(new Scope(system.getScopeId(), "$system", system, globalDeclaration)),
				system.getDeclarations());
		currentScope = globalDeclaration;
	}

	private Scope add(Scope scope) {
		scopes.put(scope.getId(), scope);
		return scope;
	}

	/**
	 * The typedefs and functions of a declaration list, with each function's parameters and
	 * the typedefs of the blocks in its body.
	 */
	private void addDeclarations(Scope scope, ASTNode.DeclList declarations) {
		if (declarations == null)
			return;
		addTypeDefs(scope, declarations.getTypeDefList());
		if (declarations.getFunctionList() == null)
			return;
		for (ASTNode.Function function : declarations.getFunctionList()) {
			Scope functionScope = add(new FunctionScope(function, scope));
			addParameters(functionScope, function.getParameters());
			addBlockTypeDefs(functionScope, function.getStatementBlock());
		}
	}

	private void addParameters(Scope scope, ASTNode.ParamList params) {
		if (params != null)
			for (ASTNode.Param param : params)
				scope.parameters.put(param.getName(), param);
	}

	private void addBlockTypeDefs(Scope scope, Tree node) {
		if (node instanceof ASTNode.Block)
			addTypeDefs(scope, ((ASTNode.Block) node).getTypeDefList());
		for (int i = 0; i < node.getChildCount(); i++)
			addBlockTypeDefs(scope, node.getChild(i));
	}

	/**
	 * Each name of a typedef gets the original type, with the array sizes written after the
	 * name (typedef int row[3]) added to a copy of it.
	 */
	private void addTypeDefs(Scope scope, ASTNode.TypeDefList typeDefs) {
		if (typeDefs == null)
			return;
		for (ASTNode.TypeDef typeDef : typeDefs)
			for (ASTNode.VarDef name : typeDef.getVarDefList()) {
				ASTNode.DeclType type = typeDef.getOriginalType();
				if (name.getArrayDecl() != null) {
					type = type.clone();
					type.addChild(name.getArrayDecl().clone());
				}
				scope.typeDefs.put(name.getName(), type);
			}
	}

	public void enterScope(int id) {
		currentScope = scopes.get(id);
	}

	public void endScope() {
		currentScope = currentScope.parent;
	}

	public void reset() {
		currentScope = globalDeclaration;
	}
}
