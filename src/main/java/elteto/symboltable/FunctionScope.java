/*
 * Scope of a function, registered in its parent under the function's name.
 */
package elteto.symboltable;

import elteto.ast.ASTNode;

public class FunctionScope extends Scope {

	public FunctionScope(ASTNode.Function function, Scope parent) {
		super(function.getScopeId(), function.getName(), function, parent);
	}
}
