/*
 * Scope of a template, registered in its parent under the template's name.
 */
package elteto.symboltable;

import elteto.ast.ASTNode;

public class TemplateScope extends Scope {

	public TemplateScope(ASTNode.Template template, Scope parent) {
		super(template.getScopeId(), template.getName(), template, parent);
	}
}
