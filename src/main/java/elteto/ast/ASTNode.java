/*
 * Defines the syntax-tree node classes, all nested in one abstract ANTLR CommonTree subclass, and
 * lowers each node into a linked TaskGraph. A node's getFirst builds its tasks, usually once,
 * keeping the entry task in first and the exit in last, and a parent joins that exit to the next
 * node's entry through setNext or getLast. Child roles are read either by fixed child index or by
 * matching a child's simple class name through getNode. Scoped nodes draw ids from the shared
 * static declarationID counter when they are built. The static symbolTable must be assigned, as
 * UppaalXmlFile.getAllTaskGraphs does, before any getFirst that enters scopes or resolves names.
 */
package elteto.ast;

import elteto.symboltable.FunctionScope;
import elteto.symboltable.SymbolTable;
import elteto.symboltable.TemplateScope;
import elteto.taskgraph.TaskGraph;
import elteto.types.EScopeType;
import elteto.types.Int;

import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;

/**
 * Base of every node. The inherited token carries the node's type and a label, and the first and
 * last fields hold the lowered graph's entry and exit tasks. Both stay null until a getFirst
 * builds them.
 */
public abstract class ASTNode extends CommonTree {

    /**
     * Next scope id to hand out. Template, Function, Block and SystemDecl each post-increment it
     * when constructed, so ids follow construction order and start at 1, which leaves 0 free for
     * UppaalXmlFile's global scope id. Clones are built through these constructors too, so each
     * copy gets a fresh id rather than its source's.
     */
    public static int declarationID = 1;
	/**
	 * Shared by every node and null until UppaalXmlFile.getAllTaskGraphs assigns it. getFirst
	 * methods that call enterScope, endScope or findScope, or that look up type definitions, throw
	 * a NullPointerException if they run before that.
	 */
	public static SymbolTable symbolTable = null;

	    /**
	     * Walks the subtree depth first and visits ASTNode children only; other tree children are
	     * skipped. The base version does no work at any node beyond the recursion.
	     */
	    public void setSymbolTable() {

	        if(children != null){
	            for( Object i : children ) {
	                if( i instanceof ASTNode)
	                {
	                    ((ASTNode) i).setSymbolTable();
	                }
	            }
	        }
	    }

	    /**
	     * Prints in pre-order, each node's token text on its own line, parent before children. A
	     * node without a token prints nothing but still recurses into its children.
	     */
	    public void print(){

	        if(token != null){
	            System.out.println(token.getText());
	        }
	        if(children != null){
	            for( Object i : children ) {
	                if( i instanceof ASTNode)
	                {
	                    ((ASTNode)i).print();
	                }
	            }
	        }

	    }

	    /**
	     * Exit task of this node's graph, the task a parent extends with setNext. Many setNext
	     * methods dereference it, so they need the matching getFirst to have run first.
	     */
	    public TaskGraph last;
	    public TaskGraph first;
	    
	    /**
	     * Matches the exact runtime class name, so a subclass does not count as its parent type: a
	     * SystemDeclList child is not found under the name DeclList.
	     */
	    public boolean isExists(String name) {

	        for(int i=0; i< getChildCount(); i++) {
	            if(getChild(i).getClass().getSimpleName().equals(name)) {
	                return true;
	            }
	        }
	        return false;
	    }

	    /**
	     * Returns the first direct child whose simple class name equals name, or null. The search
	     * is one level deep and by exact class, so a LogicOrOp child is not returned for
	     * LogicalAndOp and a PriorityExprList is not returned for ExprList.
	     */
	    public ASTNode getNode(String name) {
	        for(int i=0; i< getChildCount(); i++) {

	            if(getChild(i).getClass().getSimpleName().equals(name)) {
	                return (ASTNode) getChild(i);
	            }
	        }
	        return null;
	    }
	    
	    /**
	     * Direction of a channel synchronisation; SyncExpr copies it into its SYNC task.
	     */
	    public static enum ESync {
	        SEND,
	        RECV,
	    }

	    /**
	     * Type tags written into DECL tasks. PrimitiveType nodes carry one, and every loop counter
	     * and iterator variable built in this class is declared as INT.
	     */
	    public static enum EPrimitiveType {
	        INT,
	        BOOL,
	        CHAN,
	        CLOCK,
	        VOID,
	        DOUBLE,
	    }

	    /**
	     * Declaration prefixes; Prefix.getPrefix maps a keyword child's token type to one of
	     * these.
	     */
	    public static enum EPrefix {
	        URGENT,
	        BROADCAST,
	        META,
	        CONST,
	    }

	    /**
	     * Returns a copy of this node.
	     *
	     * @return copy of current node
	     */
	    public abstract ASTNode clone();

	    /**
	     * Statement nodes. The constructor makes a fresh token holding the given label, and each
	     * subclass supplies setNext to join its exit to whatever follows. The base getFirst
	     * returns null, meaning the statement adds no tasks, which While, DoWhile and Iteration
	     * test for.
	     */
	    public abstract static class Stmnt extends ASTNode {
	        public Stmnt(int ttype, String stmnt) {
	            token = new CommonToken(ttype, stmnt);
	        }

	        /**
	         * Joins this statement's exit to next; for loop statements the exit is the loop's IF
	         * or end task.
	         */
	        public abstract void setNext(TaskGraph next);

	        public TaskGraph getFirst() {
	            return null;
	        }

	        public TaskGraph getLast() {
	            return last;
	        }

	        @Override
	        public abstract Stmnt clone();
	    }

	    /**
	     * Typed view over the children. Elements are stored as plain tree children, so a list and
	     * its owner's getNode lookups share the same child objects.
	     */
	    public abstract static class ASTList<T> extends ASTNode implements  Iterable<T>{

	        public ASTList(int ttype, String nodeName) {
	            token = new CommonToken(ttype, nodeName);
	        }

	        /**
	         * Unchecked cast: a child of another class fails with ClassCastException only where
	         * the caller uses it as T.
	         */
	        public T get(int i) {
	            return (T) getChild(i);
	        }

	        public int size(){
	            return getChildCount();
	        }

	        @Override
	        public abstract ASTList<T> clone();

	        @Override
	        public Iterator<T> iterator(){
	            // A new iterator for every call; hasNext reads size() each time, so it follows the
	            // live child count.
	            return new Iterator<T>() {
	                private int index = 0;

	                @Override
	                public boolean hasNext() {
	                    return index < size();
	                }

	                @Override
	                public T next() {
	                    return get(index++);
	                }
	            };
	        }

	    }

	    /**
	     * Declarations node. Holds functions, variable declarations, type definitions
	     * and channel priorities.
	     */
	    public static class DeclList extends ASTNode {
	        public DeclList(int ttype) {
	            token = new CommonToken(ttype, "Declaration");
	        }

	        LinkedList<Function> functions = null;

	        /**
	         * Returns the list of function nodes declared in this scope, or null if there is none.
	         *
	         * @return declared functions in this scope, or null
	         */
	        public FunctionList getFunctionList() {
	            return (FunctionList) getNode(FunctionList.class.getSimpleName());
	        }

	        public VarDeclList getVarDeclList() {
	            return (VarDeclList) getNode(VarDeclList.class.getSimpleName());
	        }

	        public TypeDefList getTypeDefList() {
	            return (TypeDefList) getNode(TypeDefList.class.getSimpleName());
	        }

	        public ChanPriorityList getChanPriorityList() {
	            return (ChanPriorityList) getNode(ChanPriorityList.class.getSimpleName());
	        }

	        /**
	         * Adds the copies in a fixed order, functions, variables, type definitions and
	         * priorities, whatever order the source had. The getters find children by class name,
	         * so the change of order does not affect them.
	         */
	        @Override
	        public ASTNode.DeclList clone() {
	            ASTNode.DeclList result = new ASTNode.DeclList(getType());
	            if (getFunctionList() != null) {
	                result.addChild(getFunctionList().clone());
	            }
	            if (getVarDeclList() != null) {
	                result.addChild(getVarDeclList().clone());
	            }
	            if (getTypeDefList() != null) {
	                result.addChild(getTypeDefList().clone());
	            }
	            if (getChanPriorityList() != null) {
	                result.addChild(getChanPriorityList().clone());
	            }
	            return result;
	        }

	        /**
	         * Only variable declarations produce tasks; functions, type definitions and priorities
	         * are left out of this chain. The scope type is passed to every DECL. The result is
	         * cached, so a second call with a different scope type returns the first graph.
	         * Returns null when there is no VarDeclList or it yields no tasks.
	         */
	        public TaskGraph getFirst(EScopeType scopeType) {
	            if (first == null) {
	                VarDeclList list = getVarDeclList();
	                if (list != null) {
	                    first = getVarDeclList().getFirst(scopeType);
	                }
	            }
	            return first;
	        }

	        /**
	         * With no variables there is no exit to extend, so next itself becomes this list's
	         * entry. SystemDeclList.getFirst relies on that: with no system variables, the first
	         * template instantiation becomes the whole list's entry.
	         */
	        public void setNext(TaskGraph next) {
	            if (getVarDeclList() != null) {
	                getVarDeclList().setNext(next);
	            } else {
	                first = next;
	            }
	        }
	    }

	    /**
	     * Declaration list of the system part, which may also hold template instantiations after
	     * the variables.
	     */
	    public static class SystemDeclList extends DeclList {
	        public SystemDeclList(int ttype) {
	            super(ttype);
	        }

	        public TemplateInstList getTemplateInstList() {

	            return (TemplateInstList) getNode(TemplateInstList.class.getSimpleName());
	        }

	        /**
	         * super.clone builds a plain DeclList, so its copied children are moved into a new
	         * SystemDeclList, and the instantiations are added last so the result keeps its
	         * subtype.
	         */
	        @Override
	        public ASTNode.SystemDeclList clone() {
	            ASTNode.SystemDeclList result = new ASTNode.SystemDeclList(getType());
	            ASTNode.DeclList declarations = super.clone();
	            for (int i = 0; i < declarations.getChildCount(); i++) {
	                result.addChild(declarations.getChild(i));
	            }
	            if (getTemplateInstList() != null) {
	                result.addChild(getTemplateInstList().clone());
	            }
	            return result;
	        }

	        /**
	         * Chains the system variables before the instantiations. Example: with variables a, b
	         * and instantiations P, Q the chain is a's tasks, b's tasks, then P's ALLOC to
	         * INSTANTIATE, then Q's. With no variables, super.getFirst returns null, super.setNext
	         * stores P's entry in first, and that field is what is returned.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            first = super.getFirst(EScopeType.SYSTEM);
	            TemplateInstList list = getTemplateInstList();
	            if (list != null) {
	                super.setNext(list.getFirst());
	            }
	            return first;
	        }

	        /**
	         * The exit is the last instantiation when a TemplateInstList exists, otherwise the
	         * last variable declaration.
	         */
	        @Override
	        public void setNext(TaskGraph next) {
	            TemplateInstList list = getTemplateInstList();
	            if (list == null) {
	                super.setNext(next);
	            } else {
	                list.setNext(next);
	            }
	        }
	    }

	    /**
	     * A template with optional parameters, local declarations, locations, branch points,
	     * initial location and transitions, all found by class name. It owns a symbol-table scope
	     * whose id is fixed at construction.
	     */
	    public static class Template extends ASTNode {
	        String templateName;
	        int scopeId;

	        public Template(int ttype, String tName) {
	            token = new CommonToken(ttype, "Template");
	            templateName = tName;
	            scopeId = ASTNode.declarationID++;
	        }

	        public int getScopeId() {
	            return scopeId;
	        }

	        /**
	         * Enters the template's scope so names in its declarations, invariants and transition
	         * parts resolve there, and leaves it before returning. Only the declarations form the
	         * returned chain. Locations and transitions are lowered so that each caches its own
	         * graph on its own node; their entries are not linked into this chain.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }

	            // Every return path after this point goes through endScope, so scopes stay
	            // balanced as long as nothing below throws.
	            symbolTable.enterScope(scopeId);
	            getParameters();

	            DeclList declList = getDeclarations();
	            if (declList != null) {
	                this.first = getDeclarations().getFirst(EScopeType.TEMPLATE);
	            }

	            // Lowering an invariant or transition part needs this template's scope to be
	            // current, which is why both loops run before endScope.
	            for (Location loc : getLocations()) {
	                loc.getFirst();
	            }

	            for (Transition transition : getTransitions()) {
	                transition.getFirst();
	            }

	            symbolTable.endScope();
	            return first;
	        }

	        /**
	         * Null when the template has no declarations or its declarations hold no functions.
	         */
	        public FunctionList getFunctionList() {
	            if (getDeclarations() == null) {
	                return null;
	            }
	            return getDeclarations().getFunctionList();
	        }

	        public String getName() {
	            return templateName;
	        }

	        /**
	         * Same value as getName; clone passes it to the constructor so the copy keeps the
	         * template's name.
	         */
	        public String getId() {
	            return templateName;
	        }

	        public NameAttributes getNameAttributes() {
	            return (NameAttributes) getNode(NameAttributes.class.getSimpleName());
	        }

	        public ASTNode.ParamList getParameters() {
	            return (ParamList) getNode(ParamList.class.getSimpleName());
	        }

	        public ASTNode.DeclList getDeclarations() {
	            return (DeclList) getNode(DeclList.class.getSimpleName());
	        }

	        public ASTNode.LocationList getLocations() {
	            return (LocationList) getNode(LocationList.class.getSimpleName());
	        }

	        public ASTNode.BranchPointList getBranchPoints() {
	            return (BranchPointList) getNode(BranchPointList.class.getSimpleName());
	        }

	        public ASTNode.Init getInitialLocation() {
	            return (Init) getNode(Init.class.getSimpleName());
	        }

	        public ASTNode.TransitionList getTransitions() {
	            return (TransitionList) getNode(TransitionList.class.getSimpleName());
	        }

	        /**
	         * Copies each optional part when present. The copy's constructor draws a new scope id
	         * from declarationID, so it does not share the source's scope id.
	         */
	        @Override
	        public ASTNode.Template clone() {
	            ASTNode.Template result = new ASTNode.Template(this.getType(), this.getId());

	            if (getNameAttributes() != null) {
	                result.addChild(getNameAttributes().clone());
	            }

	            if (getParameters() != null) {
	                result.addChild(getParameters().clone());
	            }

	            if (getDeclarations() != null) {
	                result.addChild(getDeclarations().clone());
	            }

	            if (getLocations() != null) {
	                result.addChild(getLocations().clone());
	            }

	            if (getBranchPoints() != null) {
	                result.addChild(getBranchPoints().clone());
	            }

	            if (getInitialLocation() != null) {
	                result.addChild(getInitialLocation().clone());
	            }

	            if (getTransitions() != null) {
	                result.addChild(getTransitions().clone());
	            }

	            return result;
	        }
	    }

	    /**
	     * A function whose children by position are return type, parameter list and body block.
	     */
	    public static class Function extends ASTNode {

	        String funcName;
	        int scopeId;

	        public Function(int ttype, String fName) {
	            token = new CommonToken(ttype, "Function");
	            funcName = fName;
	            scopeId = ASTNode.declarationID++;

	        }

	        /**
	         * Enters the function's scope for the whole lowering and leaves it before returning.
	         * Before building, it edits the body so that it always ends in a Return: an empty
	         * statement list is added when missing, and a bare Return is appended unless the last
	         * statement already has the return token type. Example: a body holding only x = 1;
	         * gets a Return after it, so its chain ends in a RETURN task.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            symbolTable.enterScope(scopeId);
	            Block block = getStatementBlock();
	            // A function body is built without BLOCK_START and BLOCK_END wrappers;
	            // Block.getFirst checks this flag.
	            block.setFunctionBlock(true);
	            if (block.getStatements() == null) {
	                // TODO: this hack adds an empty statement list if there isn't one,
	                // as there may be functions without statement lists.
	                block.addChild(new StmntList(125));
	            }
	            // These additions stay in the tree, so a later clone of this function copies the
	            // added StmntList and Return as well.
	            StmntList stmntList = block.getStatements();
	            // TODO: this hack adds a return statement if none has been added.
	            if (stmntList.size() == 0) {
	                stmntList.addChild(new Return(115));
	            } else {
	                Stmnt stmnt = stmntList.get(stmntList.size() - 1);
	                // 115 is the token type of a return statement
	                if (stmnt.token.getType() != 115) {
	                    stmntList.addChild(new Return(115));
	                }
	            }
	            // The body chains its local declarations and then its statements. Parameters are
	            // not part of this graph; a MethodRef declares them at each call site between its
	            // PUSH and CALL tasks.
	            this.first = getStatementBlock().getFirst();

	            symbolTable.endScope();
	            return first;
	        }

	        public String getName() {
	            return funcName;
	        }

	        /**
	         * Positional: child 0 must be the return type, 1 the parameter list and 2 the body,
	         * and clone needs all three present.
	         */
	        public ASTNode.DeclType getReturnType() {
	            return (DeclType) getChild(0);
	        }

	        public ASTNode.ParamList getParameters() {
	            return (ParamList) getChild(1);
	        }

	        public ASTNode.Block getStatementBlock() {
	            return (Block) getChild(2);
	        }

	        public int getScopeId() {
	            return scopeId;
	        }

	        public String getId() {
	            return getName();
	        }

	        /**
	         * The copy keeps the name but, through the constructor, gets a new scope id.
	         */
	        public ASTNode.Function clone() {
	            ASTNode.Function result = new ASTNode.Function(this.getType(), this.getId());
	            result.addChild(getReturnType().clone());
	            result.addChild(getParameters().clone());
	            result.addChild(getStatementBlock().clone());
	            return result;
	        }
	    }

	    /**
	     * Type definition: child 0 is the type being named and child 1 the list of names defined
	     * for it.
	     */
	    public static class TypeDef extends ASTNode {

	        public TypeDef(int ttype) {
	            token = new CommonToken(ttype, "TypeDef");
	        }

	        public DeclType getOriginalType() {
	            return (DeclType) getChild(0);
	        }

	        public VarDefList getVarDefList() {
	            return (VarDefList) getChild(1);
	        }

	        @Override
	        public ASTNode.TypeDef clone() {
	            ASTNode.TypeDef result = new ASTNode.TypeDef(this.getType());
	            result.addChild(getOriginalType().clone());
	            result.addChild(getVarDefList().clone());
	            return result;
	        }
	    }

	    public static class ChanPriority extends ASTNode {

	        public ChanPriority(int ttype) {
	            token = new CommonToken(ttype, "ChanPriority");
	        }

	        /**
	         * Child 0 holds the priority expression.
	         */
	        public ASTNode getPriorityExpression() {
	            return (ASTNode) getChild(0);
	        }

	        public String getId() {

	            // TODO: what is the string that needs to be returned for priority.
	            return "priority";
	        }

	        public ASTNode.ChanPriority clone() {
	            ASTNode.ChanPriority result = new ASTNode.ChanPriority(this.getType());
	            result.addChild(getPriorityExpression().clone());
	            return result;
	        }
	    }

	    /**
	     * Quantifier expression over a bound variable. Only a variable whose type resolves to a
	     * Range is lowered; any other type throws when getFirst runs.
	     */
	    public static class ForAll extends  Expression {
	        String varId;

	        public ForAll(int ttype, String id) {
	            super(ttype,"ForAll");
	            varId = id;
	        }

	        public ASTNode.DeclType getVarType() {
	            return (DeclType) getChild(0);
	        }

	        public ASTNode.Expression getExpression() {
	            return  (Expression) getChild(1);
	        }

	        /**
	         * Lowers forall (i : [lo, hi]) body into BLOCK_START, hi, lo, DECL i = lo, body, then
	         * an IF on the body's result: false ends at BLOCK_END, true loads i, increments it,
	         * tests it <= hi and either re-enters the body or ends. Example over [1, 3] with every
	         * body true: the body is tested at 1, 2 and 3, and after the third the increment gives
	         * 4, 4 <= 3 fails and the end is reached.
	         */
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            // getRealDeclType resolves a typedef name first, so a variable typed through a
	            // typedef of a range is accepted as well.
	            TypeId type = getVarType().getRealDeclType().getTypeId();
	            first = new TaskGraph.BLOCK_START();

	            Expression expr = getExpression();

	            // TODO fix main range support!!!!!!!!!!!!!!!!!!!
	            if(type instanceof ASTNode.Range) {
	                // init var with range min
	                TaskGraph.DECL decl = new TaskGraph.DECL(EScopeType.LOCAL);
	                decl.setVarName(varId);
	                decl.setType(EPrimitiveType.INT);
	                ASTNode.Range range = (ASTNode.Range) type;

	                // evaluate range max
	                Expression maxExp = range.getMaxExpression();
	                // Max is evaluated before min and only once; its result task is reused as the
	                // right operand of the comparison on every round.
	                first.setNext(maxExp.getFirst());

	                // evaluate range min
	                Expression minExp = range.getMinExpression();
	                maxExp.setNext(minExp.getFirst());

	                // decl init var
	                minExp.setNext(decl);
	                // The counter's starting value is the min expression's result task.
	                decl.setValue(minExp.getLast());
	                decl.setPrev(minExp.getLast());

	                // The body starts right after the counter is declared, so the first round runs
	                // at the minimum without a comparison first.
	                decl.setNext(expr.getFirst());

	                // if a[k3] body else end
	                TaskGraph.IF fIfStatement=new TaskGraph.IF();
	                // Tests the body's result: a false body ends the loop at once, and only a true
	                // one advances the counter.
	                expr.getLast().setNext(fIfStatement);
	                fIfStatement.setPrev(expr.getLast());
	                TaskGraph.BLOCK_END end=new TaskGraph.BLOCK_END();
	                fIfStatement.setFalse(end);
	                fIfStatement.setNext(end);
	                end.setPrev(fIfStatement);
	                // a[k3]
	                TaskGraph.Load load=new TaskGraph.Load();
	                fIfStatement.setTrue(load);
	                load.setVarName(varId);
	                // ++k3
	                TaskGraph.UnaryOp op=new TaskGraph.UnaryOp();
	                op.setUnaryOp(TaskGraph.EUnaryOp.PREFIX_INCREMENT);
	                op.setPrev(load);
	                load.setNext(op);

	                // increment expression is false if loading of k3 is > hi
	                TaskGraph.BinaryOp binaryOp = new TaskGraph.BinaryOp();
	                op.setNext(binaryOp);
	                binaryOp.setBinaryOp(TaskGraph.EBinaryOp.LT_EQUAL);
	                binaryOp.setLeft(op);
	                binaryOp.setRight(maxExp.getLast());

	                // if(k3 > hi) exit; else {body}
	                TaskGraph.IF ifStatement = new TaskGraph.IF();
	                // While the incremented counter is still at most max the body is re-entered;
	                // otherwise control leaves through the shared BLOCK_END, which becomes this
	                // node's exit.
	                ifStatement.setPrev(binaryOp);
	                binaryOp.setNext(ifStatement);
	                ifStatement.setTrue(expr.getFirst()); // true: statement
	                ifStatement.setNext(end);
	                ifStatement.setFalse(end); // false: exit
	                last = end;

	            }  else {
	                // Reached for any type that is not a Range, including plain int and scalar
	                // types.
	                throw new RuntimeException("ForAll statement only supports Range parameter!");
	            }

	            return first;
	        }

	        /**
	         * Extends from the shared BLOCK_END, so getFirst must have run first.
	         */
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.ForAll clone() {
	            ASTNode.ForAll result = new ASTNode.ForAll(this.token.getType(), varId);
	            result.addChild(getVarType().clone());
	            result.addChild(getExpression().clone());
	            return result;
	        }

	    }

	    /**
	     * Existential quantifier over a bound variable; like ForAll it only lowers a variable
	     * whose type resolves to a Range.
	     */
	    public static class Exists extends  Expression {
	        String varId;

	        public Exists(int ttype, String id) {
	            super(ttype,"Exists");
	            varId = id;
	        }

	        public ASTNode.DeclType getVarType() {
	            return (DeclType) getChild(0);
	        }

	        public ASTNode.Expression getExpression() {
	            return  (Expression) getChild(1);
	        }

	        /**
	         * Same loop shape as ForAll with the body test inverted: a true body jumps straight to
	         * the end, a false one advances the counter, so the search stops at the first value
	         * that holds. Example over [0, 2] with the body false at 0 and true at 1: DECL = 0,
	         * body, Load, ++ to 1, 1 <= 2, body, then end.
	         */
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            TypeId type = getVarType().getRealDeclType().getTypeId();
	            // TODO: useless block start
	            first = new TaskGraph.BLOCK_START();

	            Expression expr = getExpression();

	            // TODO fix main range support!!!!!!!!!!!!!!!!!!!
	            if(type instanceof ASTNode.Range) {
	                // init var with range min
	                TaskGraph.DECL decl = new TaskGraph.DECL(EScopeType.LOCAL);
	                decl.setVarName(varId);
	                decl.setType(EPrimitiveType.INT);
	                ASTNode.Range range = (ASTNode.Range) type;

	                // evaluate range max
	                Expression maxExp = range.getMaxExpression();
	                first.setNext(maxExp.getFirst());

	                // evaluate range min
	                Expression minExp = range.getMinExpression();
	                maxExp.setNext(minExp.getFirst());

	                // decl init var
	                minExp.setNext(decl);
	                decl.setValue(minExp.getLast());
	                decl.setPrev(minExp.getLast());

	                decl.setNext(expr.getFirst());

	                // if a[k3] end else continue
	                TaskGraph.IF fIfStatement = new TaskGraph.IF();
	                expr.getLast().setNext(fIfStatement);
	                fIfStatement.setPrev(expr.getLast());
	                TaskGraph.BLOCK_END end = new TaskGraph.BLOCK_END();
	                // One value that satisfies the body is enough, so the true branch goes
	                // straight to the end.
	                fIfStatement.setTrue(end);
	                fIfStatement.setNext(end);
	                end.setPrev(fIfStatement);
	                // a[k3]
	                TaskGraph.Load load = new TaskGraph.Load();
	                // The false branch loads the counter to step on to the next value.
	                fIfStatement.setFalse(load);
	                load.setVarName(varId);
	                // ++k3
	                TaskGraph.UnaryOp op  = new TaskGraph.UnaryOp();
	                op.setUnaryOp(TaskGraph.EUnaryOp.PREFIX_INCREMENT);
	                op.setPrev(load);
	                load.setNext(op);

	                // increment expression is false if loading of k3 is > hi
	                TaskGraph.BinaryOp binaryOp = new TaskGraph.BinaryOp();
	                op.setNext(binaryOp);
	                binaryOp.setBinaryOp(TaskGraph.EBinaryOp.LT_EQUAL);
	                binaryOp.setLeft(op);
	                binaryOp.setRight(maxExp.getLast());

	                // if(k3 > hi) exit; else {body}
	                TaskGraph.IF ifStatement = new TaskGraph.IF();
	                ifStatement.setPrev(binaryOp);
	                binaryOp.setNext(ifStatement);
	                ifStatement.setTrue(expr.getFirst()); // true: statement
	                ifStatement.setFalse(end); // false: exit
	                last = end;

	            }  else {
	                throw new RuntimeException("Exists statement is not fully working!");
	            }

	            return first;
	        }

	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        public ASTNode.Exists clone() {
	            ASTNode.Exists result = new ASTNode.Exists(this.getToken().getType(), varId);
	            result.addChild(getVarType().clone());
	            result.addChild(getExpression().clone());
	            return result;
	        }

	    }

	    /**
	     * Sum over a bound variable; like ForAll it only lowers a variable whose type resolves to
	     * a Range.
	     */
	    public static class Sum extends  Expression {
	        String varId;

	        public Sum(int ttype, String id) {
	            super(ttype,"Sum");
	            varId = id;
	        }

	        public ASTNode.DeclType getVarType() {
	            return (DeclType) getChild(0);
	        }

	        public ASTNode.Expression getExpression() {
	            return  (Expression) getChild(1);
	        }

	        /**
	         * Declares a local named sum, then a counter starting at min; each round evaluates the
	         * body and adds its result to sum, then increments the counter and repeats while it is
	         * at most max. Example over [1, 3] with body i*2: the stores add 2, 4 and 6, and the
	         * loop ends once ++ gives 4 and 4 <= 3 fails.
	         */
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            TypeId type = getVarType().getRealDeclType().getTypeId();
	            // TODO: useless?
	            first = new TaskGraph.BLOCK_START();

	            // The accumulator's DECL is the first task after BLOCK_START and is given no value
	            // task.
	            TaskGraph.DECL declSum = new TaskGraph.DECL(EScopeType.LOCAL);
	            declSum.setVarName("sum");
	            declSum.setType(EPrimitiveType.INT);
	            first.setNext(declSum);
	            // TODO: this is a bit redundant
	            Expression expr = getExpression();

	            // TODO fix main range support!!!!!!!!!!!!!!!!!!!
	            if(type instanceof ASTNode.Range) {
	                // init var with range min
	                TaskGraph.DECL decl = new TaskGraph.DECL(EScopeType.LOCAL);
	                decl.setVarName(varId);
	                decl.setType(EPrimitiveType.INT);
	                ASTNode.Range range = (ASTNode.Range) type;

	                // evaluate range max
	                Expression maxExp = range.getMaxExpression();
	                // The range bounds follow the accumulator, max before min as in ForAll.
	                declSum.setNext(maxExp.getFirst());

	                // evaluate range min
	                Expression minExp = range.getMinExpression();
	                maxExp.setNext(minExp.getFirst());

	                // decl init var
	                minExp.setNext(decl);
	                decl.setValue(minExp.getLast());
	                decl.setPrev(minExp.getLast());

	                decl.setNext(expr.getFirst());

	                // sum+=x
	                TaskGraph.Load loadSum=new TaskGraph.Load();
	                loadSum.setLocal(true);
	                loadSum.setVarName("sum");
	                TaskGraph.Store store=new TaskGraph.Store();
	                store.setLocal(true);
	                store.setAssignOp(TaskGraph.EAssignOp.PLUS_ASSIGN);
	                loadSum.setNext(store);
	                store.setPrev(loadSum);
	                store.setRight(expr.getLast());
	                expr.getLast().setNext(loadSum);

	                // The end task is reached only through the IF's false edge, once the counter
	                // has passed max.
	                TaskGraph.BLOCK_END end = new TaskGraph.BLOCK_END();
	                end.setPrev(store);
	                // ++i
	                TaskGraph.Load load = new TaskGraph.Load();
	                store.setNext(load);
	                load.setVarName(varId);
	                TaskGraph.UnaryOp op  = new TaskGraph.UnaryOp();
	                op.setUnaryOp(TaskGraph.EUnaryOp.PREFIX_INCREMENT);
	                op.setPrev(load);
	                load.setNext(op);

	                // increment expression is false if loading of k3 is > hi
	                TaskGraph.BinaryOp binaryOp = new TaskGraph.BinaryOp();
	                op.setNext(binaryOp);
	                binaryOp.setBinaryOp(TaskGraph.EBinaryOp.LT_EQUAL);
	                binaryOp.setLeft(op);
	                // The comparison reuses max's result task, evaluated once before the loop.
	                binaryOp.setRight(maxExp.getLast());

	                // if(i > hi) exit; else {body}
	                TaskGraph.IF ifStatement = new TaskGraph.IF();
	                ifStatement.setPrev(binaryOp);
	                binaryOp.setNext(ifStatement);
	                ifStatement.setTrue(expr.getFirst()); // true: statement
	                ifStatement.setNext(end);
	                ifStatement.setFalse(end); // false: exit
	                last = end;

	            }  else {
	                throw new RuntimeException("ForAll statement is not fully working!");
	            }

	            return first;
	        }

	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.Sum clone() {
	            ASTNode.Sum result = new ASTNode.Sum(this.token.getType(), varId);
	            result.addChild(getVarType().clone());
	            result.addChild(getExpression().clone());
	            return result;
	        }

	    }

	    /**
	     * Transition guard: child 0 is the attribute list and child 1 the condition; inputText
	     * keeps the guard's source text.
	     */
	    public static class Guard extends Expression {
	        String inputText;

	        public Guard(int ttype, String inputText) {
	            super(ttype,"Guard");
	            this.inputText = inputText;
	        }

	        public ASTNode.AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        public Expression getExpression() {
	            return (Expression) getChild(1);
	        }

	        /**
	         * Closes the condition with an End task, so the guard is a complete graph of its own;
	         * last then points to that End.
	         */
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            first = getExpression().getFirst();
	            TaskGraph.End end = new TaskGraph.End();
	            last = getExpression().getLast();
	            last.setNext(end);
	            end.setPrev(last);
	            last = end;

	            return first;
	        }

	        public void setNext(TaskGraph next) {
	            getExpression().setNext(next);
	        }

	        public String getInputText() {
	            return inputText;
	        }

	        public  ASTNode.Guard clone() {
	            ASTNode.Guard result = new ASTNode.Guard(getType(), getInputText());
	            result.addChild(getAttributes().clone());
	            result.addChild(getExpression().clone());
	            return result;
	        }
	    }

	    /**
	     * Initial-location marker whose only child is the LocRef naming the location.
	     */
	    public static class Init extends ASTNode {

	        public Init(int ttype) {
	            token = new CommonToken(ttype, "Init");
	        }

	        /**
	         * The initial location is known only by its id; nothing here checks that a location of
	         * that name exists.
	         */
	        public String getInitialLocationName() {
	            return ((LocRef)getChild(0)).getLocationID();
	        }

	        @Override
	        public ASTNode.Init clone() {
	            ASTNode.Init result = new ASTNode.Init(this.getType());
	            result.addChild(((LocRef)getChild(0)).clone());
	            return result;
	        }
	    }

	    /**
	     * for-each statement over a bound variable: child 0 is the variable's type and child 1 the
	     * body statement.
	     */
	    public static class Iteration extends Stmnt {

	        String varId;

	        public Iteration(int ttype, String id) {
	            super(ttype, "Iteration");
	            varId = id;

	        }

	        public String getId() {
	            return varId;
	        }

	        public ASTNode.DeclType getVarType() {
	            return (DeclType) getChild(0);
	        }

	        public ASTNode.Stmnt getStatement() {
	            return (Stmnt) getChild(1);
	        }

	        public ASTNode.Iteration clone() {
	            ASTNode.Iteration result = new ASTNode.Iteration(this.getType(), getId());
	            result.addChild(getVarType().clone());
	            result.addChild(getStatement().clone());
	            return result;
	        }

	        /**
	         * Lowers for (i : [lo, hi]) body into BLOCK_START, hi, lo, DECL i = lo, body, Load i,
	         * ++, <= hi, IF; the IF's true edge re-enters the body and its false edge goes to
	         * BLOCK_END, this node's exit. Example for [1, 3]: the body runs with 1, 2 and 3, and
	         * the exit is taken when ++ yields 4.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            // Resolves a typedef name first; any type that does not resolve to a Range throws
	            // below.
	            TypeId type = getVarType().getRealDeclType().getTypeId();
	            first = new TaskGraph.BLOCK_START();

	            // TODO fix main range support!!!!!!!!!!!!!!!!!!!
	            // currently we support for(i : [1, 10])
	            if(type instanceof ASTNode.Range) {
	                // init var with range min
	                TaskGraph.DECL decl = new TaskGraph.DECL(EScopeType.LOCAL);
	                decl.setVarName(varId);
	                decl.setType(EPrimitiveType.INT);
	                ASTNode.Range range = (ASTNode.Range) type;

	                // evaluate range max
	                Expression maxExp = range.getMaxExpression();
	                first.setNext(maxExp.getFirst());
	                // evaluate range min
	                Expression minExp = range.getMinExpression();
	                maxExp.setNext(minExp.getFirst());

	                // decl init var
	                minExp.setNext(decl);
	                decl.setValue(minExp.getLast());
	                decl.setPrev(minExp.getLast());

	                // The body starts straight after the counter is declared, so its first run
	                // happens before any comparison.
	                decl.setNext(getStatement().getFirst());

	                // incr var
	                TaskGraph.Load load = new TaskGraph.Load();
	                load.setVarName(varId);
	                TaskGraph.UnaryOp op = new TaskGraph.UnaryOp();
	                op.setUnaryOp(TaskGraph.EUnaryOp.PREFIX_INCREMENT);
	                op.setPrev(load);
	                load.setNext(op);
	                // empty statement list? no statement?
	                TaskGraph statementLast = getStatement().getLast();
	                if(statementLast != null) {
	                    statementLast.setNext(load);
	                } else {
	                    getStatement().setNext(load);
	                }

	                // increment expr
	                TaskGraph.BinaryOp binaryOp = new TaskGraph.BinaryOp();
	                op.setNext(binaryOp);
	                binaryOp.setBinaryOp(TaskGraph.EBinaryOp.LT_EQUAL);
	                binaryOp.setLeft(op);
	                binaryOp.setRight(maxExp.getLast());
	                TaskGraph.IF ifStatement = new TaskGraph.IF();
	                ifStatement.setPrev(binaryOp);
	                binaryOp.setNext(ifStatement);
	                // True re-enters the body's entry, the same task the DECL leads to.
	                ifStatement.setTrue(getStatement().getFirst());
	                TaskGraph.BLOCK_END end = new TaskGraph.BLOCK_END();
	                ifStatement.setFalse(end);
	                // BLOCK_END is the exit that setNext extends.
	                last = end;

	            } else {
	                throw new RuntimeException("Iteration loop is not fully working!");
	            }

	            return first;

	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }
	    }

	    /**
	     * Braced statement block with optional type definitions, local variables and statements,
	     * all found by class name. It draws a scope id when created.
	     */
	    public static class Block extends Stmnt {

	        /**
	         * Field initializer, so every Block, each clone included, draws a new id from
	         * declarationID.
	         */
	        int scopeId = ASTNode.declarationID++;
	        /**
	         * Set by Function.getFirst on a function body; such a block is never wrapped in
	         * BLOCK_START and BLOCK_END.
	         */
	        boolean functionBlock;

	        public Block(int ttype) {
	            super(ttype, "Block");
	        }

	        public void setFunctionBlock(boolean functionBlock) {
	            this.functionBlock = functionBlock;
	        }

	        public boolean getFunctionBlock() {
	            return functionBlock;
	        }

	        /**
	         * Four cases by the function flag and the presence of locals. A plain block with
	         * locals becomes BLOCK_START, declarations, statements, BLOCK_END, with the BLOCK_END
	         * as last. A plain block without locals is just its statements, with their exit as
	         * last. A function block never gets the wrappers and leaves last unset. A block with
	         * no locals and no statements returns null. Type definitions produce no tasks in any
	         * case.
	         */
	        public TaskGraph getFirst() {

	            if(first != null) {
	                return first;
	            }

	            VarDeclList list = getVarDeclList();
	            StmntList stmntList = getStatements();

	            // Function body: entry is the declarations if any, else the statements; last stays
	            // null, so setNext falls back to the last statement or declaration.
	            if(functionBlock) {
	                if(list != null){
	                    first = list.getFirst(EScopeType.LOCAL);
	                    if(stmntList != null && stmntList.getChildCount() > 0){
	                        list.setNext(stmntList.getFirst());
	                    }
	                } else {
	                    if(stmntList != null && stmntList.getChildCount() > 0){
	                        first = stmntList.getFirst();
	                    }
	                }
	            } else {
	                // Plain block with locals: the wrappers enclose both declarations and
	                // statements, marking where the local scope opens and closes.
	                if(list != null){
	                    first = new TaskGraph.BLOCK_START();
	                    first.setNext(list.getFirst(EScopeType.LOCAL));
	                    TaskGraph.BLOCK_END end = new TaskGraph.BLOCK_END();
	                    if(stmntList != null && stmntList.getChildCount() > 0){
	                        list.setNext(stmntList.getFirst());
	                        stmntList.setNext(end);
	                    } else {
	                        // With no statements the end follows the declarations directly.
	                        list.setNext(end);
	                    }
	                    last = end;
	                } else {
	                    // Plain block without locals adds no wrapper tasks; it is as if the
	                    // statements stood in the enclosing list.
	                    if(stmntList != null && stmntList.getChildCount() > 0){

	                        first = stmntList.getFirst();
	                        last = stmntList.getLast();
	                    }
	                }
	            }

	            return  first;

	        }

	        public int getScopeId() {
	            return scopeId;
	        }

	        public TypeDefList getTypeDefList() {
	            return (TypeDefList) getNode(TypeDefList.class.getSimpleName());
	        }

	        public VarDeclList getVarDeclList() {

	            return (VarDeclList) getNode(VarDeclList.class.getSimpleName());
	        }

	        public StmntList getStatements() {
	            return (StmntList) getNode(StmntList.class.getSimpleName());
	        }

	        public ASTNode.Block clone() {
	            ASTNode.Block result = new ASTNode.Block(this.getType());

	            if (getTypeDefList() != null) {
	                result.addChild(getTypeDefList().clone());
	            }

	            if (getVarDeclList() != null) {
	                result.addChild(getVarDeclList().clone());
	            }

	            if (getStatements() != null) {
	                result.addChild(getStatements().clone());
	            }

	            return result;
	        }

	        /**
	         * Uses last when getFirst recorded one. Otherwise it forwards to the last statement,
	         * or failing that to the last declaration, and does nothing for a block with neither.
	         */
	        public void setNext(TaskGraph next) {

	            if(last != null) {
	                last.setNext(next);
	            } else {
	                StmntList stmntList = getStatements();
	                if(stmntList != null && stmntList.size() > 0) {
	                    Stmnt stmnt = stmntList.get(getStatements().size()-1);
	                    stmnt.setNext(next);
	                } else {
	                    VarDeclList list = getVarDeclList();
	                    if (list != null && list.size() > 0) {
	                        VarDecl decl = list.get(list.size()-1);
	                        decl.setNext(next);
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * Ordered statement list.
	     */
	    public static class StmntList extends ASTList<Stmnt> {

	        public StmntList(int ttype) {
	            super(ttype, "StmntList");
	        }

	        /**
	         * Joins each statement's exit to the next statement's entry in order, then records the
	         * final statement's exit. It reads get(0) at once, so it needs at least one statement;
	         * Block checks the child count first and Function adds a Return to an empty list.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }

	            first = get(0).getFirst();
	            for (int i = 0; i < size() - 1; i++) {
	                get(i).setNext(get(i + 1).getFirst());
	            }
	            // The final statement's getLast may be null, as for an If, which records no exit;
	            // setNext then falls back to that statement's own setNext.
	            last = get(size() - 1).getLast();

	            return first;
	        }

	        @Override
	        public ASTNode.StmntList clone() {
	            ASTNode.StmntList result = new ASTNode.StmntList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Stmnt child = ((ASTNode.Stmnt) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }

	        public TaskGraph getLast() {
	            return last;
	        }

	        /**
	         * Example: for a list ending in an If, last is null and next is passed to If.setNext,
	         * which points both branches and the IF task at it.
	         */
	        public void setNext(TaskGraph next) {
	            if (last != null) {
	                last.setNext(next);
	            } else {
	                get(size() - 1).setNext(next);
	            }
	        }
	    }

	    /**
	     * if statement: child 0 the condition, child 1 the then branch and an optional child 2 the
	     * else branch.
	     */
	    public static class If extends Stmnt {

	        /**
	         * The IF task built by getFirst; setNext needs it, so getFirst must run first.
	         */
	        TaskGraph.IF If;

	        public If(int ttype) {
	            super(ttype,"If");
	        }

	        public Expression getExpression() {
	            return (Expression) getChild(0);
	        }

	        public Stmnt getIfStatement() {
	            return (Stmnt) getChild(1);
	        }

	        /**
	         * Null when there is no third child.
	         */
	        public Stmnt getElseStatement() {
	            return (getChildCount() > 2) ? (Stmnt) getChild(2) : null;
	        }

	        public  If clone() {
	            ASTNode.If result = new ASTNode.If(this.getType());
	            result.addChild(getExpression().clone());
	            result.addChild(getIfStatement().clone());
	            if (getChildCount() > 2) {
	                result.addChild(getElseStatement().clone());
	            }
	            return result;
	        }

	        /**
	         * Condition tasks first, then an IF whose previous is the condition's result. True
	         * leads to the then branch and false to the else branch when there is one. The If
	         * records no last, so following tasks are joined only through setNext.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return  first;
	            }
	            Expression exp = getExpression();
	            first = exp.getFirst();
	            If = new TaskGraph.IF();
	            If.setPrev(exp.getLast());
	            exp.setNext(If);

	            // Branch graphs are built here, so they are already cached when setNext later
	            // reaches them.
	            If.setTrue(getIfStatement().getFirst());
	            Stmnt elseStmnt = getElseStatement();
	            if(elseStmnt != null) {
	                If.setFalse(elseStmnt.getFirst());
	            }
	            return  first;
	        }

	        /**
	         * Both branches and the IF task itself are pointed at next, so control rejoins after
	         * either branch, and also when there is no else.
	         */
	        @Override
	        public void setNext(TaskGraph next) {
	            getIfStatement().setNext(next);
	            Stmnt elseStmnt = getElseStatement();

	            if(elseStmnt != null) {
	                elseStmnt.setNext(next);
	            }
	            If.setNext(next);
	        }

	    }

	    /**
	     * return statement with an optional value expression as child 0.
	     */
	    public static class Return extends Stmnt {
	        public Return(int ttype) {
	            super(ttype,"Return");
	        }

	        /**
	         * A bare return has no children, so this is null.
	         */
	        public Expression getExpression() {
	            return  (getChildCount() > 0) ? (Expression) getChild(0) : null;
	        }

	        public Return clone() {
	            ASTNode.Return result = new ASTNode.Return(this.getType());
	            if(getExpression() != null){
	                result.addChild(getExpression().clone());
	            }
	            return result;
	        }

	        /**
	         * Evaluates the value, if any, then a RETURN whose previous is the value's result;
	         * with no value the RETURN is the whole graph. The RETURN is recorded as last either
	         * way.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return  first;
	            }
	            TaskGraph.RETURN ret = new TaskGraph.RETURN();
	            last = ret;
	            Expression exp = getExpression();
	            if(exp != null) {
	                first = exp.getFirst();
	                exp.setNext(ret);
	                ret.setPrev(exp.getLast());
	            } else {
	                first = ret;
	            }

	            return first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {

	        }
	    }

	    /**
	     * while loop: child 0 the condition, child 1 the body.
	     */
	    public static class While extends Stmnt {

	        public While(int ttype) {
	            super(ttype,"While");
	        }

	        public Expression getExpression() {
	            return (Expression) getChild(0);
	        }

	        public Stmnt getStatement() {
	            return (Stmnt) getChild(1);
	        }

	        public While clone() {
	            ASTNode.While result = new ASTNode.While(this.getType());
	            result.addChild(getExpression().clone());
	            result.addChild(getStatement().clone());
	            return result;
	        }

	        /**
	         * Condition, then an IF. True enters the body, whose exit loops back to the
	         * condition's first task; an empty body makes the true edge go straight back to the
	         * condition. The IF is the exit, and setNext gives it the false edge, so leaving the
	         * loop is the false branch.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return  first;
	            }

	            Expression exp = getExpression();
	            first = exp.getFirst();

	            TaskGraph.IF If = new TaskGraph.IF();
	            If.setPrev(exp.getLast());
	            exp.setNext(If);

	            // A null entry means the body adds no tasks, such as an empty block.
	            TaskGraph stmntGraph = getStatement().getFirst();
	            if(stmntGraph != null) {
	                If.setTrue(stmntGraph);
	                getStatement().setNext(first);
	            } else {
	                // Loops directly on the condition: the condition is evaluated again after each
	                // true result.
	                If.setTrue(first);
	            }
	            // The IF is stored as last so setNext can reach it; setNext casts last back to IF.
	            last = If;
	            return  first;
	        }

	        /**
	         * Points both the false edge and the IF's next at the task after the loop.
	         */
	        @Override
	        public void setNext(TaskGraph next) {
	            ((TaskGraph.IF) last).setFalse(next);
	            ((TaskGraph.IF) last).setNext(next);
	        }
	    }

	    /**
	     * do-while loop whose children are the body first and then the condition, the reverse of
	     * While.
	     */
	    public static class DoWhile extends Stmnt {

	        public DoWhile(int ttype) {
	            super(ttype,"DoWhile");
	        }

	        /**
	         * Child 1, because the body comes first in this node.
	         */
	        public Expression getExpression() {
	            return (Expression) getChild(1);
	        }

	        public Stmnt getStatement() {
	            return (Stmnt) getChild(0);
	        }

	        public DoWhile clone() {
	            ASTNode.DoWhile result = new ASTNode.DoWhile(this.getType());
	            result.addChild(getStatement().clone());
	            result.addChild(getExpression().clone());
	            return result;
	        }

	        /**
	         * Body first, then condition and IF; the IF's true edge jumps back to the body's
	         * entry, so the body always runs once before the first test. With an empty body the
	         * graph is just the condition looping to itself while true. The IF is the exit.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return  first;
	            }

	            Expression exp = getExpression();
	            TaskGraph.IF If= new TaskGraph.IF();
	            // The body is lowered before the condition so its entry exists for the IF's true
	            // edge.
	            TaskGraph stmntGraph = getStatement().getFirst();
	            if(stmntGraph != null) {
	                first = stmntGraph;
	                If.setTrue(stmntGraph);
	                getStatement().setNext(exp.getFirst());
	            } else {
	                // With no body tasks, the condition's entry is both this node's entry and the
	                // loop target.
	                first = exp.getFirst();
	                If.setTrue(exp.getFirst());
	            }

	            If.setPrev(exp.getLast());
	            exp.setNext(If);
	            last = If;

	            return  first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            ((TaskGraph.IF) last).setFalse(next);
	            ((TaskGraph.IF) last).setNext(next);
	        }

	    }

	    /**
	     * for loop with four positional children: initialization list, condition list, update list
	     * and body.
	     */
	    public static class ForLoop extends Stmnt {

	        public ForLoop(int ttype) {
	            super(ttype,"ForLoop");
	        }

	        /**
	         * Each of the three header parts is an ExprList, and clone requires all four children.
	         */
	        public ExprList getInitialization() {
	            return (ExprList) getChild(0);
	        }

	        public ExprList getCondition() {
	            return (ExprList) getChild(1);
	        }

	        public ExprList getUpdateExpr() {
	            return (ExprList) getChild(2);
	        }

	        public Stmnt getStatement() {
	            return (Stmnt) getChild(3);
	        }

	        public ForLoop clone() {
	            ASTNode.ForLoop result = new ASTNode.ForLoop(this.getType());
	            result.addChild(getInitialization().clone());
	            result.addChild(getCondition().clone());
	            result.addChild(getUpdateExpr().clone());
	            result.addChild(getStatement().clone());
	            return result;
	        }

	        /**
	         * Initialization, then the condition, then an IF whose true edge runs the body, which
	         * flows into the update list and back to the condition. The IF is the exit, and
	         * setNext gives it the false edge. Example for (i = 0; i < 3; i++) s: i = 0, i < 3,
	         * IF, s, i++, back to i < 3.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return  first;
	            }

	            first =getInitialization().getFirst();

	            // TODO: loop components should not be in list
	            Expression condition = getCondition().get(getCondition().size()-1);
	            // When the condition list holds several expressions, only the last one is lowered
	            // and tested.
	            getInitialization().setNext(condition.getFirst());

	            TaskGraph.IF If = new TaskGraph.IF();
	            condition.setNext(If);
	            If.setPrev(condition.getLast());
	            If.setTrue(getStatement().getFirst());
	            // The body's exit leads into the update, which must run before every re-test.
	            getStatement().setNext(getUpdateExpr().getFirst());

	            // Closing the loop: the update flows back to the condition's first task, not to
	            // the initialization.
	            getUpdateExpr().setNext(condition.getFirst());
	            last = If;

	            return  first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            ((TaskGraph.IF) last).setFalse(next);
	            ((TaskGraph.IF) last).setNext(next);
	        }
	    }

	    /**
	     * The system part: its own scope id, its declarations and its process list, both found by
	     * class name.
	     */
	    public static class SystemDecl extends ASTNode {

	        public int systemScopeId;

	        public SystemDecl(int ttype) {
	            token = new CommonToken(ttype, "SystemPart");
	            systemScopeId = ASTNode.declarationID++;

	        }

	        /**
	         * Within the system scope, declares the system variables and then runs the process
	         * list. Only the declarations' VarDeclList is chained here, not
	         * SystemDeclList.getFirst, so the instantiations inside the declarations are reached
	         * through SystemProcesses, which looks each one up by name.
	         */
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }
	            symbolTable.enterScope(systemScopeId);

	            SystemDeclList list = getDeclarations();

	            // With variables, the process chain is appended to the last variable declaration;
	            // without, the processes alone are the entry.
	            if(list != null && list.getVarDeclList() != null) {
	                first = list.getVarDeclList().getFirst(EScopeType.SYSTEM);
	                list.getVarDeclList().setNext(getProcesses().getFirst());
	            } else {
	                first = getProcesses().getFirst();
	            }

	            symbolTable.endScope();
	            return first;
	        }

	        public SystemProcesses getProcesses() {

	            return (SystemProcesses) getNode(SystemProcesses.class.getSimpleName());
	        }

	        public SystemDeclList getDeclarations() {
	            return (SystemDeclList) getNode(SystemDeclList.class.getSimpleName());
	        }

	        public FunctionList getFunctionList() {
	            SystemDeclList list = getDeclarations();
	            if (list == null) {
	                return null;
	            }
	            return list.getFunctionList();
	        }

	        /**
	         * Processes are copied first and declarations second; the getters find them by class
	         * name, so the order does not matter to them. The copy takes a new system scope id.
	         */
	        public SystemDecl clone() {
	            ASTNode.SystemDecl result = new ASTNode.SystemDecl(this.getType());

	            if (getProcesses() != null) {
	                result.addChild(getProcesses().clone());
	            }

	            if (getDeclarations() != null) {
	                result.addChild(getDeclarations().clone());
	            }

	            if (getFunctionList() != null) {
	                result.addChild(getFunctionList().clone());
	            }

	            return result;
	        }

	        public int getScopeId() {
	            return systemScopeId;
	        }
	    }

	    /**
	     * Transition update: child 0 the attribute list, child 1 the list of update expressions;
	     * inputText keeps the source text.
	     */
	    public static class Assignment extends  ASTNode {
	        String inputText;

	        public Assignment(int ttype, String inputText) {
	            token = new CommonToken(ttype, "Assignment");
	            this.inputText = inputText;
	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        public ExprList getAssignmentExprs() {
	            return (ExprList) getChild(1);
	        }

	        /**
	         * Chains the update expressions in order and closes them with an End task, which
	         * becomes last.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            first = getAssignmentExprs().getFirst();
	            TaskGraph.End end = new TaskGraph.End();
	            last = getAssignmentExprs().getLast();
	            last.setNext(end);
	            end.setPrev(last);
	            last = end;

	            return this.first;
	        }

	        public Assignment clone() {
	            ASTNode.Assignment result = new ASTNode.Assignment(this.getType(), getInputText());
	            result.addChild(((AttributeList) getChild(0)).clone());
	            result.addChild(((ExprList) getChild(1)).clone());
	            return result;
	        }

	        public String getInputText() {
	            return inputText;
	        }
	    }

	    /**
	     * Transition source; its only child is the LocRef of the location the transition leaves.
	     */
	    public static class Source extends ASTNode {
	        public Source(int ttype) {
	            token = new CommonToken(ttype, "Source");
	        }

	        public LocRef getLocRef() {
	            return (LocRef)getChild(0);
	        }

	        @Override
	        public ASTNode.Source clone() {
	            ASTNode.Source result = new ASTNode.Source(this.getType());
	            result.addChild(((LocRef)getChild(0)).clone());
	            return result;
	        }
	    }

	    /**
	     * System line listing the processes to run, as a PriorityExprList or a single VarRef.
	     */
	    public static class SystemProcesses extends ASTNode {

	        public String getId() {
	            return "SystemProcesses";
	        }

	        public SystemProcesses(int ttype) {
	            token = new CommonToken(ttype, "SystemProcesses");
	        }

	        /**
	         * Walks the listed names in order and builds one chain. A name that resolves to a
	         * template scope becomes ALLOC then INSTANTIATE, inside nested loops when the template
	         * has parameters. Any other name is taken as an instantiation from the system
	         * declarations, whose own graph is spliced in. An End task closes the chain, and with
	         * no process list at all the graph is that End alone.
	         */
	        public TaskGraph getFirst() {

	            LinkedHashMap<String, TemplateInst> instantiations = getTemplateInstantiations();
	            PriorityExprList processes = (PriorityExprList)getNode(PriorityExprList.class.getSimpleName());
	            if (processes == null) {
	                // the processes structure does not contain a priority construct,
	                // however, it could contain a single process.
	                // Here we assume it is a template instantiation.
	                VarRef ref = (VarRef)getNode(VarRef.class.getSimpleName());

	                if (ref == null) {
	                    // SystemProcessses don't exist, this is allowed, so return an
	                    // end taskgraph.
	                    first = new TaskGraph.End();
	                    return first;
	                } else {
	                    // simulate a priority expression list so that the code
	                    // can be reused
	                    processes = new PriorityExprList(106);
	                    processes.addChild(ref);
	                }
	            }

	            // Tail of the chain built so far; null until the first process has been added.
	            TaskGraph currentTask = null;

	            for (int i=0; i<processes.size(); i++) {
	                // Only plain names add tasks; other entries of the list are skipped.
	                if (processes.get(i) instanceof VarRef) {
	                    VarRef ref = (VarRef)processes.get(i);
	                    // A non-null scope means the name is a template, instantiated directly;
	                    // the cast assumes any scope found under the name is a TemplateScope.
	                    TemplateScope scope = (TemplateScope)symbolTable.currentScope.findScope(ref.getId());

	                    if (scope != null) {

	                        TaskGraph.ALLOC allocTask = new TaskGraph.ALLOC();
	                        // The cast assumes the scope's node is the Template that declared it.
	                        Template template = (Template)scope.getNode();

	                        allocTask.setName(template.getName());

	                        TaskGraph.INSTANTIATE instTask = new TaskGraph.INSTANTIATE();

	                        // Templates with parameters are instantiated in a loop
	                        // over all parameter values.
	                        ParamList params = (ParamList)template.getNode(ParamList.class.getSimpleName());

	                        // A template without a parameter list needs one instance: ALLOC then
	                        // INSTANTIATE, with INSTANTIATE's previous set to the ALLOC.
	                        if (params == null) {

	                            if (first == null) {
	                                first = allocTask;
	                            }

	                            allocTask.setNext(instTask);

	                            if (currentTask != null) {
	                                currentTask.setNext(allocTask);
	                            }

	                            instTask.setPrev(allocTask);

	                            currentTask = instTask;
	                        } else {
	                            // With parameters, a loop nest creates one instance per
	                            // combination of parameter values and returns the nest's outermost
	                            // IF as the new tail.
	                            currentTask = constructInstantiationsLoop(params, allocTask, instTask, currentTask);
	                        }

	                    } else {
	                        // Otherwise the name must be an instantiation from the system
	                        // declarations; a name found in neither place gives null from the map,
	                        // and the call then throws a NullPointerException.
	                        TaskGraph instFirst = instantiations.get(ref.getId()).getFirst();
	                        if (first == null) {
	                            first = instFirst;
	                        }
	                        if (currentTask != null) {
	                            currentTask.setNext(instFirst);
	                        }
	                        // A TemplateInst's last is its INSTANTIATE task, which becomes the
	                        // tail.
	                        currentTask = instantiations.get(ref.getId()).getLast();
	                    }
	                }
	            }

	            // Closing End: it follows the last process, or is the whole graph when nothing was
	            // added.
	            TaskGraph.End endTask = new TaskGraph.End();
	            if (currentTask != null) {
	                currentTask.setNext(endTask);
	            }

	            if (first == null) {
	                first = endTask;
	            }

	            return first;
	        }

	        /**
	         * Copies child 0 only, choosing the clone by its class.
	         */
	        @Override
	        public ASTNode.SystemProcesses clone() {
	            ASTNode.SystemProcesses result = new ASTNode.SystemProcesses(getType());
	            if (getChild(0) instanceof BinaryOperator) {
	                result.addChild(((BinaryOperator) getChild(0)).clone());
	            } else if (getChild(0) instanceof PriorityExprList) {
	                result.addChild(((PriorityExprList) getChild(0)).clone());
	            } else if (getChild(0) instanceof VarRef) {
	                result.addChild(((VarRef) getChild(0)).clone());
	            }
	            return result;
	        }

	        /**
	         * Maps each instance name from the system declarations to its TemplateInst, in
	         * declaration order, through the scope registered under the name $system. Returns an
	         * empty map when there is no system node, no declarations or no instantiation list. A
	         * repeated instance name keeps the later instantiation.
	         */
	        private LinkedHashMap<String, TemplateInst> getTemplateInstantiations() {
	            LinkedHashMap<String, TemplateInst> result = new LinkedHashMap<>();
	            // The cast assumes the $system scope's node is the SystemDecl.
	            ASTNode.SystemDecl systemDecl = (ASTNode.SystemDecl)symbolTable.currentScope.findScope("$system").getNode();
	            if (systemDecl == null || systemDecl.getDeclarations() == null ||
	                systemDecl.getDeclarations().getTemplateInstList() == null) {
	                return result;
	            }
	            TemplateInstList instList = systemDecl.getDeclarations().getTemplateInstList();
	            for (TemplateInst inst : instList) {
	                result.put(inst.getTemplateDef().getName(), inst);
	            }

	            return result;
	        }

	        /**
	         * Builds nested loops, one per template parameter, that instantiate the template once
	         * for every combination of values; each parameter p gets a local int iterator $p_i,
	         * and the first parameter's loop is outermost. Returns the outermost IF as the new
	         * tail and links previousTask, or this node's first, to the iterator declarations at
	         * the head. Example for P(int[0,1] a): DECL $a_i, evaluate 0 and 1, store 0 in $a_i,
	         * then while $a_i <= 1 run ALLOC, DECL a = $a_i, INSTANTIATE and ++$a_i, giving two
	         * instances.
	         */
	        private TaskGraph constructInstantiationsLoop(ParamList params, TaskGraph.ALLOC allocTask, TaskGraph.INSTANTIATE instTask, TaskGraph previousTask) {

	            TaskGraph headTask = allocTask;
	            TaskGraph tailTask = allocTask;

	            // Construct the alloc parameters. These correspond to the template parameters,
	            // so the number of tasks in the part depends on the number of parameters.
	            for (int i = 0; i < params.size(); i++) {
	                // For each parameter in order: load its iterator, then declare the template
	                // parameter in TEMPLATE scope with that load as its value, so each instance
	                // sees the current iteration value.
	                Param param = params.get(i);
	                TaskGraph.Load loadTask = new TaskGraph.Load();
	                loadTask.setLocal(true);
	                loadTask.setVarName(getIteratorName(param.getVarDef().getName()));
	                tailTask.setNext(loadTask);
	                // A clone is lowered so the template's own Param keeps its cached graph and
	                // every instantiation site builds fresh tasks.
	                Param cloneParam = param.clone();
	                TaskGraph firstParamTask = cloneParam.getFirst(EScopeType.TEMPLATE);
	                loadTask.setNext(firstParamTask);
	                // The cast assumes the parameter's graph ends in a DECL, which VarDef.getFirst
	                // builds as its final task.
	                TaskGraph.DECL decl = (TaskGraph.DECL)firstParamTask.getLast();
	                decl.setValue(loadTask);
	                decl.setScopeType(EScopeType.TEMPLATE);
	                tailTask = decl;
	            }

	            // Construct the instantiation task following the parameters
	            tailTask.setNext(instTask);
	            // INSTANTIATE refers back to the ALLOC, not to the last parameter DECL before it.
	            instTask.setPrev(allocTask);

	            // Construct the dynamic guards for each temporary iterator variable
	            tailTask = instTask;
	            // Wraps loops from the last parameter outwards. Each new loop's true edge enters
	            // the previous head, and the previous tail continues into this loop's increment,
	            // so after the pass the first parameter's loop encloses all the others.
	            for (int i=params.size() - 1; i >= 0; i--) {
	                Param param = params.get(i);
	                // getRealDeclType resolves a typedef name, so a parameter typed through a
	                // typedef of a range is iterated over that range.
	                DeclType declType = ((DeclType)param.getNode(DeclType.class.getSimpleName())).getRealDeclType();
	                String iteratorName = getIteratorName(param.getVarDef().getName());

	                TaskGraph localHeadTask = null;
	                TaskGraph minLimit = null;
	                TaskGraph maxLimit = null;

	                // Store task that performs the assignement to the iterator
	                TaskGraph.Store storeTask = new TaskGraph.Store();
	                storeTask.setLocal(true);
	                storeTask.setVarName(iteratorName);

	                // A plain int iterates from Int.DEFAULT_MIN to Int.DEFAULT_MAX, with the two
	                // limits as literal tasks chained min then max.
	                if (declType.getTypeId() instanceof PrimitiveType) {
	                    // Regular types supply their own limits
	                    minLimit = new TaskGraph.IntLiteral();
	                    maxLimit = new TaskGraph.IntLiteral();
	                    switch  (((PrimitiveType)declType.getTypeId()).getPrimitiveType()) {
	                        case INT:
	                            ((TaskGraph.IntLiteral)minLimit).setValue(Int.DEFAULT_MIN);
	                            ((TaskGraph.IntLiteral)maxLimit).setValue(Int.DEFAULT_MAX);
	                            localHeadTask = minLimit;
	                            minLimit.setNext(maxLimit);
	                            maxLimit.setNext(storeTask);
	                            break;
	                        // BOOL falls through to default, so every primitive type other than
	                        // INT throws.
	                        case BOOL:
	                            // TODO: this is not supported yet
	                        default:
	                            throw new RuntimeException("Only integers and scalars supported as free template parameters");
	                    }
	                } else if (declType.getTypeId() instanceof Range) {
	                    // Ranges supply the range limits
	                    Range origRange = (Range)declType.getTypeId();
	                    // Cloned so the parameter type's own Range keeps its cached tasks; the
	                    // clone's graph evaluates min before max, and both result tasks serve as
	                    // the loop's limits.
	                    Range cloneRange = origRange.clone();
	                    localHeadTask = cloneRange.getFirst();
	                    minLimit = cloneRange.getMinExpression().getLast();
	                    maxLimit = cloneRange.getMaxExpression().getLast();
	                    maxLimit.setNext(storeTask);
	                }

	                TaskGraph.Load loadTask = new TaskGraph.Load();
	                loadTask.setLocal(true);
	                loadTask.setVarName(iteratorName);

	                TaskGraph.BinaryOp opTask = new TaskGraph.BinaryOp();
	                opTask.setBinaryOp(TaskGraph.EBinaryOp.LT_EQUAL);

	                TaskGraph.IF ifTask = new TaskGraph.IF();

	                TaskGraph.UnaryOp incTask = new TaskGraph.UnaryOp();
	                incTask.setUnaryOp(TaskGraph.EUnaryOp.PREFIX_INCREMENT);

	                // For a type that is neither primitive nor a range no limit graph exists, and
	                // the loop head falls back to the store.
	                if (localHeadTask == null) {
	                    localHeadTask = storeTask;
	                }
	                // The store's previous is the min value, so the iterator starts at the
	                // minimum.
	                storeTask.setPrev(minLimit);

	                storeTask.setNext(loadTask);
	                loadTask.setNext(opTask);
	                opTask.setLeft(loadTask);
	                opTask.setRight(maxLimit);
	                opTask.setNext(ifTask);
	                ifTask.setPrev(opTask);
	                // True enters the inner part: the ALLOC and parameter declarations for the
	                // innermost loop, or the next inner loop's limits otherwise.
	                ifTask.setTrue(headTask);
	                // The inner tail, INSTANTIATE for the innermost loop or the inner loop's IF
	                // otherwise, continues to this loop's increment, which returns to the Load and
	                // the <= test.
	                tailTask.setNext(incTask);
	                incTask.setPrev(loadTask);
	                incTask.setNext(loadTask);

	                // The limits of this loop become the head the next, enclosing loop enters.
	                headTask = localHeadTask;
	                tailTask = ifTask;
	            }

	            TaskGraph currentDeclTask = null;
	            TaskGraph firstDeclTask = null;

	            // Construct the local declaration for each temporary iterator variable
	            for (int i=0; i< params.size(); i++) {
	                // Every iterator is declared as a local int before any loop starts, in
	                // parameter order, so inner loops can store into their iterators.
	                Param param = params.get(i);
	                TaskGraph.DECL declTask = new TaskGraph.DECL(EScopeType.LOCAL);
	                declTask.setLocal(true);
	                declTask.setVarName(getIteratorName(param.getVarDef().getName()));
	                declTask.setType(EPrimitiveType.INT);
	                // TODO: do we need to set prefixes?
	                if (firstDeclTask == null) {
	                    firstDeclTask = declTask;
	                }
	                if (currentDeclTask != null) {
	                    currentDeclTask.setNext(declTask);
	                }
	                currentDeclTask = declTask;
	            }

	            // The declarations become the new head, ahead of the outermost loop's limits.
	            if (firstDeclTask != null) {
	                if (currentDeclTask != null) {
	                    currentDeclTask.setNext(headTask);
	                }
	                headTask = firstDeclTask;
	            }

	            // When this is the first process in the system line, the head becomes the node's
	            // entry.
	            if (first == null) {
	                first = headTask;
	            }

	            // Joins the chain built so far to this nest, as the no-parameter case does with
	            // its ALLOC.
	            if (previousTask != null) {
	                previousTask.setNext(headTask);
	            }

	            return tailTask;
	        }

	        /**
	         * Example: a parameter named id gives the iterator $id_i.
	         */
	        private String getIteratorName(String parameterName) {
	            return String.format("$%s_i", parameterName);
	        }
	    }

	    /**
	     * Function call: child 0 the VarRef naming the function, child 1 the argument list.
	     */
	    public static class MethodRef extends Expression {

	        public MethodRef(int ttype) {
	            super(ttype, "MethodRef");
	        }

	        public  String getName() {
	            return ((VarRef)getChild(0)).getId();
	        }

	        public ArgumentList getArguments() {
	            return (ArgumentList) getChild(1);
	        }

	        /**
	         * Lowers f(a, b) as PUSH f, then for each argument its tasks followed by a LOCAL DECL
	         * of the matching parameter whose value is that argument's result, then a CALL
	         * targeting the function's scope id. Throws when f has no scope or when the argument
	         * count differs from the parameter count. A function whose scope lists no parameters
	         * goes straight from PUSH to CALL.
	         */
	        @Override
	        public TaskGraph getFirst() {

	            if (first != null) {
	                return first;
	            }

	            // The cast assumes any scope found under the name is a FunctionScope.
	            FunctionScope scope = (FunctionScope) symbolTable.currentScope.findScope(getName());
	            if (scope == null) {
	                throw new RuntimeException("Function " + getName() + " is not declared");
	            }

	            TaskGraph.PUSH push = new TaskGraph.PUSH();
	            push.setName(getName());
	            first = push;
	            last = push;
	            TaskGraph.CALL call = new TaskGraph.CALL();

	            // The scope's parameter count decides whether arguments are processed; the
	            // parameter nodes themselves are read from the declaring node.
	            if (scope.getParameters().size() > 0) {
	                ParamList params = null;
	                // The declaring node may be a Function or a Template.
	                if (scope.getNode() instanceof Function) {
	                    params = ((Function) scope.getNode()).getParameters();
	                } else if (scope.getNode() instanceof Template) {
	                    params = ((Template) scope.getNode()).getParameters();
	                }

	                // TODO: handle optional parameters
	                ArgumentList args = getArguments();
	                // Optional parameters are not handled, so the counts must match exactly.
	                if (args.size() != params.size()) {
	                    throw new RuntimeException("Parameters doesn't match with method:" + getName());
	                }
	                for (int i=0; i<params.size(); i++) {

	                    // create init/push  task graphs for the arguments
	                    Expression expression = args.get(i);
	                    // Each argument is evaluated right after the previous parameter's DECL,
	                    // left to right.
	                    last.setNext(expression.getFirst());

	                    // find declaration for push task
	                    TaskGraph firstParamTask = params.get(i).clone().getFirst(EScopeType.LOCAL);
	                    expression.setNext(firstParamTask);
	                    // The cast assumes the parameter graph ends in a DECL.
	                    TaskGraph.DECL decl = (TaskGraph.DECL)firstParamTask.getLast();
	                    decl.setValue(expression.getLast());
	                    last = decl;
	                }
	            }

	            // CALL follows the last parameter DECL, or the PUSH when there are none, and
	            // becomes the exit.
	            last.setNext(call);
	            last = call;

	            // The target is the callee's scope id, the same key under which getAllTaskGraphs
	            // stores the function's graph.
	            call.setTarget(scope.getId());
	            call.setName(getName());
	            return push;
	        }

	        public void setPrev(TaskGraph prev) {
	        }

	        @Override
	        public TaskGraph getLast() {
	            return last;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.MethodRef clone() {
	            ASTNode.MethodRef result = new ASTNode.MethodRef(getType());
	            result.addChild(((Expression) getChild(0)).clone());
	            result.addChild(getArguments().clone());
	            return result;
	        }
	    }

	    public static class ChanPriorityList extends ASTList<ChanPriority> {

	        public ChanPriorityList(int ttype) {
	            super(ttype, "ChanPriorityList");
	        }

	        @Override
	        public ASTNode.ChanPriorityList clone() {
	            ASTNode.ChanPriorityList result = new ASTNode.ChanPriorityList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.ChanPriority child = ((ASTNode.ChanPriority) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class AttributeList extends ASTList<Attribute> {

	        public AttributeList(int ttype) {
	            super(ttype, "AttributeList");
	        }

	        @Override
	        public ASTNode.AttributeList clone() {
	            ASTNode.AttributeList result = new ASTNode.AttributeList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Attribute child = ((ASTNode.Attribute) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Time-bounded leads-to property: child 0 the left expression, child 1 the right
	     * expression, and time the bound.
	     */
	    public static class Liveness extends Property {

	        /**
	         * Bound compared against the property's clock in the time check.
	         */
	        int time;

	        public Liveness(int ttype, int time) {
	            super();
	            token = new CommonToken(ttype, "Liveness");
	            this.time = time;
	        }

	        /**
	         * Shared counter for clock names Property1, Property2 and so on; getFirst uses the
	         * current value and then increments it, so each call declares a new name.
	         */
	        static int propertyId = 1;

	        public Expression getLeftExpression() {
	            return (Expression)getChild(0);
	        }

	        public Expression getRightExpression() {
	            return (Expression)getChild(1);
	        }

	        /**
	         * Builds three separate graphs attached to one LIVENESS task rather than one chain.
	         * The left side ends in an IF whose true edge declares a TEMPORARY clock and whose
	         * false edge ends. The right side ends in End. The time check loads the clock,
	         * compares it <= time and ends. Nothing is cached, so every call builds new tasks and
	         * a new clock name. Example with time 5: Load Property1, literal 5, <=, End.
	         */
	        @Override
	        public TaskGraph getFirst() {

	            TaskGraph.LIVENESS property = new TaskGraph.LIVENESS();
	            property.setLeft(getLeftExpression().getFirst());
	            TaskGraph last = getLeftExpression().getLast();
	            TaskGraph.IF ifP = new TaskGraph.IF();
	            last.setNext(ifP);
	            ifP.setPrev(last);
	            // The clock is declared only on the true branch, after the left side has held.
	            TaskGraph.DECL declTime = new TaskGraph.DECL(EScopeType.TEMPORARY);
	            declTime.setVarName("Property" + propertyId);
	            declTime.setType(EPrimitiveType.CLOCK);
	            ifP.setTrue(declTime);
	            TaskGraph.End leftEnd = new TaskGraph.End();
	            leftEnd.setPrev(last);
	            declTime.setNext(leftEnd);
	            ifP.setFalse(leftEnd);
	            // The right side is lowered on its own and only closed with End; it is not reached
	            // from the left side's graph.
	            property.setRight(getRightExpression().getFirst());
	            TaskGraph.End rightEnd = new TaskGraph.End();
	            getRightExpression().getLast().setNext(rightEnd);
	            rightEnd.setPrev(getRightExpression().getLast());
	            TaskGraph.Load load = new TaskGraph.Load();
	            load.setVarName(declTime.getVarName());
	            TaskGraph.IntLiteral literal = new TaskGraph.IntLiteral();
	            literal.setValue(time);
	            load.setNext(literal);
	            TaskGraph.BinaryOp lessThan = new TaskGraph.BinaryOp();
	            lessThan.setBinaryOp(elteto.taskgraph.TaskGraph.EBinaryOp.LT_EQUAL);
	            lessThan.setLeft(load);
	            lessThan.setRight(literal);
	            literal.setNext(lessThan);
	            TaskGraph.End timeEnd = new TaskGraph.End();
	            lessThan.setNext(timeEnd);
	            timeEnd.setPrev(lessThan);
	            // The time check's entry is the Load; its End is reached only by following it.
	            property.setTimeTask(load);
	            propertyId++;

	            return property;
	        }

	        @Override
	        public Liveness clone() {
	            ASTNode.Liveness result = new ASTNode.Liveness(this.getType(), time);
	            result.addChild(getLeftExpression().clone());
	            result.addChild(getRightExpression().clone());
	            return result;
	        }
	    }

	    /**
	     * Property over one expression, child 0.
	     */
	    public static class PForAll extends Property {

	        public PForAll(int ttype) {
	            token = new CommonToken(ttype, "PForAll");
	        }

	        public Expression getExpression() {
	            return (Expression)getChild(0);
	        }

	        /**
	         * Not cached: each call builds a new End, while the expression's own cached tasks are
	         * reused and their exit re-pointed at it.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            first = getExpression().getFirst();
	            TaskGraph.End end = new TaskGraph.End();
	            getExpression().getLast().setNext(end);
	            end.setPrev(getExpression().getLast());
	            return first;
	        }

	        @Override
	        public ASTNode.PForAll clone() {
	            ASTNode.PForAll result = new ASTNode.PForAll(this.getType());
	            result.addChild(getExpression().clone());
	            return result;
	        }
	    }

	    public static class Reachability extends Property {

	        public Reachability(int ttype) {
	            token = new CommonToken(ttype, "Reachability");
	        }

	        public Expression getExpression() {
	            return (Expression)getChild(0);
	        }

	        /**
	         * Same shape as PForAll: the expression closed by a new End on each call.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            first = getExpression().getFirst();
	            TaskGraph.End end = new TaskGraph.End();
	            getExpression().getLast().setNext(end);
	            end.setPrev(getExpression().getLast());
	            return first;
	        }

	        @Override
	        public ASTNode.Reachability clone() {
	            ASTNode.Reachability result = new ASTNode.Reachability(this.getType());
	            result.addChild(getExpression().clone());
	            return result;
	        }
	    }

	    public static class TransitionList extends ASTList<Transition> {

	        public TransitionList (int ttype) {
	            super(ttype, "TransitionList");
	        }

	        @Override
	        public ASTNode.TransitionList clone() {
	            ASTNode.TransitionList result = new ASTNode.TransitionList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Transition child = ((ASTNode.Transition) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class TypeDefList extends ASTList<TypeDef> {

	        public TypeDefList(int ttype) {
	            super(ttype, "TypeDefList");
	        }

	        @Override
	        public ASTNode.TypeDefList clone() {
	            ASTNode.TypeDefList result = new ASTNode.TypeDefList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.TypeDef child = ((ASTNode.TypeDef) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Location type markers held as keyword children.
	     */
	    public static class LocType extends ASTNode {

	        public LocType(int ttype) {
	            token = new CommonToken(ttype, "LocType");

	        }

	        /**
	         * Urgent is recognised only as the first child.
	         */
	        public boolean isUrgent() {
	            // 146 is the token type of the urgent location keyword
	            if (getChildCount() > 0 && getChild(0).getType() == 146) {
	                return true;
	            }
	            return false;
	        }

	        /**
	         * With two children the committed keyword is looked for in the second, with one child
	         * in the first, and with none the answer is false.
	         */
	        public boolean isCommitted() {

	            // 32 is the token type of the committed location keyword
	            return  (getChildCount() > 1) ? getChild(1).getType() == 32 :
	                (getChildCount() > 0) ? getChild(0).getType() == 32 : false;
	        }

	        @Override
	        public ASTNode.LocType clone() {
	            ASTNode.LocType result = new ASTNode.LocType(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                result.addChild(getChild(i));
	            }
	            return result;
	        }
	    }

	    /**
	     * List of declaration prefixes.
	     */
	    public static class PrefixList extends ASTList<Prefix> {

	        public PrefixList(int ttype) {
	            super(ttype, "PrefixList");
	        }

	        /**
	         * Collects the prefixes in child order; getPrefix throws on an unknown keyword.
	         */
	        public List<EPrefix> getPrefixes() {
	            List<EPrefix> list = new LinkedList<>();
	            for (Prefix prefix : this) {
	                list.add(prefix.getPrefix());
	            }
	            return list;
	        }

	        @Override
	        public ASTNode.PrefixList clone() {
	            ASTNode.PrefixList result = new ASTNode.PrefixList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Prefix child = ((ASTNode.Prefix) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class Prefix extends ASTNode {

	        EPrefix prefix = null;
	        public Prefix(int ttype) {
	            token = new CommonToken(ttype, "Prefix");
	        }

	        /**
	         * Resolved on first call and cached in prefix. The keyword child's token type is
	         * matched against the fixed values below, and any other value throws.
	         */
	        public EPrefix getPrefix() {

	            // maps the token type of the prefix keyword to the prefix
	            if (prefix == null) {
	                int keywordType = getChild(0).getType();
	                if (keywordType == 82) {
	                    prefix = EPrefix.META;
	                } else if (keywordType == 22) {
	                    prefix = EPrefix.BROADCAST;
	                } else if (keywordType == 145) {
	                    prefix = EPrefix.URGENT;
	                } else if (keywordType == 33) {
	                    prefix = EPrefix.CONST;
	                } else {
	                    throw new RuntimeException("Undefined Prefix");
	                }
	            }
	            return prefix;
	        }

	        @Override
	        public ASTNode.Prefix clone() {
	            ASTNode.Prefix result = new ASTNode.Prefix(this.getType());
	            result.addChild(getChild(0));
	            return result;
	        }
	    }

	    /**
	     * Type id for one of the EPrimitiveType tags.
	     */
	    public static class PrimitiveType extends TypeId {
	        EPrimitiveType type;

	        public PrimitiveType (int ttype, EPrimitiveType type) {
	            super(ttype, "PrimitiveType");
	            this.type = type;
	        }

	        public EPrimitiveType getPrimitiveType() {
	            return type;
	        }

	        @Override
	        public ASTNode.PrimitiveType clone() {
	            ASTNode.PrimitiveType result = new ASTNode.PrimitiveType(this.getType(), getPrimitiveType());
	            return result;
	        }
	    }

	    public static class Scalar extends TypeId {
	        public Scalar(int ttype) {
	            super(ttype, "Scalar");
	        }

	        public Expression getExpression() {
	            return (Expression) getChild(0);
	        }

	        @Override
	        public ASTNode.Scalar clone() {
	            ASTNode.Scalar result = new ASTNode.Scalar(this.getType());
	            result.addChild(((Expression) getChild(0)).clone());
	            return result;
	        }
	    }

	    /**
	     * Range type [min, max]: child 0 the min expression and child 1 the max.
	     */
	    public static class Range extends TypeId {

	        public Range(int ttype) {
	            super(ttype, "Range");
	        }

	        public TaskGraph getLast() {

	            return getMaxExpression().getLast();
	        }

	        /**
	         * Chains min before max; last, like getLast, is max's result task. Callers such as
	         * VarDef read each end's result task to build a RANGE.
	         */
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }

	            first = getMinExpression().getFirst();
	            getMinExpression().setNext(getMaxExpression().getFirst());
	            last = getMaxExpression().getLast();

	            return first;
	        }

	        public void setNext(TaskGraph task) {

	            getMaxExpression().setNext(task);
	        }

	        public Expression getMinExpression() {
	            return (Expression) getChild(0);
	        }

	        public Expression getMaxExpression() {
	            return (Expression) getChild(1);
	        }
	        @Override
	        public ASTNode.Range clone() {
	            ASTNode.Range result = new ASTNode.Range(this.getType());

	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Struct type whose only child is the list of field declarations.
	     */
	    public static class Struct extends TypeId  {

	        public Struct(int ttype) {
	            super(ttype, "Struct");
	        }

	        public TaskGraph getLast() {
	            if(last != null) {
	                return last;
	            }
	            TaskGraph last = getFields().getLast();
	            TaskGraph.STRUCT_END end = new TaskGraph.STRUCT_END();
	            last.setNext(end);
	            last = end;
	            return last;
	        }

	        /**
	         * A STRUCT_START followed by the field declarations, lowered in STRUCT scope.
	         */
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }
	            first = new TaskGraph.STRUCT_START();
	            first.setNext(getFields().getFirst(EScopeType.STRUCT));
	            return first;
	        }

	        public VarDeclList getFields() {
	            return (VarDeclList) getChild(0);
	        }
	        @Override
	        public ASTNode.Struct clone() {
	            ASTNode.Struct result = new ASTNode.Struct(this.getType());

	            result.addChild(((VarDeclList) getChild(0)).clone());
	            return result;
	        }
	    }

	    /**
	     * Reference to a type declared with a type definition.
	     */
	    public static class TypeRef extends TypeId {

	        /**
	         * Name of the type definition being referred to.
	         */
	        String id;
	        public TypeRef(int ttype, String id) {
	            super(ttype, "TypeRef");
	            this.id = id;
	        }

	        public String getId() {
	            return id;
	        }

	        /**
	         * Looks the name up in the scope current at call time and returns a clone of the
	         * typedef's type, so lowering it never touches the typedef's own cached tasks.
	         */
	        public DeclType getDeclType() {
	            return symbolTable.currentScope.getTypeDef(id).clone();
	        }
	        @Override
	        public ASTNode.TypeRef clone() {
	            ASTNode.TypeRef result = new ASTNode.TypeRef(this.getType(), getId());
	            return result;
	        }
	    }

	    /**
	     * TemplateInst.
	     *
	     * Template instantiations: pricerControlThread =
	     * pricerControl(myPricer), ...
	     */
	    public static class TemplateInst extends ASTNode {
	        /**
	         * Named instantiation: child 0 the TemplateDef with the instance name, child 1 the
	         * TemplateRef with the template and its arguments.
	         */
	        public TemplateInst(int ttype) {
	            token = new CommonToken(ttype, "TemplateInst");
	        }

	        public TemplateDef getTemplateDef() {
	            return (TemplateDef) getChild(0);
	        }

	        public TemplateRef getTemplateRef() {
	            return (TemplateRef) getChild(1);
	        }

	        @Override
	        public ASTNode.TemplateInst clone() {
	            ASTNode.TemplateInst result = new ASTNode.TemplateInst(this.getType());
	            result.addChild(getTemplateDef().clone());
	            result.addChild(getTemplateRef().clone());
	            return result;
	        }

	        /**
	         * Lowers Name = T(args) as ALLOC of T with instance name Name, then for each parameter
	         * the argument's tasks followed by a TEMPLATE-scope DECL of a cloned parameter valued
	         * by the argument's result, then INSTANTIATE, which becomes last. Arguments are
	         * matched to parameters by position.
	         */
	        public TaskGraph getFirst() {

	            if(first != null) {
	                return first;
	            }
	            TaskGraph.ALLOC allocTask = new TaskGraph.ALLOC();
	            TemplateRef ref = getTemplateRef();
	            allocTask.setName(ref.getName());
	            // The instance name is set only when child 0 is present.
	            if (getTemplateDef() != null) {
	                allocTask.setInstanceName(getTemplateDef().getName());
	            }
	            first = allocTask;
	            last = allocTask;

	            TemplateScope scope = (TemplateScope) symbolTable.currentScope.findScope(ref.getName());
	            if (scope == null) {
	                System.err.println("TemplateScope is null for TemplateRef " + ref.getName());
	            }

	            ArgumentList args = ref.getArgumentList();
	            // The cast assumes the scope's node is the Template.
	            ParamList params = (ParamList)(((Template)scope.getNode()).getNode(ParamList.class.getSimpleName()));

	            // With no argument list or no parameters, ALLOC leads straight to INSTANTIATE.
	            if (args != null && params != null) {
	                for (int i = 0; i < params.size(); i++) {
	                    // Create init/push  task graphs for the arguments
	                    Expression expression = args.get(i);
	                    last.setNext(expression.getFirst());

	                    // Find declaration for push task, copy it into TemplateScope.
	                    Param cloneParam = params.get(i).clone();
	                    TaskGraph firstParamTask = cloneParam.getFirst(EScopeType.TEMPLATE);
	                    TaskGraph.DECL decl = (TaskGraph.DECL) firstParamTask.getLast();
	                    decl.setValue(expression.getLast());
	                    decl.setScopeType(EScopeType.TEMPLATE);
	                    expression.setNext(firstParamTask);
	                    last = decl;
	                }
	            }

	            // INSTANTIATE refers back to the ALLOC, not to the last parameter DECL before it.
	            TaskGraph.INSTANTIATE instTask = new TaskGraph.INSTANTIATE();
	            last.setNext(instTask);
	            instTask.setPrev(allocTask);
	            last = instTask;

	            return first;
	        }

	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        public TaskGraph getLast() {
	            return last;
	        }
	    }

	    /**
	     * Location invariant: child 0 the attribute list, child 1 the condition.
	     */
	    public static class Invariant extends ASTNode {

	        public Invariant(int ttype) {
	            token = new CommonToken(ttype, "Invariant");
	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        public Expression getExpression() {
	            return (Expression) getChild(1);
	        }

	        /**
	         * Condition closed by an End task, which becomes last.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            first = getExpression().getFirst();
	            TaskGraph.End end = new TaskGraph.End();
	            last = getExpression().getLast();
	            last.setNext(end);
	            end.setPrev(last);
	            last = end;

	            return this.first;
	        }

	        @Override
	        public ASTNode.Invariant clone() {
	            ASTNode.Invariant result = new ASTNode.Invariant(this.getType());
	            result.addChild(getAttributes().clone());
	            result.addChild(getExpression().clone());
	            return result;
	        }
	    }

	    /**
	     * A location: attributes as child 0, and optional name attributes, invariant, exponential
	     * rate and type found by class name.
	     */
	    public static class Location extends ASTNode {

	        String locName;

	        public Location(int ttype, String lName) {
	            token = new CommonToken(ttype, "Location");
	            locName = lName;
	        }

	        /**
	         * A location contributes only its invariant's graph. With no invariant the result is
	         * null, and since null is what the cache test checks, every later call looks again.
	         */
	        TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }

	            Invariant invariant = getInvariant();
	            if(invariant != null) {
	                first = invariant.getFirst();
	            }

	            return first;
	        }

	        public String getName() {
	            return locName;
	        }

	        @Override
	        public String toString() {
	            return "Location '" + locName + "'";
	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        public ASTNode.NameAttributes getNameAttributes() {
	            return (NameAttributes) getNode(NameAttributes.class.getSimpleName());
	        }

	        public ASTNode.Invariant getInvariant() {
	            return (Invariant) getNode(Invariant.class.getSimpleName());
	        }

	        public ASTNode.ExponentialRate getExponentialRate() {
	            return (ExponentialRate) getNode(ExponentialRate.class.getSimpleName());
	        }

	        public ASTNode.LocType getLocType() {
	            return (LocType) getNode(LocType.class.getSimpleName());
	        }

	        @Override
	        public ASTNode.Location clone() {
	            ASTNode.Location result = new ASTNode.Location(this.getType(), getName());

	            if (getAttributes() != null) {
	                result.addChild(getAttributes().clone());
	            }

	            if (getNameAttributes() != null) {
	                result.addChild(getNameAttributes().clone());
	            }

	            if (getInvariant() != null) {
	                result.addChild(getInvariant().clone());
	            }

	            if (getExponentialRate() != null) {
	                result.addChild(getExponentialRate().clone());
	            }

	            if (getLocType() != null) {
	                result.addChild(getLocType().clone());
	            }

	            return result;
	        }
	    }

	    public static class LocationList extends ASTList<Location> {

	        public LocationList(int ttype) {
	            super(ttype, "LocationList");
	        }

	        @Override
	        public ASTNode.LocationList clone() {
	            ASTNode.LocationList result = new ASTNode.LocationList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Location child = ((ASTNode.Location) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Parameter: child 0 the declared type, child 1 the VarDef.
	     */
	    public static class Param extends ASTNode {

	        public Param(int ttype) {
	            token = new CommonToken(ttype, "Param");
	        }

	        public void setNext(TaskGraph next) {
	            getVarDef().setNext(next);
	        }

	        /**
	         * Sets the value on the DECL at the end of the VarDef's graph; getFirst must have run
	         * first.
	         */
	        public void setValue(TaskGraph value) {
	            getVarDef().getLast().setValue(value);
	        }

	        /**
	         * Lowers through the VarDef with the resolved parameter type, so the DECL carries
	         * prefixes, type and reference flag. Cached here and in the VarDef.
	         */
	        public TaskGraph getFirst(EScopeType scopeType) {
	            // TODO: setting prefix and type should be handled here and not
	            // in varDefDecl to avoid setting it repeatedly.

	            if(first != null) {
	                return first;
	            }

	            first = getVarDef().getFirst(getParamType(), scopeType);
	            return first;
	        }

	        /**
	         * Child 1; child 0 is the declared type.
	         */
	        public VarDef getVarDef() {
	            return (VarDef)getChild(1);
	        }

	        public String getName() {
	            return ((VarDef)getChild(1)).getName();
	        }

	        /**
	         * A typedef-named type is replaced by a clone of the typedef's type from the current
	         * scope, so the result depends on which scope is active.
	         */
	        public DeclType getParamType() {
	            DeclType type = (DeclType)getChild(0);

	            // if the param type is a typeref, clone the original typedef
	            // and use that instead.
	            if (type.getTypeId() instanceof TypeRef) {
	                type = ((TypeRef)type.getTypeId()).getDeclType();
	            }

	            return type;
	        }

	        public TaskGraph.DECL getLast() {
	            return getVarDef().getLast();
	        }

	        @Override
	        public ASTNode.Param clone() {
	            ASTNode.Param result = new ASTNode.Param(this.getType());

	            result.addChild(((DeclType) getChild(0)).clone());
	            result.addChild(((VarDef) getChild(1)).clone());
	            return result;
	        }
	    }

	    /**
	     * Ordered parameter list.
	     */
	    public static class ParamList extends ASTList<Param> {

	        public ParamList(int ttype) {
	            super(ttype, "ParamList");
	        }

	        /**
	         * With parameters, chains each parameter's graph to the next and caches the entry.
	         * With none, it returns last, which setNext fills with the following task, so an empty
	         * list passes control straight through only when setNext came first.
	         */
	        public TaskGraph getFirst(EScopeType scopeType) {
	            if(getChildCount() != 0  && first != null) {
	                return first;
	            }

	            if (getChildCount() == 0) {
	                return last;
	            }

	            first = get(0).getFirst(scopeType);
	            for (int i=0; i<size() - 1; i++) {
	                get(i).setNext(get(i+1).getFirst(scopeType));
	            }

	            return first;
	        }

	        /**
	         * On an empty list next is kept in last, for getFirst to hand out.
	         */
	        public void setNext(TaskGraph next) {
	            if (size() == 0) {
	                last = next;
	            } else {
	                get(size() - 1).setNext(next);
	            }
	        }

	        @Override
	        public ASTNode.ParamList clone() {
	            ASTNode.ParamList result = new ASTNode.ParamList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Param child = ((ASTNode.Param) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class BranchPoint extends ASTNode {

	        public BranchPoint(int ttype) {
	            token = new CommonToken(ttype, "BranchPoint");
	        }

	        @Override
	        public ASTNode.BranchPoint clone() {
	            ASTNode.BranchPoint result = new ASTNode.BranchPoint(this.getType());
	            return result;
	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }
	    }

	    public static class BranchPointList extends ASTList<BranchPoint> {

	        public BranchPointList(int ttype) {
	            super(ttype, "BranchPointList");
	        }

	        @Override
	        public ASTNode.BranchPointList clone() {
	            ASTNode.BranchPointList result = new ASTNode.BranchPointList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.BranchPoint child = ((ASTNode.BranchPoint) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class Name extends  ASTNode {
	        private String name;

	        public Name(int ttype, String name) {
	            token = new CommonToken(ttype, "PrefixList");
	            this.name = name;
	        }

	        public String getName() {
	            return name;
	        }

	        @Override
	        public ASTNode.Name clone() {
	            ASTNode.Name result = new ASTNode.Name(this.getType(), getName());
	            return result;
	        }
	    }

	    public static class NailList extends ASTList<Nail> {

	        public NailList(int ttype) {
	            super(ttype, "NailList");
	        }

	        @Override
	        public ASTNode.NailList clone() {
	            ASTNode.NailList result = new ASTNode.NailList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Nail child = ((ASTNode.Nail) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class NameAttributes extends ASTNode {

	        public NameAttributes(int ttype) {
	            token = new CommonToken(ttype, "NameAttributes");
	        }

	        public  AttributeList getAttributes() {
	            return (AttributeList) getNode(AttributeList.class.getSimpleName());
	        }

	        @Override
	        public ASTNode.NameAttributes clone() {
	            ASTNode.NameAttributes result = new ASTNode.NameAttributes(this.getType());
	            if (getAttributes() != null) {
	                result.addChild(getAttributes().clone());
	            }
	            return result;
	        }

	    }

	    /**
	     * Bend point of a transition edge, built from x and y attributes.
	     */
	    public static class Nail extends ASTNode {

	        private Point2D point;

	        public Nail(int ttype) {
	            token = new CommonToken(ttype, "Nail");
	        }

	        /**
	         * Parsed once from the x and y attributes and cached. A missing coordinate stays 0,
	         * and a value that is not a number makes Double.parseDouble throw
	         * NumberFormatException. Example: attributes x = 10 and y = -2.5 give the point (10.0,
	         * -2.5).
	         */
	        public Point2D getPoint() {
	            if (point != null) {
	                return point;
	            }
	            double x = 0;
	            double y = 0;
	            for (Attribute attribute : getAttributes()) {
	                if (attribute.getId().equals("x")) {
	                    x = Double.parseDouble(attribute.getValue());
	                }
	                if (attribute.getId().equals("y")) {
	                    y = Double.parseDouble(attribute.getValue());
	                }
	            }
	            point = new Point2D.Double(x, y);
	            return point;
	        }

	        public void setPoint(Point2D point) {
	            this.point = point;
	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        @Override
	        public ASTNode.Nail clone() {
	            ASTNode.Nail result = new ASTNode.Nail(this.getType());
	            // Passes the same Point2D object, so the source and the copy share one point.
	            result.setPoint(getPoint());
	            result.addChild(getAttributes().clone());
	            return result;
	        }
	    }

	    /**
	     * Own subtype so getNode can tell the system's process list from other expression lists;
	     * ExprList.clone keeps the subtype.
	     */
	    public static class PriorityExprList extends ExprList {

	        public PriorityExprList(int ttype) { super(ttype); }

	    }

	    public static class ExponentialRate extends ASTNode {

	        public ExponentialRate(int ttype) {
	            token = new CommonToken(ttype, "ExponentialRate");
	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        public Rate getRateExp() {
	            return (Rate) getChild(1);
	        }

	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            first = getRateExp().getFirst();

	            return first;
	        }

	        public ASTNode.ExponentialRate clone() {
	            ASTNode.ExponentialRate result = new ASTNode.ExponentialRate(this.getType());
	            result.addChild(((AttributeList) getChild(0)).clone());
	            result.addChild(((Rate) getChild(1)).clone());
	            return result;
	        }
	    }

	    /**
	     * Base of expression nodes; the base getFirst returns null, so subclasses override it, and
	     * setNext needs the last that override records.
	     */
	    public static class Expression extends Stmnt {

	        public Expression(int ttype, String name) {
	            super(ttype,name);
	        }

	        @Override
	        public TaskGraph getLast() {
	            return last;
	        }

	        /**
	         * No tasks at this level; a node of this exact class lowers to nothing.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            return null;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        /**
	         * Copies token type and text only, without children.
	         */
	        @Override
	        public ASTNode.Expression clone() {
	            ASTNode.Expression result = new ASTNode.Expression(this.getType(), getToken().getText());
	            return result;
	        }
	    }

	    /**
	     * Rate expression with an R part and an optional Q part.
	     */
	    public static class Rate extends Expression {

	        private TaskGraph.RATE rateTask;

	        public Rate(int ttype) {
	            super(ttype,"Rate");
	        }

	        public Expression getR() {
	            return (Expression) getChild(0);
	        }

	        public Expression getQ() {
	            return (getChildCount() > 1) ? (Expression) getChild(1) : null;
	        }

	        /**
	         * Evaluates R, then Q when present, then a RATE task that reads both results, closed
	         * by an End that becomes last. Example with R only: R's tasks, RATE, End.
	         */
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            first = getR().getFirst();
	            rateTask = new TaskGraph.RATE();
	            rateTask.setR(getR().getLast());
	            if(getQ() != null) {
	                getR().setNext(getQ().getFirst());
	                rateTask.setQ(getQ().getLast());
	                getQ().setNext(rateTask);
	            } else {
	                getR().setNext(rateTask) ;
	            }

	            TaskGraph.End end=new TaskGraph.End();
	            rateTask.setNext(end);
	            end.setPrev(rateTask);

	            last = end;
	            return first;
	        }

	        public ASTNode.Rate clone() {
	            ASTNode.Rate result = new ASTNode.Rate(this.getType());
	            result.addChild(getR().clone());
	            if (getQ() != null) {
	                result.addChild(getQ().clone());
	            }
	            return result;
	        }
	    }

	    /**
	     * Edge between locations with optional source, target, select, guard, synchronisation,
	     * update, probability and nails, all found by class name.
	     */
	    public static class Transition extends ASTNode{

	        public Transition(int ttype) {
	            token = new CommonToken(ttype, "Transition");

	        }

	        /**
	         * Lowers each present part so that each caches its own graph on its own node. The
	         * parts are not linked to one another, and this node's first is never set here, so the
	         * return value is whatever first already held.
	         */
	        public TaskGraph getFirst() {

	            Select select = getSelect();
	            if(select != null) {
	                select.getFirst();
	            }

	            Guard guard = getGuard();
	            if(guard != null) {
	                guard.getFirst();
	            }

	            Synchronisation synchronisation = getSynchronisation();
	            if(synchronisation != null) {
	                synchronisation.getFirst();
	            }

	            Assignment assignment = getAssignment();
	            if(assignment != null) {
	                assignment.getFirst();
	            }

	            Probability probability = getProbability();
	            if(probability != null) {
	                probability.getFirst();
	            }

	            return this.first;
	        }

	        public ASTNode.Source getSource() {
	            return (Source) getNode(Source.class.getSimpleName());
	        }

	        public ASTNode.Target getTarget() {
	            return (Target) getNode(Target.class.getSimpleName());
	        }

	        public ASTNode.Select getSelect() {
	            return (Select) getNode(Select.class.getSimpleName());
	        }

	        public ASTNode.Guard getGuard() {
	            return (Guard) getNode(Guard.class.getSimpleName());
	        }

	        public ASTNode.Synchronisation getSynchronisation() {
	            return (Synchronisation) getNode(Synchronisation.class.getSimpleName());
	        }

	        public ASTNode.Assignment getAssignment() {
	            return (Assignment) getNode(Assignment.class.getSimpleName());
	        }

	        public ASTNode.Probability getProbability() {
	            return (Probability) getNode(Probability.class.getSimpleName());
	        }

	        public ASTNode.NailList getNailList() {
	            return (NailList) getNode(NailList.class.getSimpleName());
	        }

	        @Override
	        public ASTNode.Transition clone() {
	            ASTNode.Transition result = new ASTNode.Transition(this.getType());
	            if (getSource() != null) {
	                result.addChild(getSource().clone());
	            }

	            if (getTarget() != null) {
	                result.addChild(getTarget().clone());
	            }

	            if (getSelect() != null) {
	                result.addChild(getSelect().clone());
	            }

	            if (getGuard() != null) {
	                result.addChild(getGuard().clone());
	            }

	            if (getSynchronisation() != null) {
	                result.addChild(getSynchronisation().clone());
	            }

	            if (getAssignment() != null) {
	                result.addChild(getAssignment().clone());
	            }

	            if (getProbability() != null) {
	                result.addChild(getProbability().clone());
	            }

	            if (getNailList() != null) {
	                result.addChild(getNailList().clone());
	            }

	            return result;
	        }
	    }

	    /**
	     * Conditional expression: child 0 the condition, children 1 and 2 the two alternatives.
	     */
	    public static class TernaryOp extends Expression {

	        public TernaryOp(Token token) {
	            super(token.getType(),"TernaryOp");
	        }

	        public Expression getExpression() {
	            return (Expression) getChild(0);
	        }

	        public Expression getIfExpression() {
	            return (Expression) getChild(1);
	        }

	        public Expression getElseExpression() {
	            return (Expression) getChild(2);
	        }

	        /**
	         * Condition, then an IF whose true edge starts the then-expression and whose false
	         * edge starts the else-expression; both rejoin at a TernaryOp task that refers to each
	         * branch's result and becomes last. Example c ? 1 : 2: Load c, IF, literal 1 or
	         * literal 2, then TernaryOp.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }

	            Expression exp = getExpression();
	            first = exp.getFirst();

	            TaskGraph.IF If = new TaskGraph.IF();
	            If.setPrev(exp.getLast());
	            exp.setNext(If);

	            // TODO: how do we handle conditional prefixing?
	            If.setTrue(getIfExpression().getFirst());
	            If.setFalse(getElseExpression().getFirst());

	            TaskGraph.TernaryOp ternaryOp = new TaskGraph.TernaryOp();
	            ternaryOp.setPrev(If);
	            If.setNext(ternaryOp);

	            // The TernaryOp knows both result tasks; which one it yields depends on the branch
	            // taken.
	            ternaryOp.setTrue(getIfExpression().getLast());
	            ternaryOp.setFalse(getElseExpression().getLast());

	            getIfExpression().setNext(ternaryOp);
	            getElseExpression().setNext(ternaryOp);
	            last = ternaryOp;
	            return first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.TernaryOp clone() {
	            ASTNode.TernaryOp result = new ASTNode.TernaryOp(getToken());
	            result.addChild(getExpression().clone());
	            result.addChild(getIfExpression().clone());
	            result.addChild(getElseExpression().clone());
	            return result;
	        }
	    }

	    /**
	     * Binary operator: child 0 the left operand, child 1 the right; subclasses only fix the
	     * opcode.
	     */
	    public abstract static class BinaryOperator extends Expression {

	        /**
	         * Opcode written into the BinaryOp task; set by the subclass constructor.
	         */
	        private TaskGraph.EBinaryOp binaryOp;

	        public BinaryOperator(Token token, String opName, TaskGraph.EBinaryOp op) {
	            super(token.getType(),opName);
	            binaryOp= op;
	        }

	        public Expression getLeftHandExpression(){
	            return (Expression) getChild(0);
	        }

	        public Expression getRightHandExpression(){
	            return (Expression) getChild(1);
	        }


	        @Override
	        public TaskGraph getLast() {
	            return last;
	        }

	        /**
	         * Does nothing when getFirst has not run yet.
	         */
	        @Override
	        public void setNext(TaskGraph next) {
	            if(last != null) {
	                last.setNext(next);
	            }
	        }

	        /**
	         * Evaluates left then right, then a BinaryOp task whose operands are the two results;
	         * that task is last. Example a + 1: Load a, IntLiteral 1, BinaryOp PLUS with left the
	         * Load and right the literal.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            Expression exp1 = getLeftHandExpression();
	            Expression exp2 = getRightHandExpression();
	            first=exp1.getFirst();
	            exp1.setNext(exp2.getFirst());
	            TaskGraph.BinaryOp task = new TaskGraph.BinaryOp();
	            task.setBinaryOp(binaryOp);
	            exp2.setNext(task);
	            last = task;

	            task.setLeft(exp1.getLast());
	            task.setRight(exp2.getLast());

	            return first;

	        }

	        /**
	         * Reflective copy through the subclass's public Token constructor, which each concrete
	         * subclass here declares; children are then cloned in order. Any reflective failure
	         * returns null rather than throwing.
	         */
	        public BinaryOperator clone() {
	            ASTNode.BinaryOperator result = null;
	            try {
	                Class clazz = this.getClass();
	                Constructor ctor = clazz.getConstructor(Token.class);
	                result =  (ASTNode.BinaryOperator) ctor.newInstance(getToken());
	                for (int i = 0; i < getChildCount(); i++) {
	                    ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                    result.addChild(child);
	                }

	                return result;
	            }
	            catch (Exception e){
	                return null;
	            }
	        }
	    }

	    /**
	     * Unary operator over child 0; subclasses fix the opcode, some by token and some by token
	     * type.
	     */
	    public abstract static class UnaryOperator extends Expression {

	        protected TaskGraph.EUnaryOp unaryOp;

	        public UnaryOperator(int ttype, String opName, TaskGraph.EUnaryOp op) {
	            super(ttype,opName);
	            unaryOp = op;
	        }

	        public UnaryOperator(Token token, String opName, TaskGraph.EUnaryOp op) {
	            super(token.getType(),opName);
	            unaryOp= op;
	        }

	        public Expression getExpression(){
	            return (Expression) getChild(0);
	        }

	        @Override
	        public TaskGraph getLast() {
	            return last;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        /**
	         * Operand first, then a UnaryOp task whose previous is the operand's result; that task
	         * is last. Example -x: Load x, then UnaryOp MINUS.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            Expression exp = getExpression();
	            first = exp.getFirst();

	            TaskGraph.UnaryOp task = new TaskGraph.UnaryOp();
	            exp.setNext(task);
	            task.setUnaryOp(unaryOp);
	            task.setPrev(exp.getLast());
	            last = task;

	            return first;
	        }

	        /**
	         * Same reflective copy as BinaryOperator.clone, through the subclass's one public
	         * constructor, which takes the Token or, for ++, -- and signal received, its type.
	         */
	        public UnaryOperator clone() {
	            ASTNode.UnaryOperator result = null;
	            try {
	                Class clazz = this.getClass();
	                Constructor ctor = clazz.getConstructors()[0];
	                result =  (ASTNode.UnaryOperator) ctor.newInstance(ctor.getParameterTypes()[0] == int.class ? (Object) getType() : getToken());
	                for (int i = 0; i < getChildCount(); i++) {
	                    ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                    result.addChild(child);
	                }

	                return result;
	            }
	            catch (Exception e){
	                return null;
	            }
	        }
	    }

	    /**
	     * List of expressions lowered as a list value when it has more than one item or when a
	     * list is requested.
	     */
	    public static class TaskList extends ASTList<Expression> {

	        public TaskList(int ttype, String nodeName) {
	            super(ttype, nodeName);
	        }

	        /**
	         * Wraps several items, or even one when returnList is true, as LIST_START, each item
	         * followed by a LIST_ITEM whose previous is the item's result, then LIST_END as last.
	         * A single item without returnList is lowered bare. The first call's flag decides;
	         * later calls return the cached graph. Example {1, 2}: LIST_START, 1, LIST_ITEM, 2,
	         * LIST_ITEM, LIST_END.
	         */
	        public TaskGraph getFirst(boolean returnList) {

	            if(first != null) {
	                return first;
	            }

	            // TODO: is the <= 1 check correct?
	            if((size() > 1 || returnList)) {

	                // Only the list start is recorded as first; the item tasks are reached by
	                // following it.
	                TaskGraph.LIST_START listStart = new TaskGraph.LIST_START();
	                first = listStart;
	                listStart.setNext(get(0).getFirst());

	                TaskGraph.LIST_ITEM item = new TaskGraph.LIST_ITEM();
	                get(0).setNext(item);
	                item.setPrev(get(0).getLast());

	                for(int i = 0; i < size() - 1; i++) {
	                    item.setNext(get(i+1).getFirst());
	                    item = new TaskGraph.LIST_ITEM();
	                    get(i+1).setNext(item);
	                    item.setPrev(get(i+1).getLast());
	                }

	                TaskGraph.LIST_END listEnd = new TaskGraph.LIST_END();
	                item.setNext(listEnd);
	                last = listEnd;

	            } else {
	                // Bare case: the one expression's entry and exit are this list's.
	                first = get(0).getFirst();
	                last = get(0).getLast();
	            }

	            return first;
	        }

	        public TaskGraph getLast() {

	            return last;
	        }

	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.TaskList clone() {
	            ASTNode.TaskList result = new ASTNode.TaskList(this.getType(), getToken().getText());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class FunctionList extends ASTList<Function>{

	        public FunctionList(int ttype) {
	            super(ttype, "FunctionList");
	        }

	        @Override
	        public ASTNode.FunctionList clone() {
	            ASTNode.FunctionList result = new ASTNode.FunctionList(this.getType());

	            for (int i = 0; i < getChildCount(); i++) {

	                ASTNode.Function child = ((ASTNode.Function) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Expression that keeps the parser's own token instead of making a new one.
	     */
	    public static class Default extends Expression {

	        public Default(Token token) {
	            super(token.getType(), token.getText());
	            this.token = token;
	        }
	    }

	    /**
	     * List of expressions.
	     */
	    public static class ExprList extends ASTList<Expression> {
	        public ExprList(int ttype) {
	            super(ttype, "ExprList");
	        }

	        /**
	         * Chains the items in order. getLast and setNext use the final item directly, so they
	         * do not depend on this node's last field.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }

	            first = get(0).getFirst();
	            for(int i = 0; i < size()-1; i++) {
	                get(i).setNext(get(i+1).getFirst());
	            }

	            return first;
	        }

	        /**
	         * The final item's exit, read each time rather than cached.
	         */
	        public TaskGraph getLast() {
	            return get(size()-1).getLast();
	        }

	        public void setNext(TaskGraph next){
	            get(size()-1).setNext(next);
	        }

	        @Override
	        public ASTNode.ExprList clone() {
	            // Keeps the PriorityExprList subtype, so SystemProcesses can still find the copy
	            // by class name.
	            ASTNode.ExprList result = this instanceof PriorityExprList ? new ASTNode.PriorityExprList(this.getType()) : new ASTNode.ExprList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class Attribute extends ASTNode {
	        String id;String value;

	        public Attribute(int ttype, String id, String value) {
	            token = new CommonToken(ttype, "Attribute");
	            this.id = id; this.value=value;
	        }

	        public String getId() {
	            return id;
	        }

	        public String getValue() {
	            return value;
	        }

	        @Override
	        public ASTNode.Attribute clone() {
	            ASTNode.Attribute result = new ASTNode.Attribute(this.getType(), getId(), getValue());
	            result.addChild(getChild(0));
	            return result;
	        }
	    }

	    /**
	     * Transition probability weight: child 0 the attribute list, child 1 the weight
	     * expression.
	     */
	    public static class Probability extends ASTNode {

	        public Probability(int ttype) {
	            token = new CommonToken(ttype, "Probability");

	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        public Expression getProbabilityExpr() {
	            return  (Expression) getChild(1);
	        }

	        /**
	         * Weight expression closed by an End task, which becomes last.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            first = getProbabilityExpr().getFirst();
	            TaskGraph.End end = new TaskGraph.End();
	            last = getProbabilityExpr().getLast();
	            last.setNext(end);
	            end.setPrev(last);
	            last = end;

	            return this.first;
	        }

	        @Override
	        public ASTNode.Probability clone() {
	            ASTNode.Probability result = new ASTNode.Probability(this.getType());
	            result.addChild(getAttributes().clone());
	            result.addChild(getProbabilityExpr().clone());
	            return result;
	        }
	    }

	    /**
	     * One declared name with optional array sizes and initializer, found by class name; a
	     * first child with the reference token type marks a reference parameter.
	     */
	    public static class VarDef extends ASTNode {
	        String varName;
	        public VarDef(int ttype, String name) {
	            token=new CommonToken(ttype, "VarDef");
	            varName=name;
	        }
	        @Override
	        public VarDef clone() {
	            VarDef result = new VarDef(this.getType(), getName());

	            if (isReferenceParam()) {
	                result.addChild(getChild(0));
	            }

	            if (getArrayDecl() != null) {
	                result.addChild(getArrayDecl().clone());
	            }

	            if (getInitialiser() != null) {
	                result.addChild(getInitialiser().clone());
	            }

	            return result;
	        }

	        public String getName() {
	            return varName;
	        }

	        public ASTNode.ArrayDecl getArrayDecl() {
	            return (ArrayDecl) getNode(ArrayDecl.class.getSimpleName());
	        }

	        public ASTNode.Initialiser getInitialiser() {
	            return (Initialiser) getNode(Initialiser.class.getSimpleName());
	        }

	        /**
	         * Builds, in this order, the initializer's tasks, any range bound or struct tasks, any
	         * array size tasks and one DECL that is last; whichever part comes first is the entry
	         * and each later part is chained after the previous one's exit. The DECL gets scope,
	         * prefixes, type, array flag, reference flag and name. Example for int[0,9] x = 3:
	         * literal 3, then 0 and 9, then DECL x typed RANGE(0, 9) whose value is the literal.
	         */
	        public TaskGraph getFirst(DeclType type, EScopeType scopeType) {
	            if(first != null) {
	                return first;
	            }

	            // TODO: type info set in DECL, should map to token?
	            TaskGraph.DECL decl = new TaskGraph.DECL(scopeType);
	            ArrayDecl arrayDecl = getArrayDecl();
	            // Array sizes carried by the type, as from a typedef of an array, are appended to
	            // this definition's own sizes: a name declared x[2] whose type carries [3] gets
	            // sizes 2 then 3. The sizes are moved into this node's ArrayDecl.
	            ArrayDecl typeDefArray = (ArrayDecl)type.getNode(ArrayDecl.class.getSimpleName());

	            if (arrayDecl == null) {
	                arrayDecl = typeDefArray;
	            } else if (typeDefArray != null) {
	                for (Expression exp: typeDefArray) {
	                    arrayDecl.addChild(exp);
	                }
	            }

	            Initialiser initialiser = getInitialiser();

	            if(initialiser != null) {
	                // With array sizes the initializer is always lowered as a list, even for a
	                // single item, so the DECL's value is the LIST_END.
	                first = initialiser.getFirst(arrayDecl != null);
	                last = initialiser.getLast();
	                decl.setValue(last);
	            }

	            PrefixList prefixList = type.getPrefixes();
	            if (prefixList != null) {
	                decl.setPrefixList(prefixList.getPrefixes());
	            }

	            // The initializer's value is already set, so the type's own tasks below only add
	            // to the chain before the DECL.
	            TypeId typeId = type.getTypeId();

	            if(typeId instanceof  PrimitiveType) {
	                decl.setType(((PrimitiveType) typeId).getPrimitiveType());
	            }  else if(typeId instanceof Range) {
	                Range range = (Range) typeId;
	                if(first == null) {
	                    first = range.getFirst();
	                    last = range.getLast();
	                } else {
	                    last.setNext(range.getFirst());
	                    last = range.getLast();
	                }

	                TaskGraph.RANGE r = new TaskGraph.RANGE();
	                r.setMin(range.getMinExpression().getLast());
	                r.setMax(range.getMaxExpression().getLast());
	                decl.setType(r);

	            } else  if(typeId instanceof Struct) {
	                Struct struct = (Struct) typeId;

	                if(first == null) {
	                    first = struct.getFirst();
	                    last = struct.getLast();
	                } else {
	                    last.setNext(struct.getFirst());
	                    last = struct.getLast();
	                }

	                decl.setType(EScopeType.STRUCT);
	            }

	            // Array sizes are always lowered as a list, even for one dimension.
	            if (arrayDecl != null) {
	                // Add array init
	                if(first == null) {
	                    first = arrayDecl.getFirst(true);
	                    last = arrayDecl.getLast();
	                } else {
	                    last.setNext(arrayDecl.getFirst(true));
	                    last = arrayDecl.getLast();
	                }
	                decl.setArray(true);
	                // The DECL's previous is the size list's end, from which the array shape is
	                // read.
	                decl.setPrev(arrayDecl.getLast());
	                arrayDecl.setNext(decl);
	            }

	            // No initializer or range or array init: only 1 decl
	            if(first == null) {
	                first = decl;
	            } else {
	                // Else set decl as last
	                if(last !=null) {
	                    last.setNext(decl);
	                }
	            }

	            // The DECL is the last task in every case, which is what getLast casts to.
	            last = decl;
	            // TODO: make sure that struct works.
	            decl.setReference(isReferenceParam());
	            decl.setVarName(varName);
	            return first;
	        }

	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        public TaskGraph.DECL getLast() {
	            return (TaskGraph.DECL) last;
	        }

	        public boolean isReferenceParam() {
	            // 4 is the token type of the reference marker
	            return (getChildCount() > 0 && getChild(0).getType() == 4);
	        }
	    }

	    public static class VarDefList extends ASTList<VarDef> {
	        public VarDefList(int ttype) {
	            super(ttype, "VarDefList");
	        }

	        /**
	         * Lowers each name with the same type object and chains them in order.
	         */
	        public TaskGraph getFirst(DeclType type, EScopeType scopeType) {

	            if (first != null) {
	                return first;
	            }
	            first = get(0).getFirst(type, scopeType);

	            for(int i = 0; i < size() - 1; i++) {
	                get(i).setNext(get(i + 1).getFirst(type, scopeType));
	            }
	            return first;
	        }

	        public void setNext(TaskGraph next) {
	            get(size() - 1).setNext(next);
	        }

	        @Override
	        public ASTNode.VarDefList clone() {
	            ASTNode.VarDefList result = new ASTNode.VarDefList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.VarDef child = ((ASTNode.VarDef) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * A number of declarations of the same type, optionally followed by initialiser.
	     * Children: declType, varDefList.
	     */
	    public static class VarDecl extends ASTNode {
	        public VarDecl(int ttype) {
	            token=new CommonToken(ttype, "VarDecl");
	        }

	        /**
	         * The last name's DECL; getFirst must have run first.
	         */
	        public TaskGraph getLast() {
	            VarDefList list = getVarDefList();
	            return list.get(list.size()-1).getLast();
	        }

	        public DeclType getVarType() {
	            DeclType type = (DeclType)getChild(0);

	            // if the var type is a typeref, clone the original typedef
	            // and use that instead.
	            if (type.getTypeId() instanceof TypeRef) {
	                type = ((TypeRef)type.getTypeId()).getDeclType();
	            }

	            return type;
	        }

	        public VarDefList getVarDefList() {
	            return (VarDefList) getChild(1);
	        }

	        /**
	         * Each name is lowered with its own clone of the type, so range or struct tasks are
	         * built once per name: int[0,3] a, b evaluates the bounds twice, once before each
	         * DECL.
	         */
	        public TaskGraph getFirst(EScopeType scopeType) {
	            // TODO: setting prefix and type should be doing here and not
	            // in varDefDecl to avoid setting it repeatedly.

	            if (getChildCount() != 0 && first != null) {
	                return first;
	            }

	            DeclType type = getVarType();
	            VarDefList list = getVarDefList();
	            // Cloning keeps the cached tasks of one name's type from being reused for the
	            // next.
	            first = list.get(0).getFirst(type.clone(), scopeType);
	            for(int i = 0; i < list.size()-1; i++) {
	                list.get(i).setNext(list.get(i+1).getFirst(type.clone(), scopeType));
	            }
	            return first;
	        }

	        public void setNext(TaskGraph next){
	            VarDefList list =  getVarDefList();
	            list.get(list.size()-1).setNext(next);
	        }

	        @Override
	        public ASTNode.VarDecl clone() {
	            ASTNode.VarDecl result = new ASTNode.VarDecl(this.getType());
	            result.addChild(((DeclType) getChild(0)).clone());
	            result.addChild(((VarDefList) getChild(1)).clone());
	            return result;
	        }

	    }

	    /**
	     * Ordered list of variable declarations.
	     */
	    public static class VarDeclList extends ASTList<VarDecl>  implements Iterable<VarDecl>{

	        public VarDeclList(int ttype) {
	            super(ttype, "VarDeclList");
	        }

	        /**
	         * Chains each declaration's graph to the next. An empty list returns last, which
	         * setNext sets to the following task, so an empty list passes control through only
	         * when setNext came first.
	         */
	        public TaskGraph getFirst(EScopeType scopeType) {

	            if(getChildCount() != 0 && first != null) {
	                return first;
	            }

	            if (getChildCount() == 0) {
	                return last;
	            }

	            first = get(0).getFirst(scopeType);
	            for (int i=0; i<size() - 1; i++) {
	                get(i).setNext(get(i+1).getFirst(scopeType));
	            }

	            return first;
	        }

	        /**
	         * On an empty list next is kept in last, for getFirst and getLast to hand out.
	         */
	        public void setNext(TaskGraph next) {

	            if (size() == 0) {
	                last = next;
	            } else {
	                get(size() - 1).setNext(next);
	            }
	        }

	        @Override
	        public ASTNode.VarDeclList clone() {
	            ASTNode.VarDeclList result = new ASTNode.VarDeclList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.VarDecl child = ((ASTNode.VarDecl) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }

	        /**
	         * Without a stored last, falls back to the final declaration's DECL; an empty list
	         * returns whatever setNext stored.
	         */
	        public TaskGraph getLast() {
	            if(last == null && size() != 0) {
	                return get(size()-1).getLast();
	            }
	            return last;
	        }
	    }

	    /**
	     * Initialiser of a variable definition.
	     */
	    public static class Initialiser extends TaskList {

	        public Initialiser(int ttype) {
	            super(ttype, "Initialiser");
	        }

	        @Override
	        public ASTNode.Initialiser clone() {
	            ASTNode.Initialiser result = new ASTNode.Initialiser(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    public static class PlusOp extends BinaryOperator {

	        public PlusOp(Token token) {
	            super(token,"PlusOp", TaskGraph.EBinaryOp.PLUS);
	        }
	    }

	    public static class MultOp extends BinaryOperator {

	        public MultOp(Token token) {
	            super(token,"MultOp", TaskGraph.EBinaryOp.MULT);
	        }
	    }

	    public static class MinusOp extends BinaryOperator {

	        public MinusOp(Token token) {
	            super(token,"MinusOp", TaskGraph.EBinaryOp.MINUS);
	        }
	    }
	    public static class DivisionOp extends BinaryOperator {

	        public DivisionOp(Token token) {
	            super(token,"DivisionOp", TaskGraph.EBinaryOp.DIVISION);
	        }
	    }
	    public static class RemainderOp extends BinaryOperator {

	        public RemainderOp(Token token) {
	            super(token,"RemainderOp", TaskGraph.EBinaryOp.REMAINDER);
	        }
	    }

	    /**
	     * Reuses LogicalAndOp's short-circuit lowering with the AND shape.
	     */
	    public static class AndOp extends LogicalAndOp{

	        public AndOp(Token token) {
	            super(token);

	        }
	    }

	    /**
	     * Through LogicOrOp it reuses the short-circuit lowering with the OR shape.
	     */
	    public static class OrOp extends LogicOrOp{

	        public OrOp(Token token) {
	            super(token);
	        }
	    }

	    public static class LeftShiftOp extends BinaryOperator {

	        public LeftShiftOp(Token token) {
	            super(token,"LeftShiftOp", TaskGraph.EBinaryOp.LEFT_SHIFT);
	        }
	    }

	    public static class RightShiftOp extends BinaryOperator {

	        public RightShiftOp(Token token) {

	            super(token,"RightShiftOp", TaskGraph.EBinaryOp.RIGHT_SHIFT);
	        }
	    }

	    public static class LtOp extends BinaryOperator {

	        public LtOp(Token token) {
	            super(token,"LtOp", TaskGraph.EBinaryOp.LT);
	        }
	    }
	    public static class GtOp extends BinaryOperator {

	        public GtOp(Token token) {

	            super(token,"GtOp", TaskGraph.EBinaryOp.GT);
	        }
	    }

	    public static class MaxOp extends BinaryOperator {

	        public MaxOp(Token token) {
	            super(token,"MaxOp", TaskGraph.EBinaryOp.MAX);
	        }
	    }

	    public static class MinOp extends BinaryOperator {

	        public MinOp(Token token) {
	            super(token,"MinOp", TaskGraph.EBinaryOp.MIN);
	        }
	    }

	    public static class LtEqualOp extends BinaryOperator {

	        public LtEqualOp(Token token) {

	            super(token,"LtEqualOp", TaskGraph.EBinaryOp.LT_EQUAL);
	        }
	    }

	    public static class GtEqualOp  extends BinaryOperator {

	        public GtEqualOp(Token token) {

	            super(token,"GtEqualOp", TaskGraph.EBinaryOp.GT_EQUAL);
	        }
	    }

	    public static class EqualOp extends BinaryOperator {

	        public EqualOp(Token token) {

	            super(token,"EqualOp", TaskGraph.EBinaryOp.EQUAL);
	        }
	    }

	    public static class NotEqualOp extends BinaryOperator {

	        public NotEqualOp(Token token) {

	            super(token,"NotEqualOp", TaskGraph.EBinaryOp.NOT_EQUAL);
	        }
	    }

	    public static class BitwiseAndOp extends BinaryOperator {

	        public BitwiseAndOp(Token token) {
	            super(token,"BitwiseAndOp", TaskGraph.EBinaryOp.BITWISE_AND);
	        }
	    }
	    public static class BitwiseExclOrOp extends BinaryOperator {

	        public BitwiseExclOrOp(Token token) {
	            super(token,"BitwiseExclOrOp", TaskGraph.EBinaryOp.BITWISE_EXCL_OR);
	        }
	    }

	    public static class BitwiseInclOrOp extends BinaryOperator {

	        public BitwiseInclOrOp(Token token) {
	            super(token,"BitwiseInclOrOp", TaskGraph.EBinaryOp.BITWISE_INCL_OR);
	        }
	    }

	    /**
	     * Short-circuit logical AND; LogicOrOp extends it and shares its getFirst.
	     */
	    public static class LogicalAndOp extends BinaryOperator {

	        public LogicalAndOp(Token token) {
	            super(token,"LogicalAndOp", TaskGraph.EBinaryOp.LOGIC_AND);
	        }

	        protected LogicalAndOp(Token token, String opName, TaskGraph.EBinaryOp op) {
	            super(token, opName, op);
	        }

	        /**
	         * The right operand is reached only through the IF's true branch (its false branch for
	         * an OR). Its next leads directly to the AND, whose left side is the IF.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null){
	                return first;
	            }

	            Expression exp1 = getLeftHandExpression();
	            Expression exp2 = getRightHandExpression();

	            first = exp1.getFirst();
	            TaskGraph.IF ifTask = new TaskGraph.IF();
	            exp1.setNext(ifTask);
	            ifTask.setPrev(exp1.getLast());
	            // The runtime class picks the shape, so any subclass of LogicOrOp is lowered as
	            // OR.
	            boolean or = this instanceof LogicOrOp;
	            TaskGraph.BinaryOp binaryOp = new TaskGraph.BinaryOp();
	            binaryOp.setBinaryOp(or ? TaskGraph.EBinaryOp.LOGIC_OR : TaskGraph.EBinaryOp.LOGIC_AND);
	            // Example a || b: Load a, IF; true goes straight to the LOGIC_OR task, false
	            // evaluates Load b and reaches the same task, which reads the IF and b's result.
	            ifTask.setTrue(or ? binaryOp : exp2.getFirst());
	            if (or)
	                ifTask.setFalse(exp2.getFirst());
	            ifTask.setNext(binaryOp);
	            binaryOp.setLeft(ifTask);
	            binaryOp.setRight(exp2.getLast());
	            exp2.setNext(binaryOp);
	            last = binaryOp;
	            return first;

	        }

	    }

	    public static class ImplyOp extends BinaryOperator {

	        public ImplyOp(Token token) {
	            super(token,"ImplyOp", TaskGraph.EBinaryOp.IMPLY);
	        }
	    }

	    public static class LogicOrOp extends LogicalAndOp {

	        public LogicOrOp(Token token) {

	            super(token,"LogicOrOp", TaskGraph.EBinaryOp.LOGIC_OR);
	        }
	    }

	    public static class PostIncrement extends UnaryOperator {

	        public PostIncrement(int ttype) {
	            super(ttype,"PostIncrement", TaskGraph.EUnaryOp.POSTFIX_INCREMENT);
	        }
	    }

	    public static class PostDecrement extends UnaryOperator {

	        public PostDecrement(int ttype) {

	            super(ttype,"PostDecrement", TaskGraph.EUnaryOp.POSTFIX_DECREMENT);
	        }
	    }

	    public static class PreIncrementOp extends UnaryOperator {

	        public PreIncrementOp(int ttype) {
	            super(ttype,"PreIncrement", TaskGraph.EUnaryOp.PREFIX_INCREMENT);
	        }
	    }

	    public static class PreDecrementOp extends UnaryOperator {

	        public PreDecrementOp(int ttype) {

	            super(ttype,"PreDecrement", TaskGraph.EUnaryOp.PREFIX_DECREMENT);
	        }
	    }

	    public static class UnaryMinusOp extends UnaryOperator {

	        public UnaryMinusOp(Token token) {

	            super(token,"UnaryMinus", TaskGraph.EUnaryOp.MINUS);
	        }
	    }

	    public static class UnaryPlusOp extends UnaryOperator {

	        public UnaryPlusOp(Token token) {

	            super(token,"UnaryPlus", TaskGraph.EUnaryOp.PLUS);
	        }
	    }

	    public static class SignalReceived extends UnaryOperator {

	        public SignalReceived(int ttype) {
	            super(ttype, "SignalReceived", TaskGraph.EUnaryOp.SIGNAL_RECEIVED);

	        }
	    }

	    public static class UnaryNotOp extends UnaryOperator {

	        public UnaryNotOp(Token token) {

	            super(token,"UnaryNot", TaskGraph.EUnaryOp.NOT);
	        }


	    }

	    /**
	     * Transition synchronisation: an optional attribute list and a SyncExpr, both found by
	     * class name; inputText keeps the source text.
	     */
	    public static class Synchronisation extends ASTNode {

	        String inputText;
	        public Synchronisation(int ttype, String inputText) {
	            token = new CommonToken(ttype, "Synchronisation");
	            this.inputText = inputText;
	        }

	        /**
	         * SyncExpr graph closed by an End task, which becomes last.
	         */
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }

	            this.first =getSyncExpr().getFirst();
	            TaskGraph.End end = new TaskGraph.End();
	            last = getSyncExpr().getLast();
	            last.setNext(end);
	            end.setPrev(last);
	            last = end;

	            return this.first;
	        }

	        public ASTNode.SyncExpr getSyncExpr() {
	            return (elteto.ast.ASTNode.SyncExpr) getNode(elteto.ast.ASTNode.SyncExpr.class.getSimpleName());
	        }

	        public elteto.ast.ASTNode.AttributeList getAttributeList() {
	            return (elteto.ast.ASTNode.AttributeList) getNode(elteto.ast.ASTNode.AttributeList.class.getSimpleName());
	        }

	        public String getInputText() {
	            return inputText;
	        }

	        @Override
	        public ASTNode.Synchronisation clone() {
	            ASTNode.Synchronisation result = new ASTNode.Synchronisation(this.getType(), getInputText());
	            if (getAttributeList() != null) {
	                result.addChild(getAttributeList().clone());
	            }

	            if (getSyncExpr() != null) {
	                result.addChild(getSyncExpr().clone());
	            }

	            return result;
	        }
	    }

	    /**
	     * Send or receive on a channel expression held as child 0.
	     */
	    public static class SyncExpr extends Expression {

	        /**
	         * Direction written into the SYNC task.
	         */
	        ESync syncType;
	        String inputText;
	        public SyncExpr(int  ttype,ESync type, String inputText) {
	            super(ttype,"Recv");
	            syncType = type;
	            this.inputText = inputText;
	        }

	        public  Expression getExpression(){
	            return (Expression) getChild(0);
	        }

	        /**
	         * A SYNC task carrying the direction, then the channel expression. last is the
	         * channel's result, so a following task is chained after the channel, not after SYNC.
	         */
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }

	            TaskGraph.SYNC sync = new TaskGraph.SYNC();
	            sync.setSyncType(syncType);
	            sync.setNext(getExpression().getFirst());
	            last = getExpression().getLast();
	            first = sync;
	            return first;
	        }

	        public ESync getSyncType() {
	            return syncType;
	        }

	        public String getInputText() {
	            return inputText;
	        }

	        @Override
	        public ASTNode.SyncExpr clone() {
	            ASTNode.SyncExpr result = new ASTNode.SyncExpr(this.getType(), syncType, inputText);
	            result.addChild(getExpression().clone());
	            return result;
	        }
	    }

	    public static class ChannelExpr extends ASTNode {

	        public ChannelExpr(int ttype) {
	            token = new CommonToken(ttype, "ChannelExpr");
	        }

	        public Expression getExpression() {
	            return (Expression) getChild(0);
	        }

	        /**
	         * Channel expression closed by an End task, which becomes last.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            first = getExpression().getFirst();

	            last = getExpression().getLast();
	            TaskGraph.End end = new TaskGraph.End();
	            last.setNext(end);
	            end.setPrev(last);
	            last = end;

	            return first;
	        }

	        @Override
	        public ASTNode clone() {
	            // TODO: implement this

	            System.out.println("ChannelExpr.clone() stub invoked");
	            return null;
	        }
	    }

	    public static class Color extends ASTNode {

	        String value;

	        public Color(int ttype, String value) {
	            token = new CommonToken(ttype, "Color");
	            this.value = value;
	        }

	        @Override
	        public String toString() {
	            return value;
	        }

	        @Override
	        public ASTNode.Color clone() {
	            ASTNode.Color result = new ASTNode.Color(this.getType(), value);
	            return result;
	        }
	    }

	    /**
	     * Member access left.memberId, with the left side as child 0.
	     */
	    public static class QualifiedAcess extends Expression {

	        String memberId;

	        public QualifiedAcess(int ttype, String memberId) {
	            super(ttype,"QualifiedAcess");
	            this.memberId = memberId;
	        }

	        public Expression getLeftExpression() {
	            return (Expression) getChild(0);
	        }

	        /**
	         * Evaluates the left side, then a QUALIFIED_ACCESS task naming the member, with the
	         * left result as previous; that task is last. Example s.x: Load s, then
	         * QUALIFIED_ACCESS x.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }

	            TaskGraph.QUALIFIED_ACCESS qualifiedAccess = new TaskGraph.QUALIFIED_ACCESS();
	            // TODO: for now fill left of ., later maybe use linked list of symboltables
	            first = getLeftExpression().getFirst();
	            getLeftExpression().setNext(qualifiedAccess);
	            qualifiedAccess.setMemberId(memberId);
	            qualifiedAccess.setPrev(getLeftExpression().getLast());
	            last = qualifiedAccess;
	            return first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.QualifiedAcess clone() {
	            ASTNode.QualifiedAcess result = new ASTNode.QualifiedAcess(this.getType(), memberId);
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * ArrayAccess.
	     */
	    public static class ArrayAccess extends Expression {

	        public ArrayAccess(int ttype) {
	            super(ttype,"ArrayAccess");
	        }

	        public Expression getLeftExpression() {
	            return (Expression) getChild(0);
	        }

	        public Expression getIndex() {
	            return (Expression) getChild(1);
	        }

	        /**
	         * The index is evaluated before the array expression. ARRAY_ACCESS reads the index
	         * result and takes the array's result as previous, and becomes last. Example a[i + 1]:
	         * Load i, 1, PLUS, Load a, ARRAY_ACCESS.
	         */
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }
	            TaskGraph.ARRAY_ACCESS arrayAccess = new TaskGraph.ARRAY_ACCESS();
	            first = getIndex().getFirst();
	            getIndex().setNext(getLeftExpression().getFirst());
	            arrayAccess.setIndex(getIndex().getLast());
	            getLeftExpression().setNext(arrayAccess);

	            arrayAccess.setPrev(getLeftExpression().getLast());
	            last = arrayAccess;
	            return first;
	        }
	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.ArrayAccess clone() {
	            ASTNode.ArrayAccess result = new ASTNode.ArrayAccess(getType());
	            result.addChild(getLeftExpression().clone());
	            result.addChild(getIndex().clone());
	            return result;
	        }
	    }

	    /**
	     * Assignment expression: child 0 the AssignOp, child 1 the target and child 2 the value.
	     */
	    public static class AssignmentStmt extends Expression {

	        public AssignmentStmt(int ttype) {
	            super(ttype,"AssignmentOp");

	        }
	        /**
	         * Token type of the AssignOp child.
	         */
	        public int getOperatorType() {
	            return getChild(0).getType();
	        }

	        /**
	         * Maps a compound assignment to its arithmetic opcode; plain ASSIGN has no match and
	         * throws.
	         */
	        private static TaskGraph.EBinaryOp getBinaryOp(TaskGraph.EAssignOp assignOp) {
	            switch (assignOp) {
	                case MULT_ASSIGN:
	                    return TaskGraph.EBinaryOp.MULT;

	                case DIVIDE_ASSIGN:
	                    return TaskGraph.EBinaryOp.DIVISION;

	                case REMAINDER_ASSIGN:
	                    return TaskGraph.EBinaryOp.REMAINDER;

	                case PLUS_ASSIGN:
	                    return TaskGraph.EBinaryOp.PLUS;

	                case MINUS_ASSIGN:
	                    return TaskGraph.EBinaryOp.MINUS;

	                case LEFT_SHIFT_ASSIGN:
	                    return TaskGraph.EBinaryOp.LEFT_SHIFT;

	                case RIGHT_SHIFT_ASSIGN:
	                    return TaskGraph.EBinaryOp.RIGHT_SHIFT;

	                case BITWISE_AND_ASSIGN:
	                    return TaskGraph.EBinaryOp.BITWISE_AND;

	                case BITWISE_XOR_ASSIGN:
	                    return TaskGraph.EBinaryOp.BITWISE_EXCL_OR;

	                case BITWISE_OR_ASSIGN:
	                    return TaskGraph.EBinaryOp.BITWISE_INCL_OR;

	                default:
	                    throw new RuntimeException("Unsupported assignOp " + assignOp);
	            }
	        }

	        public Expression getRightExpression() {

	            return (Expression) getChild(2);
	        }

	        public Expression getLeftExpression() {

	            return (Expression) getChild(1);

	        }

	        /**
	         * Evaluates the right side before the left. The Store takes the right result as its
	         * value, the left result as previous and the operator's kind, and becomes last.
	         * Example x += 2: literal 2, Load x, Store PLUS_ASSIGN.
	         */
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }
	            // handle <ID> <assignment_ops> <expr>
	            TaskGraph.Store store = new TaskGraph.Store();
	            last = store;

	            // Value first, so the target is loaded just before the store that writes it.
	            first = getRightExpression().getFirst();
	            getRightExpression().setNext(getLeftExpression().getFirst());

	            store.setRight(getRightExpression().getLast());
	            // The AssignOp subclass supplies the kind: ASSIGN for plain = or a compound form
	            // such as PLUS_ASSIGN.
	            store.setAssignOp(((AssignOp)getChild(0)).getAssignmentOp());
	            getLeftExpression().setNext(store);

	            store.setPrev(getLeftExpression().getLast());
	            return first;
	        }
	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.AssignmentStmt clone() {
	            ASTNode.AssignmentStmt result = new ASTNode.AssignmentStmt(getType());
	            result.addChild(((AssignOp) getChild(0)).clone());
	            result.addChild(getLeftExpression().clone());
	            result.addChild(getRightExpression().clone());
	            return result;
	        }
	    }


	    public static class ArgumentList extends TaskList {

	        public ArgumentList(int ttype) {
	            super(ttype, "ArgumentList");
	        }

	        @Override
	        public ASTNode.ArgumentList clone() {
	            ASTNode.ArgumentList result = new ASTNode.ArgumentList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Base for query properties; each subclass must lower itself through getFirst.
	     */
	    public abstract static class Property extends ASTNode {

	        public abstract TaskGraph getFirst();

	    }

	    /**
	     * Select binding: child 0 the bound name's token, child 1 its type. It adds no tasks and
	     * its setNext throws, so lowering a SelectList with more than one binding throws.
	     */
	    public static class SelectDecl extends ASTNode {

	        public SelectDecl(int ttype) {
	            token = new CommonToken(ttype, "SelectDecl");
	            System.err.println("Warning! Select is not supported.");
	        }

	        public void setNext(TaskGraph next) {
	            throw new RuntimeException("Select is not supported.");
	        }

	        public TaskGraph getFirst() {
	            return null;
	        }

	        public String getId() {
	            return getChild(0).getText();
	        }

	        public DeclType getSelectType(){
	            return (DeclType) getChild(1);
	        }

	        @Override
	        public ASTNode.SelectDecl clone() {
	            ASTNode.SelectDecl result = new ASTNode.SelectDecl(this.getType());
	            result.addChild(getChild(0));
	            result.addChild(((DeclType) getChild(1)).clone());
	            return result;
	        }
	    }

	    /**
	     * Transition select: child 0 the attribute list, child 1 the list of bindings.
	     */
	    public static class Select extends ASTNode {
	        String inputText;

	        public Select(int ttype, String inputText) {
	            token = new CommonToken(ttype, "Select");
	            this.inputText = inputText;
	        }

	        public AttributeList getAttributes() {
	            return (AttributeList) getChild(0);
	        }

	        public SelectList getSelectList() {
	            return (SelectList) getChild(1);
	        }

	        /**
	         * Caches the list's entry, which is null because bindings produce no tasks, so the
	         * list is looked at again on each call.
	         */
	        public TaskGraph getFirst() {

	            if (first == null) {
	                first = getSelectList().getFirst();
	            }
	            return first;
	        }

	        public String getInputText() {
	            return inputText;
	        }

	        @Override
	        public ASTNode.Select clone() {
	            ASTNode.Select result = new ASTNode.Select(this.getType(), getInputText());

	            result.addChild(((AttributeList) getChild(0)).clone());
	            result.addChild(((SelectList) getChild(1)).clone());
	            return result;
	        }
	    }

	    public static class SelectList extends ASTList<SelectDecl> {

	        public SelectList(int ttype) {
	            super(ttype, "SelectList");
	        }

	        /**
	         * Reads get(0) at once, so it needs at least one binding.
	         */
	        public TaskGraph getFirst(){

	            if (first != null) {
	                return first;
	            }
	            first = get(0).getFirst();
	            for (int i=0; i<size() - 1; i++) {
	                get(i).setNext(get(i+1).getFirst());
	            }

	            return first;
	        }

	        public void setNext(TaskGraph next) {
	            get(size() - 1).setNext(next);
	        }

	        @Override
	        public ASTNode.SelectList clone() {
	            ASTNode.SelectList result = new ASTNode.SelectList(this.getType());

	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.SelectDecl child = ((ASTNode.SelectDecl) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Root node: children by position are the global declarations, the template list and the
	     * system part.
	     */
	    public static class UppaalXmlFile extends ASTNode {

	        /**
	         * Key of the global chain in the task-graph map; 0, below every id declarationID hands
	         * out.
	         */
	        int globalScopeID = 0;

	        public UppaalXmlFile(int ttype) {
	            token = new CommonToken(ttype, "UppaalXmlFile");
	        }
	        
	        @Override
            public ASTNode.UppaalXmlFile clone() {
                ASTNode.UppaalXmlFile result = new ASTNode.UppaalXmlFile(this.getType());
                result.addChild(getGlobalDeclarations().clone());
                result.addChild(getTemplates().clone());
                result.addChild(getSystemDeclarations().clone());
                return result;
            }

	        public DeclList getGlobalDeclarations() {
	            return (DeclList) getChild(0);
	        }

	        public TemplateList getTemplates() {
	            return (TemplateList) getChild(1);
	        }

	        public SystemDecl getSystemDeclarations() {
	            return (SystemDecl) getChild(2);
	        }


	        /**
	         * Global variable declarations in GLOBAL scope, followed by the system part; with no
	         * global variables the system part alone is the entry. The result is cached.
	         */
	        public TaskGraph getFirst() {
	            if (first == null) {
	                first = getGlobalDeclarations().getFirst(EScopeType.GLOBAL);

	                if(first != null) {
	                    getGlobalDeclarations().setNext(getSystemDeclarations().getFirst());
	                } else {
	                    first = getSystemDeclarations().getFirst();
	                }
	            }
	            return first;
	        }

	        /**
	         * Null until the first getAllTaskGraphs call; after that the same map is returned.
	         */
	        HashMap<Integer, TaskGraph> taskGraphs = null;

	        /**
	         * Assigns the shared symbolTable, then builds and caches a map from scope id to entry
	         * task: 0 for the global and system chain, then each global function, each system
	         * function and each template with its functions. Later calls only reassign the static
	         * field and return the same map.
	         */
	        public HashMap<Integer, TaskGraph> getAllTaskGraphs(SymbolTable symbolTable) {
	            ASTNode.symbolTable = symbolTable;

	            if (taskGraphs == null) {
	                taskGraphs = new HashMap<Integer, TaskGraph>();
	                // Lowered first; SystemDecl.getFirst enters and leaves the system scope
	                // itself.
	                taskGraphs.put(globalScopeID, getFirst());

	                // Each Function.getFirst enters its own scope, so global functions need
	                // nothing entered here.
	                for (Function function: getGlobalDeclarations().getFunctionList()) {
	                    taskGraphs.put(function.getScopeId(), function.getFirst());
	                }

	                // System functions are lowered while the system scope is entered, then it is
	                // left again.
	                symbolTable.enterScope(getSystemDeclarations().getScopeId());

	                if (getSystemDeclarations().getFunctionList() != null) {
	                    for (Function function: getSystemDeclarations().getFunctionList()) {
	                        taskGraphs.put(function.getScopeId(), function.getFirst());
	                    }
	                }

	                symbolTable.endScope();

	                // template.getFirst enters and leaves its own scope; the scope is entered
	                // again afterwards so its functions are lowered inside it.
	                for (Template template: getTemplates()) {
	                    taskGraphs.put(template.scopeId, template.getFirst());
	                    symbolTable.enterScope(template.scopeId);

	                    if (template.getFunctionList() != null) {
	                        for (Function function: template.getFunctionList()) {
	                            taskGraphs.put(function.getScopeId(), function.getFirst());
	                        }
	                    }

	                    symbolTable.endScope();
	                }
	            }

	            return taskGraphs;
	        }

	        public int getScopeId() {
	            return globalScopeID;
	        }
	    }

	    /**
	     * Instance name on the left of a named instantiation.
	     */
	    public static class TemplateDef extends ASTNode {

	        String name;

	        public TemplateDef(int ttype, String name) {
	            token = new CommonToken(ttype, "TemplateDef");
	            this.name = name;
	        }

	        public String getName() {
	            return name;
	        }

	        @Override
	        public ASTNode.TemplateDef clone() {
	            ASTNode.TemplateDef result = new ASTNode.TemplateDef(this.getType(), this.getName());
	            return result;
	        }

	    }

	    public static class TemplateList extends ASTList<Template> {

	        public TemplateList(int ttype) {
	            super(ttype, "TemplateList");
	        }

	        @Override
	        public ASTNode.TemplateList clone() {
	            ASTNode.TemplateList result = new ASTNode.TemplateList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Template child = ((ASTNode.Template) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * TemplateRef.
	     *
	     * TemplateRef example: pricerControl(myPricer);
	     */
	    public static class TemplateRef extends ASTNode {

	        String name;

	        public TemplateRef(int ttype, String name) {
	            token = new CommonToken(ttype, "TemplateRef");
	            this.name = name;
	        }

	        public String getName() {
	            return name;
	        }

	        public ArgumentList getArgumentList() {
	            return (ArgumentList) getChild(0);
	        }

	        @Override
	        public ASTNode.TemplateRef clone() {
	            ASTNode.TemplateRef result = new ASTNode.TemplateRef(this.getType(), this.getName());
	            result.addChild(getArgumentList().clone());
	            return result;
	        }

	    }

	    /**
	     * Access through a template: child 0 the list of index expressions, child 1 the VarRef
	     * being accessed.
	     */
	    public static class TemplateAccess extends Expression {

	        public TemplateAccess(int ttype) {
	            super(ttype,"TemplateAccess");
	        }

	        public ExprList getExprList() {
	            return (ExprList) getChild(0);
	        }

	        public VarRef getVarRef() {
	            return (VarRef) getChild(1);
	        }

	        /**
	         * Builds the index list as LIST_START, each expression with a LIST_ITEM, then
	         * LIST_END, followed by the referenced variable, whose previous is LIST_END; last is
	         * the variable's result. Not cached, so each call builds new wrapper tasks.
	         */
	        @Override
	        public TaskGraph getFirst() {

	            ExprList exprList = getExprList();
	            TaskGraph.LIST_START listStart = new TaskGraph.LIST_START();
	            first = listStart;

	            listStart.setNext(exprList.get(0).getFirst());
	            TaskGraph.LIST_ITEM item = new TaskGraph.LIST_ITEM();
	            exprList.get(0).setNext(item);
	            item.setPrev(exprList.get(0).getLast());
	            for(int i = 1; i < exprList.size(); i++) {
	                item.setNext(exprList.get(i).getFirst());
	                item = new TaskGraph.LIST_ITEM();
	                exprList.get(i).setNext(item);
	                item.setPrev(exprList.get(i).getLast());
	            }

	            TaskGraph.LIST_END listEnd = new TaskGraph.LIST_END();
	            item.setNext(listEnd);
	            VarRef varRef = getVarRef();
	            listEnd.setNext(varRef.getFirst());
	            varRef.setPrev(listEnd);
	            last = varRef.getLast();

	            return first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.TemplateAccess clone() {
	            ASTNode.TemplateAccess result = new ASTNode.TemplateAccess(this.getType());
	            return result;
	        }
	    }

	    /**
	     * Boolean constant.
	     */
	    public static class BooleanLiteral extends Expression {

	        /**
	         * Stored as 1 for true and 0 for false; clone turns any nonzero value back into true.
	         */
	        int value;
	        public BooleanLiteral(int ttype, boolean value) {
	            super(ttype, "BooleanLiteral");
	            this.value = value ? 1 : 0;
	        }

	        public int getLiteralValue() {
	            return value;
	        }

	        /**
	         * Caches through last rather than first, so first stays null; the one task returned is
	         * both entry and exit.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(last != null) {
	                return last;
	            }
	            TaskGraph.BooleanLiteral literal = new TaskGraph.BooleanLiteral();
	            literal.setValue(value);
	            last = literal;
	            return last;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public ASTNode.BooleanLiteral clone() {
	            ASTNode.BooleanLiteral result = new ASTNode.BooleanLiteral(this.getType(), getLiteralValue() != 0);
	            return result;
	        }

	    }

	    /**
	     * Integer constant.
	     */
	    public static class IntegerLiteral extends Expression {

	        Integer value;
	        public IntegerLiteral(int ttype, int value) {
	            super(ttype,"IntegerLiteral");
	            this.value = value;
	        }

	        public Integer getLiteralValue() {
	            return value;
	        }

	        /**
	         * One IntLiteral task that is both entry and exit.
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }
	            TaskGraph.IntLiteral literal = new TaskGraph.IntLiteral();
	            literal.setValue(value);
	            first = literal;
	            last = literal;
	            return first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public TaskGraph getLast() {
	            return last;
	        }

	        @Override
	        public String toString() {
	            return value.toString();
	        }

	        @Override
	        public ASTNode.IntegerLiteral clone() {
	            ASTNode.IntegerLiteral result = new ASTNode.IntegerLiteral(this.getType(), getLiteralValue());
	            return result;
	        }
	    }

	    public static class DoubleLiteral extends Expression {

	        Double value;

	        /**
	         * A null text gives 0.0; any other text goes through Double.valueOf, which throws
	         * NumberFormatException when it is not a number.
	         */
	        public DoubleLiteral(int ttype, String value) {
	            super(ttype,"DoubleLiteral");
	            this.value = (value == null) ? 0.0 : Double.valueOf(value);
	        }

	        public DoubleLiteral(int ttype, Double value) {
	            super(ttype,"DoubleLiteral");
	            this.value = value;
	        }


	        public Double getLiteralValue() {
	            return value;
	        }

	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }
	            TaskGraph.IntLiteral literal = new TaskGraph.IntLiteral();
	            literal.setValue(value);
	            first = literal;
	            last = literal;
	            return first;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public TaskGraph getLast() {
	            return last;
	        }

	        @Override
	        public String toString() {
	            return value.toString();
	        }

	        @Override
	        public ASTNode.DoubleLiteral clone() {
	            ASTNode.DoubleLiteral result = new ASTNode.DoubleLiteral(this.getType(), getLiteralValue());
	            return result;
	        }
	    }

	    public static class Target extends ASTNode {

	        public Target(int ttype) {
	            token = new CommonToken(ttype, "Target");
	        }

	        public LocRef getLocRef() {
	            return (LocRef)getChild(0);
	        }

	        @Override
	        public ASTNode.Target clone() {
	            ASTNode.Target result = new ASTNode.Target(this.getType());
	            result.addChild(((ASTNode.LocRef)getChild(0)).clone());
	            return result;
	        }
	    }

	    public static class LocRef extends ASTNode {

	        String id;

	        public LocRef(int ttype, String id) {
	            token = new CommonToken(ttype, "LocRef");
	            this.id = id;
	        }

	        public String getLocationID() {
	            return id;
	        }

	        @Override
	        public ASTNode.LocRef clone() {
	            ASTNode.LocRef result = new ASTNode.LocRef(this.getType(), getLocationID());
	            return result;
	        }
	    }

	    public static class Prime extends ASTNode {

	        public Prime(Token token) {
	            this.token = token;
	        }

	        @Override
	        public ASTNode.Prime clone() {
	            ASTNode.Prime result = new ASTNode.Prime(getToken());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Plain assignment operator; each subclass overrides getAssignmentOp for one compound
	     * form.
	     */
	    public static class AssignOp extends ASTNode {
	        public AssignOp(Token opToken) {
	            token = opToken;
	        }

	        /**
	         * ASSIGN here; AssignmentStmt writes this kind into its Store task.
	         */
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.ASSIGN;
	        }

	        /**
	         * Reflective copy through the subclass's public Token constructor, which each subclass
	         * here declares; any reflective failure returns null.
	         */
	        @Override
	        public AssignOp clone() {
	            ASTNode.AssignOp result = null;
	            try {
	                Class clazz = this.getClass();
	                Constructor ctor = clazz.getConstructor(Token.class);
	                result =  (ASTNode.AssignOp) ctor.newInstance(getToken());
	                return result;

	            }catch (Exception e){
	                return null;
	            }
	        }
	    }

	    public static class MultAssignOp extends  AssignOp {

	        public MultAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.MULT_ASSIGN;
	        }
	    }

	    public static class RemainderAssignOp extends  AssignOp {

	        public RemainderAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.REMAINDER_ASSIGN;
	        }
	    }

	    public static class MinusAssignOp extends  AssignOp {

	        public MinusAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.MINUS_ASSIGN;
	        }
	    }

	    public static class LeftShiftAssignOp extends  AssignOp {

	        public LeftShiftAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.LEFT_SHIFT_ASSIGN;
	        }
	    }

	    public static class PlusAssignOp extends  AssignOp {

	        public PlusAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.PLUS_ASSIGN;
	        }
	    }

	    public static class DivideAssignOp extends  AssignOp {

	        public DivideAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.DIVIDE_ASSIGN;
	        }
	    }

	    public static class BitwiseXorAssignOp extends  AssignOp {

	        public BitwiseXorAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.BITWISE_XOR_ASSIGN;
	        }
	    }

	    public static class BitwiseOrAssignOp extends  AssignOp {

	        public BitwiseOrAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.BITWISE_OR_ASSIGN;
	        }
	    }

	    public static class BitwiseAndAssignOp extends  AssignOp {

	        public BitwiseAndAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.BITWISE_AND_ASSIGN;
	        }
	    }

	    public static class RightShiftAssignOp extends  AssignOp {

	        public RightShiftAssignOp(Token token) {
	            super(token);
	        }

	        @Override
	        public TaskGraph.EAssignOp getAssignmentOp() {
	            return TaskGraph.EAssignOp.RIGHT_SHIFT_ASSIGN;
	        }
	    }

	    /**
	     * Reference to a name, which is either a variable or a type definition.
	     */
	    public static class VarRef extends Expression {
	        String id;

	        public VarRef(int ttype, String id) {
	            super(ttype, "VarRef");
	            this.id = id;
	        }

	        public String getId() {
	            return id;
	        }
	        /**
	         * A name that is a typedef in the current scope lowers to a clone of its type; for a
	         * range that is min, max and a RANGE task, which is last, and for any other typedef
	         * first stays null. Any other name becomes a single Load. Example: a typedef of
	         * int[0,5] makes a reference to it yield 0, 5, RANGE(0, 5).
	         */
	        @Override
	        public TaskGraph getFirst() {
	            if(first != null) {
	                return first;
	            }

	            // Checked against the scope current at call time, so the same name can lower
	            // differently in different scopes.
	            if (symbolTable.currentScope.isTypeDef(id)) {
	                DeclType type = symbolTable.currentScope.getTypeDef(id).clone().getRealDeclType();
	                TypeId typeId = type.getTypeId();
	                if(typeId instanceof Range) {
	                    Range range = (Range) typeId;
	                    first = range.getFirst();
	                    last = range.getLast();
	                    TaskGraph.RANGE r = new TaskGraph.RANGE();
	                    r.setMin(range.getMinExpression().getLast());
	                    r.setMax(range.getMaxExpression().getLast());
	                    range.setNext(r);
	                    last = r;
	                }
	            } else {
	                // A variable reference is one Load task, both entry and exit.
	                TaskGraph.Load load=new TaskGraph.Load();
	                load.setVarName(getId());

	                last = load;
	                first = load;
	            }
	            return first;
	        }

	        /**
	         * Sets previous on the exit task; getFirst must have run first.
	         */
	        public void setPrev(TaskGraph prev) {
	            last.setPrev(prev);
	        }

	        @Override
	        public TaskGraph getLast() {
	            return last;
	        }

	        @Override
	        public void setNext(TaskGraph next) {
	            last.setNext(next);
	        }

	        @Override
	        public String toString() {
	            return id;
	        }

	        @Override
	        public ASTNode.VarRef clone() {
	            ASTNode.VarRef result = new ASTNode.VarRef(this.getType(), getId());
	            return result;
	        }

	    }

	    /**
	     * Base of type nodes; clone must return a TypeId so DeclType.clone can copy child 0.
	     */
	    abstract public static class TypeId extends ASTNode {

	        public TypeId(int ttype, String name) {

	            token = new CommonToken(ttype, name);

	        }

	        @Override
	        public abstract TypeId clone();
	    }

	    /**
	     * Declaration type: type id, optional prefixes and optional array declaration.
	     */
	    public static class DeclType extends Expression {

	        public DeclType(int ttype) {
	            super(ttype, "DeclType");
	        }

	        public PrefixList getPrefixes() {
	            return (PrefixList) getNode(PrefixList.class.getSimpleName());
	        }

	        /**
	         * The type id is always child 0; prefixes and array sizes are found by class name.
	         */
	        public TypeId getTypeId() {

	            return  (TypeId)getChild(0);
	        }

	        public ArrayDecl getArrayDecl() {

	            return (ArrayDecl) getNode(ArrayDecl.class.getSimpleName());
	        }

	        @Override
	        public ASTNode.DeclType clone() {
	            ASTNode.DeclType result = new ASTNode.DeclType(this.getType());
	            result.addChild(getTypeId().clone());

	            if (getPrefixes() != null) {
	                result.addChild(getPrefixes().clone());
	            }

	            if (getArrayDecl() != null) {
	                result.addChild(getArrayDecl().clone());
	            }

	            return result;
	        }

	        /**
	         * Resolves one typedef level through the current scope and returns a clone; a type not
	         * named through a typedef is returned as itself, not copied.
	         */
	        public DeclType getRealDeclType() {
	            DeclType type = this;
	            if(type.getTypeId() instanceof TypeRef) {
	                type = ((TypeRef) type.getTypeId()).getDeclType();
	                // TODO: should we set array decl?
	            }
	            return type;
	        }
	    }

	    /**
	     * Array sizes as a TaskList; VarDef lowers it with returnList set, so even a single size
	     * is wrapped in LIST_START and LIST_END.
	     */
	    public static class ArrayDecl extends TaskList {


	        public ArrayDecl(int ttype) {
	            super(ttype, "ArrayDecl");
	        }

	        @Override
	        public ASTNode.ArrayDecl clone() {
	            ASTNode.ArrayDecl result = new ASTNode.ArrayDecl(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.Expression child = ((ASTNode.Expression) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

	    /**
	     * Ordered list of named template instantiations from the system declarations.
	     */
	    public static class TemplateInstList extends ASTList<TemplateInst> {

	        public TemplateInstList(int ttype) {
	            super(ttype, "TemplateInstList");
	        }

	        public void setNext(TaskGraph next) {
	            if (size() == 0) {
	                // nothing to be done, it's empty.
	                return;
	            } else {
	                ((TemplateInst) getChild(size() - 1)).setNext(next);
	            }
	        }

	        /**
	         * Chains the instantiations in order, each INSTANTIATE continuing to the next ALLOC;
	         * null when the list is empty.
	         */
	        public TaskGraph getFirst() {
	            if (first != null) {
	                return first;
	            }
	            if (size() == 0) {
	                // empty list, there is no beginning, so return null.
	                return null;
	            }
	            // obtain the first template, and get its first
	            TemplateInst templateInst = (TemplateInst) getChild(0);
	            first = templateInst.getFirst();
	            // Each instance is lowered before the previous one is joined to it, so its entry
	            // exists when setNext needs it.
	            for (int i = 1; i < size(); i++) {
	                TemplateInst nextInst = (TemplateInst) getChild(i);
	                templateInst.setNext(nextInst.getFirst());
	                templateInst = nextInst;
	            }

	            return first;
	        }

	        @Override
	        public ASTNode.TemplateInstList clone() {
	            ASTNode.TemplateInstList result = new ASTNode.TemplateInstList(this.getType());
	            for (int i = 0; i < getChildCount(); i++) {
	                ASTNode.TemplateInst child = ((ASTNode.TemplateInst) getChild(i)).clone();
	                result.addChild(child);
	            }
	            return result;
	        }
	    }

}
