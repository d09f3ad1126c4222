package elteto.taskgraph;

import elteto.ast.ASTNode.EPrefix;
import elteto.ast.ASTNode.ESync;
import elteto.types.EScopeType;

import java.util.List;

/**
 * A task of a task graph. Tasks are chained by next; prev, left, right and the other links
 * point at the tasks whose values a task reads. Setting next does not set the other task's
 * prev.
 */
public abstract class TaskGraph {

	public static enum ETaskType {
		LIST_START,
		LIST_ITEM,
		LIST_END,
		DECL,
		LITERAL,
		IF,
		UNARY_OP,
		BINARY_OP,
		STORE,
		LOAD,
		ARRAY_ACCESS,
		TERNARY_OP,
		QUALIFIED_ACCESS,
		ALLOC,
		INSTANTIATE,
		RETURN,
		PUSH,
		CALL,
		SYNC,
		RATE,
		STRUCT_START,
		STRUCT_END,
		RANGE,
		BLOCK_START,
		BLOCK_END,
		LIVENESS,
		END,
	}

	public static enum EBinaryOp {
		LOGIC_OR,
		IMPLY,
		LOGIC_AND,
		BITWISE_INCL_OR,
		BITWISE_EXCL_OR,
		BITWISE_AND,
		EQUAL,
		NOT_EQUAL,
		LT,
		GT,
		LT_EQUAL,
		GT_EQUAL,
		MIN,
		MAX,
		LEFT_SHIFT,
		RIGHT_SHIFT,
		PLUS,
		MINUS,
		MULT,
		DIVISION,
		REMAINDER,
	}

	public static enum EUnaryOp {
		PLUS,
		MINUS,
		NOT,
		PREFIX_INCREMENT,
		PREFIX_DECREMENT,
		POSTFIX_INCREMENT,
		POSTFIX_DECREMENT,
		SIGNAL_RECEIVED,
	}

	public static enum EAssignOp {
		ASSIGN,
		MULT_ASSIGN,
		DIVIDE_ASSIGN,
		REMAINDER_ASSIGN,
		PLUS_ASSIGN,
		MINUS_ASSIGN,
		LEFT_SHIFT_ASSIGN,
		RIGHT_SHIFT_ASSIGN,
		BITWISE_AND_ASSIGN,
		BITWISE_XOR_ASSIGN,
		BITWISE_OR_ASSIGN,
	}

	private final ETaskType taskType;
	private TaskGraph next;
	private TaskGraph prev;

	protected TaskGraph(ETaskType taskType) {
		this.taskType = taskType;
	}

	public ETaskType getTaskType() {
		return taskType;
	}

	public TaskGraph getNext() {
		return next;
	}

	public void setNext(TaskGraph next) {
		this.next = next;
	}

	public TaskGraph getPrev() {
		return prev;
	}

	public void setPrev(TaskGraph prev) {
		this.prev = prev;
	}

	/**
	 * Follows next to the task that has none.
	 */
	public TaskGraph getLast() {
		TaskGraph task = this;
		while (task.next != null)
			task = task.next;
		return task;
	}

	/**
	 * A task that yields a value; later tasks read it through their links.
	 */
	public static abstract class Expression extends TaskGraph {
		private Object value;

		protected Expression(ETaskType taskType) {
			super(taskType);
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}

	public static class End extends TaskGraph {
		public End() {
			super(ETaskType.END);
		}
	}

	public static class LIST_START extends TaskGraph {
		public LIST_START() {
			super(ETaskType.LIST_START);
		}
	}

	/**
	 * Adds the value of its prev to the list being collected.
	 */
	public static class LIST_ITEM extends TaskGraph {
		public LIST_ITEM() {
			super(ETaskType.LIST_ITEM);
		}
	}

	/**
	 * Its value is the list of the items since LIST_START.
	 */
	public static class LIST_END extends Expression {
		public LIST_END() {
			super(ETaskType.LIST_END);
		}
	}

	/**
	 * Declares a variable. The type is an EPrimitiveType, a RANGE or EScopeType.STRUCT. The
	 * value is the task whose value initialises the variable (null for none); an array's prev
	 * is the LIST_END holding its sizes.
	 */
	public static class DECL extends TaskGraph {
		TaskGraph value;
		private EScopeType scopeType;
		private Object type;
		private String varName;
		private List<EPrefix> prefixList;
		private boolean array;
		private boolean reference;
		private boolean local;

		public DECL(EScopeType scopeType) {
			super(ETaskType.DECL);
			this.scopeType = scopeType;
		}

		public TaskGraph getValue() {
			return value;
		}

		public void setValue(TaskGraph value) {
			this.value = value;
		}

		public EScopeType getScopeType() {
			return scopeType;
		}

		public void setScopeType(EScopeType scopeType) {
			this.scopeType = scopeType;
		}

		public Object getType() {
			return type;
		}

		public void setType(Object type) {
			this.type = type;
		}

		public String getVarName() {
			return varName;
		}

		public void setVarName(String varName) {
			this.varName = varName;
		}

		public List<EPrefix> getPrefixList() {
			return prefixList;
		}

		public void setPrefixList(List<EPrefix> prefixList) {
			this.prefixList = prefixList;
		}

		public boolean isArray() {
			return array;
		}

		public void setArray(boolean array) {
			this.array = array;
		}

		public boolean isReference() {
			return reference;
		}

		public void setReference(boolean reference) {
			this.reference = reference;
		}

		public void setLocal(boolean local) {
			this.local = local;
		}
	}

	public static class IntLiteral extends Expression {
		public IntLiteral() {
			super(ETaskType.LITERAL);
		}
	}

	public static class BooleanLiteral extends Expression {
		public BooleanLiteral() {
			super(ETaskType.LITERAL);
		}
	}

	/**
	 * Branches on the value of its prev; its value is the outcome.
	 */
	public static class IF extends Expression {
		private TaskGraph trueTask;
		private TaskGraph falseTask;

		public IF() {
			super(ETaskType.IF);
		}

		public TaskGraph getTrue() {
			return trueTask;
		}

		public void setTrue(TaskGraph trueTask) {
			this.trueTask = trueTask;
		}

		public TaskGraph getFalse() {
			return falseTask;
		}

		public void setFalse(TaskGraph falseTask) {
			this.falseTask = falseTask;
		}
	}

	/**
	 * Takes the value of its true or false task by the value of its prev.
	 */
	public static class TernaryOp extends Expression {
		private TaskGraph trueTask;
		private TaskGraph falseTask;

		public TernaryOp() {
			super(ETaskType.TERNARY_OP);
		}

		public TaskGraph getTrue() {
			return trueTask;
		}

		public void setTrue(TaskGraph trueTask) {
			this.trueTask = trueTask;
		}

		public TaskGraph getFalse() {
			return falseTask;
		}

		public void setFalse(TaskGraph falseTask) {
			this.falseTask = falseTask;
		}
	}

	/**
	 * Applies its operator to the value of its prev.
	 */
	public static class UnaryOp extends Expression {
		private EUnaryOp unaryOp;

		public UnaryOp() {
			super(ETaskType.UNARY_OP);
		}

		public EUnaryOp getUnaryOp() {
			return unaryOp;
		}

		public void setUnaryOp(EUnaryOp unaryOp) {
			this.unaryOp = unaryOp;
		}
	}

	public static class BinaryOp extends Expression {
		private EBinaryOp binaryOp;
		private TaskGraph left;
		private TaskGraph right;

		public BinaryOp() {
			super(ETaskType.BINARY_OP);
		}

		public EBinaryOp getBinaryOp() {
			return binaryOp;
		}

		public void setBinaryOp(EBinaryOp binaryOp) {
			this.binaryOp = binaryOp;
		}

		public TaskGraph getLeft() {
			return left;
		}

		public void setLeft(TaskGraph left) {
			this.left = left;
		}

		public TaskGraph getRight() {
			return right;
		}

		public void setRight(TaskGraph right) {
			this.right = right;
		}
	}

	/**
	 * Loads a variable by name.
	 */
	public static class Load extends Expression {
		private String varName;
		private boolean local;

		public Load() {
			super(ETaskType.LOAD);
		}

		public String getVarName() {
			return varName;
		}

		public void setVarName(String varName) {
			this.varName = varName;
		}

		public void setLocal(boolean local) {
			this.local = local;
		}
	}

	/**
	 * Without a name, assigns the value of right to the value of prev with the assignment
	 * operator; with a name, stores the value of prev into that variable.
	 */
	public static class Store extends Expression {
		private String varName;
		private TaskGraph right;
		private EAssignOp assignOp;
		private boolean local;

		public Store() {
			super(ETaskType.STORE);
		}

		public String getVarName() {
			return varName;
		}

		public void setVarName(String varName) {
			this.varName = varName;
		}

		public TaskGraph getRight() {
			return right;
		}

		public void setRight(TaskGraph right) {
			this.right = right;
		}

		public EAssignOp getAssignOp() {
			return assignOp;
		}

		public void setAssignOp(EAssignOp assignOp) {
			this.assignOp = assignOp;
		}

		public void setLocal(boolean local) {
			this.local = local;
		}
	}

	/**
	 * Takes the element at the value of index from the value of its prev.
	 */
	public static class ARRAY_ACCESS extends Expression {
		private TaskGraph index;

		public ARRAY_ACCESS() {
			super(ETaskType.ARRAY_ACCESS);
		}

		public TaskGraph getIndex() {
			return index;
		}

		public void setIndex(TaskGraph index) {
			this.index = index;
		}
	}

	/**
	 * Takes a member of the struct or template instance its prev yields.
	 */
	public static class QUALIFIED_ACCESS extends Expression {
		private String memberId;

		public QUALIFIED_ACCESS() {
			super(ETaskType.QUALIFIED_ACCESS);
		}

		public String getMemberId() {
			return memberId;
		}

		public void setMemberId(String memberId) {
			this.memberId = memberId;
		}
	}

	/**
	 * Allocates a heap section for an instance of the named template; its value is the section
	 * id.
	 */
	public static class ALLOC extends Expression {
		private String name;
		private String instanceName;

		public ALLOC() {
			super(ETaskType.ALLOC);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getInstanceName() {
			return instanceName;
		}

		public void setInstanceName(String instanceName) {
			this.instanceName = instanceName;
		}
	}

	/**
	 * Runs the template declarations for the instance its prev ALLOC made. targetEnd is the end
	 * of the declaration graph while it is linked back here.
	 */
	public static class INSTANTIATE extends TaskGraph {
		private TaskGraph targetEnd;

		public INSTANTIATE() {
			super(ETaskType.INSTANTIATE);
		}

		public TaskGraph getTargetEnd() {
			return targetEnd;
		}

		public void setTargetEnd(TaskGraph targetEnd) {
			this.targetEnd = targetEnd;
		}
	}

	/**
	 * Returns from a function with the value of its prev, if any.
	 */
	public static class RETURN extends TaskGraph {
		public RETURN() {
			super(ETaskType.RETURN);
		}
	}

	/**
	 * Opens the frame the arguments of a call are declared in.
	 */
	public static class PUSH extends TaskGraph {
		private String name;

		public PUSH() {
			super(ETaskType.PUSH);
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Calls the function whose graph has the target scope id; its value is the returned value.
	 */
	public static class CALL extends Expression {
		private int target;
		private String name;

		public CALL() {
			super(ETaskType.CALL);
		}

		public int getTarget() {
			return target;
		}

		public void setTarget(int target) {
			this.target = target;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class SYNC extends TaskGraph {
		private ESync syncType;

		public SYNC() {
			super(ETaskType.SYNC);
		}

		public void setSyncType(ESync syncType) {
			this.syncType = syncType;
		}
	}

	/**
	 * Exponential rate r:q; q may be null.
	 */
	public static class RATE extends Expression {
		private TaskGraph r;
		private TaskGraph q;

		public RATE() {
			super(ETaskType.RATE);
		}

		public TaskGraph getR() {
			return r;
		}

		public void setR(TaskGraph r) {
			this.r = r;
		}

		public TaskGraph getQ() {
			return q;
		}

		public void setQ(TaskGraph q) {
			this.q = q;
		}
	}

	public static class STRUCT_START extends TaskGraph {
		public STRUCT_START() {
			super(ETaskType.STRUCT_START);
		}
	}

	public static class STRUCT_END extends TaskGraph {
		public STRUCT_END() {
			super(ETaskType.STRUCT_END);
		}
	}

	/**
	 * Integer range [min, max], from the values of the min and max tasks.
	 */
	public static class RANGE extends Expression {
		private TaskGraph min;
		private TaskGraph max;

		public RANGE() {
			super(ETaskType.RANGE);
		}

		public TaskGraph getMin() {
			return min;
		}

		public void setMin(TaskGraph min) {
			this.min = min;
		}

		public TaskGraph getMax() {
			return max;
		}

		public void setMax(TaskGraph max) {
			this.max = max;
		}
	}

	public static class BLOCK_START extends TaskGraph {
		public BLOCK_START() {
			super(ETaskType.BLOCK_START);
		}
	}

	/**
	 * Its value is the value of its prev when that is an expression.
	 */
	public static class BLOCK_END extends Expression {
		public BLOCK_END() {
			super(ETaskType.BLOCK_END);
		}
	}

	/**
	 * Property p --> q within a time: three graphs, each ending in End, that the property
	 * checker runs itself. left evaluates p and, when it holds, declares the temporary clock;
	 * right evaluates q; the time task compares the clock with the time bound.
	 */
	public static class LIVENESS extends TaskGraph {
		private TaskGraph left;
		private TaskGraph right;
		private TaskGraph timeTask;

		public LIVENESS() {
			super(ETaskType.LIVENESS);
		}

		public TaskGraph getLeft() {
			return left;
		}

		public void setLeft(TaskGraph left) {
			this.left = left;
		}

		public TaskGraph getRight() {
			return right;
		}

		public void setRight(TaskGraph right) {
			this.right = right;
		}

		public TaskGraph getTimeTask() {
			return timeTask;
		}

		public void setTimeTask(TaskGraph timeTask) {
			this.timeTask = timeTask;
		}
	}
}
