/*
 * Executes task graphs by walking from one task to the next and dispatching on each task's type.
 * Expression tasks keep their computed value on themselves, and later tasks read it through
 * getPrev or through their left, right and index links. Variables live in two places: heap
 * sections keyed by integer, holding system, global, temporary and per-instance maps, or a stack
 * of frames for function and block locals. Load and store search the frames before the heap. CALL
 * jumps into another graph from taskGraphs and RETURN resumes after the CALL. INSTANTIATE splices
 * a template's declaration graph in, so each new instance declares its own variables. Task graphs,
 * symbol table, current locations and received signals come through setters and must be set before
 * interpret reaches tasks that use them.
 */
package elteto.taskgraph;

import elteto.ast.ASTNode.EPrefix;
import elteto.ast.ASTNode.EPrimitiveType;
import elteto.engine.DataSynchronizer;
import elteto.engine.LocationList;
import elteto.symboltable.SymbolTable;
import elteto.symboltable.TemplateScope;
import elteto.taskgraph.TaskGraph.ALLOC;
import elteto.taskgraph.TaskGraph.ARRAY_ACCESS;
import elteto.taskgraph.TaskGraph.BinaryOp;
import elteto.taskgraph.TaskGraph.CALL;
import elteto.taskgraph.TaskGraph.DECL;
import elteto.taskgraph.TaskGraph.EAssignOp;
import elteto.taskgraph.TaskGraph.ETaskType;
import elteto.taskgraph.TaskGraph.Expression;
import elteto.taskgraph.TaskGraph.IF;
import elteto.taskgraph.TaskGraph.INSTANTIATE;
import elteto.taskgraph.TaskGraph.LIST_END;
import elteto.taskgraph.TaskGraph.Load;
import elteto.taskgraph.TaskGraph.QUALIFIED_ACCESS;
import elteto.taskgraph.TaskGraph.RANGE;
import elteto.taskgraph.TaskGraph.RATE;
import elteto.taskgraph.TaskGraph.Store;
import elteto.taskgraph.TaskGraph.TernaryOp;
import elteto.taskgraph.TaskGraph.UnaryOp;
import elteto.types.Bool;
import elteto.types.Channel;
import elteto.types.Clock;
import elteto.types.EScopeType;
import elteto.types.Int;
import elteto.types.Struct;
import elteto.types.UppaalDouble;
import elteto.types.UppaalType;
import elteto.utility.Utility;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Task graph interpreter.
 */
public class TaskGraphInterpreter {

	/**
	 * Fixed heap keys for the global, system and temporary sections; ALLOC numbers instance
	 * sections from 1 upward, so instance keys never collide with these three.
	 */
	public static final int GLOBAL_SECTION = 0;
	public static final int SYSTEM_SECTION = -1;
	public static final int TEMPORARY_SECTION = -2;
	/**
	 * Heap structure with links to templates. It holds global and system
	 * variables and the variables of all template instances.
	 */
	private HashMap<Integer, HashMap<String, Object>> heap = new LinkedHashMap<Integer, HashMap<String, Object>>();
	/**
	 * Task graphs for the local scopes of the declaration
	 */
	private HashMap<Integer, TaskGraph> taskGraphs;
	/**
	 * Holds all scope structures.
	 */
	private SymbolTable symbolTable;
	/**
	 * Templates on the heap
	 */
	private HashMap<Integer, String> templates = new LinkedHashMap<Integer, String>();
	/**
	 * Location list of the declaration containing local scope interpreter
	 */
	private LocationList currentLocations;
	/**
	 * Signals delivered from outside; SIGNAL_RECEIVED compares only the channel id of the first
	 * entry with the tested channel, so this must be set before such a task runs.
	 */
	protected CopyOnWriteArrayList<DataSynchronizer> receivedSignals;
	/**
	 * Instance names for all template instances
	 */
	private HashMap<Integer, String> instanceNames = new LinkedHashMap<Integer, String>();
	/**
	 * Current task
	 */
	TaskGraph CT;
	/**
	 * Stack frames. It is used to hold and link stack frames. Stack variables
	 * are stored in frames.
	 */
	StackFrame stack;
	/**
	 * Depth of open blocks: raised at each BLOCK_START and lowered at each BLOCK_END.
	 */
	int blockCount = 0;
	/**
	 * Current stack frame pointer
	 */
	int SF = 0;
	/**
	 * Heap counter
	 */
	int HC = 1;
	/**
	 * Items collected between LIST_START and LIST_END and, on the stack below, those of the
	 * enclosing lists: an item may access an instance P(i) or call a function declaring an array.
	 */
	List<Object> list = null;
	/**
	 * LIST_START pushes the enclosing list here, null at the outermost level, and LIST_END pops it
	 * back, so a nested initialiser list collects its items apart from the list around it.
	 */
	Stack<List<Object>> listStack = new Stack<List<Object>>();
	/**
	 * Struct currently being filled: STRUCT_START creates it, STRUCT-scope declarations add
	 * members to it, and the struct declaration that follows takes it as its value and restores
	 * the enclosing one.
	 */
	Struct struct = null;
	/**
	 * Outer structs saved while an inline struct is being filled; a nested struct also links to
	 * its outer one as parent.
	 */
	Stack<Struct> structStack = new Stack<Struct>();

	/**
	 * Initializes sections of the heap
	 */
	public TaskGraphInterpreter() {
		// load, store and declareVariables call methods on heap.get of these keys, so a map handed
		// to setHeap needs the global and system sections too; only load null-checks the temporary
		// section.
		heap.put(SYSTEM_SECTION, new LinkedHashMap<String, Object>());
		heap.put(GLOBAL_SECTION, new LinkedHashMap<String, Object>());
		heap.put(TEMPORARY_SECTION, new LinkedHashMap<String, Object>());
	}

	/**
	 * Replaces the map that INSTANTIATE fills and load searches by name; the given map is used
	 * directly, so later instance names land in it.
	 */
	public void setInstanceNames(HashMap<Integer, String> instanceNames) {
		this.instanceNames = instanceNames;
	}

	public HashMap<Integer, String> getInstanceNames() {
		return instanceNames;
	}

	public HashMap<Integer, TaskGraph> getTaskGraphs() {
		return taskGraphs;
	}

	/**
	 * Returns the live map, so changes made by the caller affect later interpretation.
	 */
	public HashMap<Integer, HashMap<String, Object>> getHeap() {
		return heap;
	}

	/**
	 * Sets all heap.
	 * @param heap
	 */
	public void setHeap(HashMap<Integer, HashMap<String, Object>> heap) {
		this.heap = heap;
	}

	/**
	 * Returns heap object (template or global/system section variables)
	 * @param heapPointer
	 *            Pointer to the heap.
	 * @return Heap object section
	 */
	public HashMap<String, Object> getHeapObject(int heapPointer) {
		// Returns null for a pointer that has no section, for example one above the last allocated
		// instance.
		return heap.get(heapPointer);
	}

	/**
	 * Sets task graphs of all local scopes
	 */
	public void setTaskGraphs(HashMap<Integer, TaskGraph> taskGraphs) {
		this.taskGraphs = taskGraphs;
	}

	public SymbolTable getSymbolTable() {
		return symbolTable;
	}

	/**
	 * Sets the global scope
	 * @param symbolTable
	 */
	public void setSymbolTable(SymbolTable symbolTable) {
		this.symbolTable = symbolTable;
	}

	/**
	 * Interprets the input task graph.
	 * 
	 * @param first
	 *            Input task
	 * @param templateId
	 *            Parent template id
	 * @param temporary
	 *            Flag indicates the interpreter will discard the value change
	 *            or not
	 * @return Evaluated result for expressions, null for other statements
	 */
	public Object interpret(TaskGraph first, int templateId, boolean temporary) {
		// A null graph is only reported on standard error; the method does not return early here.
		if (first == null) {
			System.err
					.println("Interpreter received null taskgraph (templateId "
							+ templateId + ")");
		}
		if (symbolTable != null)
			symbolTable.reset();
		// Each run starts from one empty frame at index 0 and resets the heap counter to 1, so
		// ALLOC tasks in this run reuse keys 1, 2, ... and replace instance sections created by
		// earlier runs.
		CT = first;
		//Initial values
		stack = new StackFrame();
		SF = 0;
		HC = 1;
		stack.add(new Frame());

		// Every case must move CT on, or the loop does not end; the result of the run is read from
		// the task just before END.
		while (CT.getTaskType() != ETaskType.END) {
			switch (CT.getTaskType()) {
			case LIST_START:
				listStack.push(list);
				list = new LinkedList<Object>();
				CT = CT.getNext();
				break;
			// The item's value is the one stored on the task just before it, which is the last
			// task of the item's expression.
			case LIST_ITEM:
				TaskGraph.Expression exp = (Expression) CT.getPrev();
				list.add(exp.getValue());
				CT = CT.getNext();
				break;
			// The collected list becomes this task's value so that the following task, such as a
			// parameterised template load or a struct initialiser, can read it through getPrev.
			case LIST_END:
				((LIST_END) CT).setValue(list);
				list = listStack.pop();
				CT = CT.getNext();
				break;

			// declareVariables advances CT itself, as do store, load, unaryOp and range.
			case DECL:
				declareVariables(templateId);
				break;

			// Literal tasks are not evaluated here; later tasks read the value already stored on
			// them.
			case LITERAL:
				CT = CT.getNext();
				break;

			// The condition is the value of the task just before the IF; on false with no false
			// branch, control goes straight to the task after the IF.
			case IF:
				/**
				 * Selection block
				 */
				boolean expResult = getBooleanValue(CT.getPrev());
				IF If = (IF) CT;
				If.setValue(expResult);
				if (expResult)
					CT = If.getTrue();
				else if (!expResult) {
					CT = If.getFalse() != null ? If
							.getFalse() : If.getNext();
				}
				break;

			case UNARY_OP:
				/**
				 * Unary operators
				 */
				unaryOp(temporary);
				break;
			case BINARY_OP:
				/**
				 * Binary operators
				 */
				BinaryOp binaryOp = (BinaryOp) CT;
				Object bExpResult = null;
				switch (binaryOp.getBinaryOp()) {

				// getBooleanValue only reads values already stored on the operand tasks, so || and
				// && here skip reading the right value, not evaluating it.
				case LOGIC_OR:
					bExpResult = getBooleanValue(binaryOp.getLeft())
							|| getBooleanValue(binaryOp.getRight());
					break;
				// Implication is read as not-left or right: true imply false gives false, and
				// false imply anything gives true.
				case IMPLY:
					bExpResult = !getBooleanValue(binaryOp.getLeft())
							|| getBooleanValue(binaryOp.getRight());
					break;
				case LOGIC_AND:
					bExpResult = getBooleanValue(binaryOp.getLeft())
							&& getBooleanValue(binaryOp.getRight());
					break;
				// Bitwise operators go through getIntValue, so a boolean operand counts as 1 or 0.
				case BITWISE_INCL_OR:
					bExpResult = getIntValue(binaryOp.getLeft())
							| getIntValue(binaryOp.getRight());
					break;
				case BITWISE_EXCL_OR:
					bExpResult = getIntValue(binaryOp.getLeft())
							^ getIntValue(binaryOp.getRight());
					break;
				case BITWISE_AND:
					bExpResult = getIntValue(binaryOp.getLeft())
							& getIntValue(binaryOp.getRight());
					break;

				// Two structs are compared with isEqual; any other pair is compared as doubles, so
				// int 3 and double 3.0 are equal.
				case EQUAL:
					//Equality check for structs
					if (((Expression) binaryOp.getLeft()).getValue() instanceof Struct
							&& ((Expression) binaryOp.getRight()).getValue() instanceof Struct) {
						Struct leftStruct = (Struct) ((Expression) binaryOp
								.getLeft()).getValue();
						Struct rightStruct = (Struct) ((Expression) binaryOp
								.getRight()).getValue();
						bExpResult = leftStruct.isEqual(rightStruct);
					} else
						bExpResult = getDoubleValue(binaryOp.getLeft())
								.doubleValue() == getDoubleValue(binaryOp.getRight());
					break;

				case NOT_EQUAL:
					//Uneqality check for structs
					if (((Expression) binaryOp.getLeft()).getValue() instanceof Struct
							&& ((Expression) binaryOp.getRight()).getValue() instanceof Struct) {
						Struct leftStruct = (Struct) ((Expression) binaryOp
								.getLeft()).getValue();
						Struct rightStruct = (Struct) ((Expression) binaryOp
								.getRight()).getValue();
						bExpResult = !leftStruct.isEqual(rightStruct);
					} else 
						bExpResult = getDoubleValue(binaryOp.getLeft())
								.doubleValue() != getDoubleValue(binaryOp.getRight());
					break;
				// Comparisons, min, max, shifts and arithmetic are handed to binaryOp, which picks
				// int or double arithmetic from the operand types.
				case LT:
				case GT:
				case LT_EQUAL:
				case GT_EQUAL:
				case MIN:
				case MAX:
				case LEFT_SHIFT:
				case RIGHT_SHIFT:
				case PLUS:
				case MINUS:
				case MULT:
				case DIVISION:
				case REMAINDER:
					bExpResult = binaryOp(binaryOp);
					break;
				// Any other operator leaves the value null.
				default:
					break;
				}
				binaryOp.setValue(bExpResult);
				CT = CT.getNext();
				break;
			case STORE:
				store(templateId, temporary);
				break;
			case LOAD:
				load(templateId);
				break;
			case ARRAY_ACCESS:
				// The index comes from the index link and the container from the task just before
				// this one.
				ARRAY_ACCESS arrayAccess = (ARRAY_ACCESS) CT;
				int index = getIntValue(arrayAccess.getIndex());
				Object object = ((Expression) CT.getPrev()).getValue();
				Object element;
				// A Java array is read through reflection, so an index outside its bounds raises
				// the Java exception rather than the message below.
				if (object.getClass().isArray())
					element = Array.get(object, index);
				else
					//Structs are also accessed by same operation. A struct is
					//treated as array of elements in initialiser lists.
					element = ((Struct) object).get(index);
				// A null element is reported as an out-of-range index. The message names the
				// struct, walking up parent structs when the element's own struct has no name.
				if (element == null) {
					String name = ((Struct) object).getName();
					if (name == null) {
						while (((Struct) object).getParentStruct() != null)
							object = ((Struct) object).getParentStruct();
						name = ((Struct) object).getName();
						if (name == null)
							name = object.toString();
					}
					throw new RuntimeException(
							"Index out of range exception! Variable:" + name
									+ " index:" + index);
				}
				arrayAccess.setValue(element);
				CT = CT.getNext();
				break;
			case TERNARY_OP:
				// The condition is the previous task's value; both branch tasks hold stored values
				// and the chosen one is copied onto this task.
				boolean ternaryResult = getBooleanValue(CT.getPrev());
				TernaryOp ternaryOp = (TernaryOp) CT;
				if (ternaryResult) {
					ternaryOp
							.setValue((((Expression) ternaryOp.getTrue())
									.getValue()));
				} else {
					ternaryOp
							.setValue(((Expression) ternaryOp.getFalse())
									.getValue());
				}
				CT = CT.getNext();
				break;
			case QUALIFIED_ACCESS:
				QUALIFIED_ACCESS qualifiedAccess = (QUALIFIED_ACCESS) CT;
				// The container is either a Struct or an Integer instance id, which a load of a
				// template or instance name yields.
				Object structure = ((Expression) CT.getPrev()).getValue();
				Object member = null;
				if (structure instanceof Struct) {
					//Struct member access
					member = ((Struct) structure).get(qualifiedAccess
							.getMemberId());
					if (member == null) {
						throw new RuntimeException(
								"Struct member not found! Variable:"
										+ ((Struct) structure).getName()
										+ " member:"
										+ qualifiedAccess.getMemberId());
					}
				} else if (structure instanceof Integer) {
					//A declaration is represented by the templateId
					int template = (Integer) structure;
					//Template variable access
					if (heap.get(template).containsKey(
							qualifiedAccess.getMemberId()))
						member = heap.get(template)
								.get(qualifiedAccess.getMemberId());
					//Location access
					else if (currentLocations.exists(template,
							qualifiedAccess.getMemberId()))
						member = true;
					else
						member = false;
				}
				// For an instance id whose section has no such member, the name is taken as a
				// location: P.idle, say, is true when currentLocations reports instance P at idle,
				// else false. A container that is neither Struct nor Integer leaves the value
				// null.
				qualifiedAccess.setValue(member);
				CT = CT.getNext();

				break;

			case ALLOC:
				// Each ALLOC takes the next heap counter as the new instance's id, records its
				// template name, and makes that id the templateId for the rest of this run, so
				// following template-scope declarations and loads use the new section. In a fresh
				// run the first ALLOC gets 1 and the second 2.
				ALLOC alloc = (ALLOC) CT;
				alloc.setValue(HC);
				templates.put(HC, alloc.getName());
				templateId = HC;
				heap.put(HC++, new HashMap<String, Object>());
				CT = CT.getNext();
				break;

			case INSTANTIATE:
				// An INSTANTIATE task is visited twice. First it names the instance, appends
				// itself after the last task of the template's declaration graph and jumps to that
				// graph; when control comes back here targetEnd is set, so the link is removed and
				// interpretation moves on.
				INSTANTIATE instTask = (INSTANTIATE) CT;
				if (instTask.getTargetEnd() != null) {
					//Remove the reference
					instTask.getTargetEnd().setNext(null);
					instTask.setTargetEnd(null);
					CT = CT.getNext();
				} else {
					ALLOC prevAlloc = (ALLOC) CT.getPrev();
					TemplateScope scope = (TemplateScope) symbolTable.globalDeclaration
							.findScope(prevAlloc.getName());
					int tID = (Integer) prevAlloc.getValue();
					// A parameterised instance without an explicit name is named from the template
					// name and its parameter values in the scope's key order: template P with a
					// parameter holding 2 becomes P(2). The parameters must already hold
					// UppaalType values in the instance section.
					if (prevAlloc.getInstanceName() == null
							&& scope.getParameters().size() > 0) {
						StringBuilder name = new StringBuilder();
						name.append(prevAlloc.getName());
						name.append("(");
						//Constructs the instance name from template name and its parameters
						for (String param : scope.getParameters().keySet()) {
							name
									.append(((UppaalType) heap.get(tID).get(
											param)).getValue()); 
							name.append(",");
						}
						// Drops the trailing comma; the loop ran at least once because there is at
						// least one parameter.
						name.setLength(name.length() - 1);
						name.append(")");
						instanceNames.put(tID, name.toString());
					} else {
						instanceNames.put(tID, prevAlloc.getInstanceName() != null ? prevAlloc
								.getInstanceName()
								: prevAlloc.getName());
					}
					// A template with no declaration graph has nothing to run, so control moves on
					// at once.
					TaskGraph declSubgraph = taskGraphs.get(scope.getId());
					if (declSubgraph == null) {
						CT = CT.getNext();
						break;
					}
					//Append the init for the instance
					instTask.setTargetEnd(declSubgraph.getLast());
					declSubgraph.getLast().setNext(instTask);
					CT = declSubgraph;
				}
				break;

			case RETURN:

				// A return inside blocks first drops the block frames, which have no return task,
				// to reach the function frame that holds the CALL to resume.
				while (stack.get(SF).returnTask == null) {
					int oldSF = SF;
					SF = stack.get(SF).returnSF;
					stack.remove(oldSF);
				}
				// A returned value is stored on the CALL task, so the task after the CALL reads
				// the function's result through getPrev; then the function frame is dropped and SF
				// goes back to the caller.
				if (CT.getPrev() != null) {
					stack.get(SF).returnTask
							.setValue(((Expression) CT.getPrev()).getValue());
				}
				CT = stack.get(SF).returnTask.getNext();
				int deleteSF = SF;
				SF = stack.get(SF).returnSF;
				stack.remove(deleteSF);
				break;

			case PUSH:
				// The caller's frame counts pending pushed frames, and local declarations for
				// arguments go into frame SF + pushing: with SF 0 and one PUSH, pushing is 1 and
				// the arguments land in frame 1.
				stack.get(SF).pushing++;
				stack.add(new Frame());
				CT = CT.getNext();
				break;
				
			case CALL:

				//Forward jump
				stack.get(SF + stack.get(SF).pushing).returnTask = (Expression) CT;
				stack.get(SF + stack.get(SF).pushing).returnSF = SF;
				SF += stack.get(SF).pushing--;
				
				// Execution continues in the callee's graph, looked up by the target id in
				// taskGraphs.
				CT = taskGraphs.get(((CALL) CT).getTarget());
				break;

			case SYNC:
				CT = CT.getNext();
				break;
			case RATE:
				RATE rateTask = (RATE) CT;
				// The rate is r divided by q as a double, with q taken as 1 when absent: r 3 and q
				// 2 give 1.5.
				int r = getIntValue(rateTask.getR());
				int q = rateTask.getQ() != null ? getIntValue(rateTask.getQ()) : 1;
				double rateValue = (double) r / q;
				rateTask.setValue(rateValue);
				CT = CT.getNext();
				break;
			case STRUCT_START:
				// An inline struct gets the struct being filled as parent, and that struct is
				// saved to resume afterwards.
				if (struct != null) {
					//Inline structs
					Struct nestedStruct = new Struct();
					nestedStruct.setParentStruct(struct);
					structStack.push(struct);
					struct = nestedStruct;
				} else {
					struct = new Struct();
				}
				CT = CT.getNext();
				break;
			// The struct stays open after STRUCT_END; the struct declaration that follows closes
			// it.
			case STRUCT_END:
				CT = CT.getNext();
				break;
			case RANGE:
				range();
				break;
			case BLOCK_START:
				// Block frames have no returnTask, which is how RETURN tells them from function
				// frames; returnSF links back to the frame that was active, and SF becomes the new
				// frame's index at the end of the stack.
				Frame frame = new Frame();
				frame.returnSF = SF;
				SF = stack.size();
				stack.add(frame);
				CT = CT.getNext();
				blockCount++;
				break;
			case BLOCK_END:
				// Leaving a block drops its frame and passes on the value of its last task when
				// that task is an expression.
				int oldSF = SF;
				SF = stack.get(SF).returnSF;
				stack.remove(oldSF);
				if (CT.getPrev() instanceof Expression) {
					Object value = ((Expression) CT.getPrev()).getValue();
						((Expression) CT).setValue(value);
				}
				CT = CT.getNext();
				blockCount--;
				break;
			default:
				throw new RuntimeException("Task type is not handled:"
						+ CT.getTaskType().toString());
			} // End of switch

			if (CT == null)
				System.out.println("Internal error: Null Task Graph");

		} // End of while

		// The run's result is the value of the last task before END when that task is an
		// expression.
		TaskGraph last = CT.getPrev();
		if (last != null)
			if (last instanceof Expression)
				return ((Expression) last).getValue();
			else
				return null;
		else
			return null;
	}

	/**
	 * Looks a name up in this order: stack frames, the current instance section, global, system,
	 * then template instances by name and arguments, then instance names; a temporary-section
	 * entry of the same name replaces whatever the heap lookup found. Any exception inside,
	 * Template not found included, is printed, and the missing value then ends in Variable not
	 * found.
	 */
	private void load(int templateId) {
		Load load = (Load) CT;
		Object valueLoaded = null;
		String varName = load.getVarName();
		int sf = stack.findFrame(varName);
		if (sf != -1) {
			valueLoaded = stack.get(sf).variables.get(varName);
		} else {
			try {
				if (heap.get(templateId).containsKey(varName))
					valueLoaded = heap.get(templateId).get(varName);
				else if (heap.get(GLOBAL_SECTION).containsKey(varName))
					valueLoaded = heap.get(GLOBAL_SECTION).get(varName);
				else if (heap.get(SYSTEM_SECTION).containsKey(varName))
					valueLoaded = heap.get(SYSTEM_SECTION).get(varName);

				else {
					// Arguments, as in P(1,2), arrive as the list held by a LIST_END task right
					// before the load.
					List<Object> parameters = null;
					if (load.getPrev() instanceof LIST_END)
						parameters = (List<Object>) ((LIST_END) load.getPrev())
								.getValue();
					// Among instances of the named template, one with no parameters matches a load
					// without arguments; otherwise argument count must equal parameter count, and
					// each argument as an int must equal the instance's parameter value in key
					// order, so P(2) finds the instance whose first parameter holds 2. A parameter
					// absent from the instance section does not reject the match.
					if (templates.containsValue(varName)) {
						//Templates on the heap
						TemplateScope scope = (TemplateScope) symbolTable.globalDeclaration
								.findScope(varName);
						//Template is referenced by name and has parameters or not.
						for (Entry<Integer, String> template : templates
								.entrySet()) {
							if (template.getValue().equals(varName)) {

								if (parameters == null
										&& scope.getParameters().size() == 0) {
									valueLoaded = template.getKey();
									break;
								} else if (scope.getParameters().size() != parameters
										.size())
									continue;
								String[] paramNames = new String[scope.getParameters()
										.keySet().size()];
								scope.getParameters().keySet().toArray(
										paramNames);
								boolean found = true;
								for (int i = 0; i < parameters.size(); i++) {
									String param = paramNames[i];
									if (heap.get(template.getKey()).containsKey(
											param)) {
										UppaalType rightValue = (UppaalType) heap
												.get(
														template
																.getKey()).get(
														param);
										if (!Objects.equals(elteto.types.Utility.getIntValue(parameters.get(i)),
												rightValue.getValue())) {
											found = false;
											break;
										}
									}
								}
								if (found) {
									valueLoaded = template.getKey();
									break;
								}
							}
						}
						if (valueLoaded == null)
							throw new RuntimeException("Template not found:"
									+ load.getVarName() + "(" + parameters
									+ ")");

					}
					// Otherwise the name may be a full instance name such as P(2); the entry
					// scanned last wins when several share it.
					if (valueLoaded == null && instanceNames.containsValue(varName))
						//Reference to declaration (templateID)
						for (Entry<Integer, String> template : instanceNames.entrySet()) {
							if (template.getValue().equals(varName))
								valueLoaded = template.getKey();
						}
				}
				// Checked after all others, so a temporary variable shadows a heap variable of the
				// same name.
				if (heap.get(TEMPORARY_SECTION) != null
						&& heap.get(TEMPORARY_SECTION).containsKey(varName))
					valueLoaded = heap.get(TEMPORARY_SECTION).get(varName);

			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		if (valueLoaded == null)
			throw new RuntimeException("Variable not found:"
					+ load.getVarName());
		((Expression) CT).setValue(valueLoaded);
		CT = CT.getNext();
	}

	/**
	 * With no variable name, the previous task's value is the target object itself, changed in
	 * place; since loads yield the object kept in the frame or heap, the variable sees the change.
	 * Arrays and structs are copied member by member, scalars take the assignmentOp result, and
	 * the store's value is the target.
	 */
	private void store(int templateId, boolean temporary) {
		Store store = (Store) CT;
		if (store.getVarName() == null) {
			//Assignment
			TaskGraph rightTask = store.getRight();
			Object object = ((Expression) store.getPrev()).getValue();
			if (object.getClass().isArray()) {
				Object rightArray = ((Expression) rightTask).getValue();
				Utility.getArrayType(object);
				Utility.copyArray(object, rightArray, temporary);
			} else if (object instanceof Struct) {
				//Copies the content of a struct into another
				Object rightStruct = ((Expression) rightTask).getValue();
				((Struct) object).copyStruct((Struct) rightStruct, temporary);
			} else {
				UppaalType leftValue = (UppaalType) object;
				Object result = assignmentOp(store.getAssignOp(), leftValue,
						rightTask);
				leftValue.setValue(result, temporary);
			}
			store.setValue(object);
		} else {
			// With a name, the previous task's int value is written into that variable, searched
			// like load but without templates or the temporary section.
			int sf = stack.findFrame(store.getVarName());
			//Postfix operators 
			int value;
			if (((Expression) CT.getPrev()).getValue() instanceof UppaalType)
				value = (Integer) ((UppaalType) (((Expression) CT.getPrev())
						.getValue())).getValue();
			else
				value = (Integer) (((Expression) CT.getPrev()).getValue());
			UppaalType leftValue = null;
			if (sf != -1) {
				leftValue = (UppaalType) stack.get(sf).variables.get(store
						.getVarName());
			} else if (heap.get(templateId).containsKey(store.getVarName()))
				leftValue = (UppaalType) heap.get(templateId).get(store.getVarName());
			else if (heap.get(GLOBAL_SECTION).containsKey(store.getVarName()))
				leftValue = (UppaalType) heap.get(GLOBAL_SECTION).get(store.getVarName());
			else if (heap.get(SYSTEM_SECTION).containsKey(store.getVarName()))
				leftValue = (UppaalType) heap.get(SYSTEM_SECTION).get(store.getVarName());
			leftValue.setValue(value, temporary);
			store.setValue(value);
		}
		CT = CT.getNext();
	}

	/**
	 * Unary plus and minus keep ints as ints and otherwise work on doubles. Increment and
	 * decrement change the variable object in place: for x holding 5, ++x yields 6 and x++ yields
	 * 5, x becoming 6 either way. A non-Int operand is treated as UppaalDouble.
	 */
	@SuppressWarnings("incomplete-switch")
	private void unaryOp(boolean temporary) {
		/**
		 * Unary operators
		 */
		UnaryOp op = (UnaryOp) CT;
		Object unaryResult = null;
		switch (op.getUnaryOp()) {

		case PLUS:
			if (isInt(CT.getPrev()))
				unaryResult = getIntValue(CT.getPrev());
			else
				unaryResult = getDoubleValue(CT.getPrev()).doubleValue();
			break;
		case MINUS:

			if (isInt(CT.getPrev()))
				unaryResult = -getIntValue(CT.getPrev());
			else
				unaryResult = -getDoubleValue(CT.getPrev());
			break;

		case NOT:
			unaryResult = !getBooleanValue(CT.getPrev());
			break;
		case PREFIX_INCREMENT:
			// Increment and decrement act on the variable, array element or member the operand
			// yields; otherwise the result stays null.
			if (((Expression) CT.getPrev()).getValue() instanceof UppaalType) {
				UppaalType value = (UppaalType) ((Expression) CT.getPrev()).getValue();
				if (value instanceof Int)
					((Int) value).setValue((((Int) value).getValue() + 1),
							temporary);
				else
					((UppaalDouble) value).setValue((((UppaalDouble) value)
							.getValue() + 1), temporary);

				unaryResult = value.getValue();
			}
			break;
		case PREFIX_DECREMENT:
			if (((Expression) CT.getPrev()).getValue() instanceof UppaalType) {
				UppaalType value = (UppaalType) ((Expression) CT.getPrev()).getValue();
				if (value instanceof Int)
					((Int) value).setValue((((Int) value).getValue() - 1),
							temporary);
				else
					((UppaalDouble) value).setValue((((UppaalDouble) value)
							       .getValue() - 1), temporary); 

				unaryResult = value.getValue();
			}
			break;
		case POSTFIX_INCREMENT:
			if (((Expression) CT.getPrev()).getValue() instanceof UppaalType) {
				UppaalType value = (UppaalType) ((Expression) CT.getPrev()).getValue();
				unaryResult = value.getValue();
				if (value instanceof Int)
					((Int) value).setValue((((Int) value).getValue() + 1),
						temporary);
				else
					((UppaalDouble) value).setValue((((UppaalDouble) value).getValue() + 1),
							temporary);
			}
			break;
		case POSTFIX_DECREMENT:
			if (((Expression) CT.getPrev()).getValue() instanceof UppaalType) {
				UppaalType value = (UppaalType) ((Expression) CT.getPrev()).getValue();
				unaryResult = value.getValue();
				if (value instanceof Int) 
					((Int) value).setValue((((Int) value).getValue() - 1),
						temporary);
				else
					((UppaalDouble) value).setValue((((UppaalDouble) value).getValue() - 1),
							temporary);

			}
			break;
		// Only the first received signal is checked; with none received the result is false, and
		// it stays null when the operand is not a Load.
		case SIGNAL_RECEIVED:
			//Checks whether the input signal is received or not
			if (CT.getPrev() instanceof Load) {
				Channel value = (Channel) ((Load) CT.getPrev()).getValue();
				unaryResult = false;
				
				if (receivedSignals.size() > 0)
					unaryResult = value.getChannelId() == receivedSignals.get(0)
							.getChannelId();
			}
			break;
		}
		op.setValue(unaryResult);
		CT = CT.getNext();
		
	}

	/**
	 * Builds the value object for one declaration from its type, prefixes and initialiser, then
	 * files it under the declared name in the section its scope selects.
	 */
	private void declareVariables(int templateId) {
		DECL decl = (DECL) CT;
		Object declType = decl.getType();
		Object type = null;
		List<EPrefix> prefixs = decl.getPrefixList();

		boolean constant = false;
		if (prefixs != null)
			if (prefixs.contains(EPrefix.CONST))
				constant = true;
		// A reference declaration binds the name to the object the initialiser yields, not to a
		// new one, so both names share it.
		if (decl.isReference()) {
			type = ((Expression) decl.getValue()).getValue();
		} else {
			if (declType instanceof EPrimitiveType) {
				EPrimitiveType primitiveType = (EPrimitiveType) declType;
				switch (primitiveType) {
				case INT:
					if (decl.isArray()) {
						type = Utility.getArray(decl, constant, Int.class);
					} else {
						// Without an initialiser the Int is created from the name alone; with one,
						// the initialiser task's value goes through getIntValue.
						if (decl.getValue() == null) {
							type = new Int(decl.getVarName());
						} else {
							int value = getIntValue((Expression) decl.getValue());
							type = new Int(decl.getVarName(), value);
						}
						((Int) type).setConstant(constant);
					}
					break;
				case BOOL:
					if (decl.isArray()) {
						type = Utility.getArray(decl, constant, Bool.class);
					} else {
						if (decl.getValue() == null) {
							type = new Bool(decl.getVarName());
						} else {
							boolean value = getBooleanValue((Expression) decl
									.getValue());
							// Bool holds its value as 1 or 0.
							type = new Bool(decl.getVarName(), value ? 1 : 0);
						}
						((Bool) type).setConstant(constant);
					}
					break;
				case CHAN:
					// Only the broadcast and urgent prefixes shape a channel; const is not
					// applied.
					boolean broadcast = prefixs != null ? prefixs
							.contains(EPrefix.BROADCAST) : false;
					boolean urgent = prefixs != null ? prefixs
							.contains(EPrefix.URGENT) : false;
					if (decl.isArray())
						type = Utility.getChannelArray(decl, broadcast, urgent);
					else 
						type = new Channel(decl.getVarName(), broadcast, urgent);
					break;
				case CLOCK:
					if (decl.isArray())
						type = Utility.getClockArray(decl);
					else
						type = new Clock(decl.getVarName());
					break;
				case DOUBLE:
					if (decl.isArray())
						type = Utility.getArray(decl, constant, UppaalDouble.class);
					else {
						if (decl.getValue() == null) {
							type = new UppaalDouble(decl.getVarName());
						} else {
							double value = getDoubleValue((Expression) decl
									.getValue());
							type = new UppaalDouble(decl.getVarName(), value);
						}
						((UppaalDouble) type).setConstant(constant);
					}
					break;
				default:
					break;
				}
			} else if (declType instanceof RANGE) {
				//Range variection of integer
				RANGE rangeDecl = (RANGE) declType;
				// An int range such as int[0,5] x = 3 becomes Int(x, 0, 5, 3, const); the bounds
				// are read as ints from the range's min and max tasks.
				int minDecl = getIntValue(rangeDecl.getMin());
				int maxDecl = getIntValue(rangeDecl.getMax());

				if (decl.isArray()) {
					type = Utility.getRangeArray(decl, constant, minDecl,
							maxDecl);
				} else if (decl.getValue() == null) {
					type = new Int(minDecl, maxDecl, decl.getVarName());
				} else {
					int value = getIntValue((Expression) decl.getValue());

					type = new Int(decl.getVarName(), minDecl, maxDecl, value,
							constant);
				}
			} else if (declType instanceof EScopeType
					&& (EScopeType) declType == EScopeType.STRUCT) {
				// A struct declaration consumes the struct filled since STRUCT_START and then
				// restores the enclosing struct, or null at the outer level.
				if (decl.isArray()) {
					type = Utility.getStructArray(decl, struct);
					if (!structStack.empty()) {
						struct = structStack.pop();
					} else {
						struct = null;
					}
				} else {
					// A single Integer or UppaalType initialiser is wrapped in a one-element list,
					// a list from LIST_END initialises members in order, and a Struct value is
					// copied in.
					if (decl.value != null) {
						Object object = ((Expression) decl.getValue())
								.getValue();
						if (object instanceof Integer) {
							LinkedList<Object> values = new LinkedList<Object>();
							values.add(object);
							struct.initialize(values);
						} else if (object instanceof List) {
							struct.initialize((LinkedList<Object>) object);
						} else if (object instanceof Struct) {
							//Constant struct assignment
							struct.copyStruct((Struct) object, false);
						} else if (object instanceof UppaalType) {
							LinkedList<Object> tempList = new LinkedList<Object>();
							tempList.add(object);
							struct.initialize(tempList);
						}
						type = struct;
						struct = structStack.empty() ? null : structStack.pop();
					} else {
						if (!structStack.empty()) {
							type = struct;
							struct = structStack.pop();
						} else {
							type = struct;
							struct = null;
						}

					}
				}
			}
		}
		// The name set here is what index and member errors report.
		if (type instanceof Struct) {
			((Struct) type).setName(decl.getVarName());
		}
		// System, global and template entries are added only when absent, unless const, so running
		// the declarations again keeps current values: a global int x = 0 rerun after x became 5
		// still holds 5. Const entries are replaced each time.
		switch (decl.getScopeType()) {
		case SYSTEM:
			if (!heap.get(SYSTEM_SECTION).containsKey(decl.getVarName())
					|| constant)
				heap.get(SYSTEM_SECTION).put(decl.getVarName(), type);
			break;
		case GLOBAL:
			if (!heap.get(GLOBAL_SECTION).containsKey(decl.getVarName())
					|| constant)
				heap.get(GLOBAL_SECTION).put(decl.getVarName(), type);
			break;
		case TEMPLATE:
			if (!heap.get(templateId).containsKey(decl.getVarName())
					|| constant)
				heap.get(templateId).put(decl.getVarName(), type);
			break;
		case LOCAL:
			// Locals go into the most recently pushed frame, which is the current frame when
			// nothing is pending.
			stack.get(SF + stack.get(SF).pushing).variables.put(decl.getVarName(),
					type);
			break;
		case STRUCT:
			struct.put(decl.getVarName(), type);
			break;
		case TEMPORARY:
			// A temporary is added on first declaration; later declarations reset the existing one
			// to 0.
			if (!heap.get(TEMPORARY_SECTION).containsKey(decl.getVarName()))
				heap.get(TEMPORARY_SECTION).put(decl.getVarName(), type);
			else {
				UppaalType tempVar = (UppaalType) heap.get(
						TEMPORARY_SECTION).get(decl.getVarName());
				tempVar.setValue(0);
			}
			break;
		default:
			throw new RuntimeException("Scope type not implemented in Store");
		}
		CT = CT.getNext();
	}

	/**
	 * Builds an Int marked as a range from min and max values that are either plain Integers or
	 * Int objects; any other value leaves that bound 0.
	 */
	private void range() {
		//Range declaration
		RANGE range = (RANGE) CT;
		int min = 0;
		int max = 0;
		if (((Expression) range.getMin()).getValue() instanceof Integer)
			min = (Integer) ((Expression) range.getMin()).getValue();
		else if (((Expression) range.getMin()).getValue() instanceof UppaalType)
			min = ((Int) ((Expression) range.getMin()).getValue()).getValue();
		if (((Expression) range.getMax()).getValue() instanceof Integer)
			max = (Integer) ((Expression) range.getMax()).getValue();
		else if (((Expression) range.getMax()).getValue() instanceof UppaalType)
			max = ((Int) ((Expression) range.getMax()).getValue()).getValue();
		Int rangeValue = new Int(min, max);
		rangeValue.setRange(true);
		range.setValue(rangeValue);
		CT = CT.getNext();
	}

	/**
	 * Calls clear on each variable in UppaalType's shared temporaryVars list, then empties the
	 * list.
	 */
	public void clearTemporaryVars() {
		for (UppaalType var : UppaalType.temporaryVars)
			var.clear();
		UppaalType.temporaryVars.clear();
	}

	/**
	 * Converts a task's value to int: null gives 0, Int and Integer their number, Boolean 1 or 0,
	 * and a String is parsed, so "42" gives 42.
	 */
	public static int getIntValue(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		//If value cannot be found in the ast tree or symbol table, returns 0.
		if (value == null)
			return 0;
		if (value instanceof Int)
			return ((Int) value).getValue();
		if (value instanceof Integer)
			return (Integer) value;
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		return Integer.parseInt((String) value);
	}

	/**
	 * Int or Integer values are true when nonzero, a Boolean is returned as is, and any other
	 * value, null included, gives false.
	 */
	public static boolean getBooleanValue(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		int result = 0;
		if (value instanceof Int)
			result = ((Int) value).getValue();
		if (value instanceof Integer)
			result = (Integer) exp.getValue();
		if (value instanceof Boolean)
			return (Boolean) exp.getValue();
		return result != 0;
	}

	
	/**
	 * Converts to a boxed double: numeric types convert directly, a Boolean becomes 1 or 0, a
	 * String is parsed, and null or unparsable text such as "abc" gives null.
	 */
	public static Double getDoubleValue(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		//If value cannot be found in the ast tree or symbol table, returns null.
		if (value == null)
			return null;
		if (value instanceof UppaalDouble)
			return ((UppaalDouble) value).getValue();
		if (value instanceof Double)
			return ((Double) value).doubleValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1d : 0;
		if (value instanceof Integer)
			return ((Integer) value).doubleValue();
		if (value instanceof Int)
			return (double)((Int) value).getValue();
		try {
			return Double.parseDouble((String)value);
		} catch(NumberFormatException e) {
			return null;
		} 
	}

	
	
	public static boolean isInt(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		return isInt(value);
	}

	/**
	 * Only Int and Integer count as int; Boolean and UppaalDouble do not, so they take the double
	 * path in arithmetic.
	 */
	public static boolean isInt(Object value) {
		if (!(value instanceof Int) && !(value instanceof Integer)) {
			return false;
		} else
			return true;
	}

	public HashMap<Integer, String> getTemplates() {
		return templates;
	}

	public LocationList getCurrentLocations() {
		return currentLocations;
	}

	public void setCurrentLocations(LocationList currentLocations) {
		this.currentLocations = currentLocations;
	}

	public void setReceivedSignals(
			CopyOnWriteArrayList<DataSynchronizer> receivedSignals) {
		this.receivedSignals = receivedSignals;
	}

	/**
	 * Both operands must be Int or Integer for int arithmetic, where 7 / 2 gives 3 and division by
	 * zero raises ArithmeticException; otherwise both become doubles, so 7 / 2.0 gives 3.5 and
	 * true + 1 gives 2.0.
	 */
	public Object binaryOp(BinaryOp binaryOp) {
		TaskGraph leftExp = binaryOp.getLeft();
		TaskGraph rightExp = binaryOp.getRight();
		Object bExpResult = null;
		if (isInt(leftExp) && isInt(rightExp)) {
			Integer left = getIntValue(leftExp);
			Integer right = getIntValue(rightExp);
			switch (binaryOp.getBinaryOp()) {
			case LT:
				bExpResult = left < right;
				break;
			case GT:
				bExpResult = left > right;
				break;
			case LT_EQUAL:
				bExpResult = left <= right;
				break;
			case GT_EQUAL:
				bExpResult = left >= right;
				break;
			case MIN:
				bExpResult = Math.min(left, right);
				break;
			case MAX:
				bExpResult = Math.max(left, right);
				break;
			case LEFT_SHIFT:
				bExpResult = left << right;
				break;
			case RIGHT_SHIFT:
				bExpResult = left >> right;
				break;
			case PLUS:
				bExpResult = left + right;
				break;
			case MINUS:
				bExpResult = left - right;
				break;
			case MULT:
				bExpResult = left * right;
				break;
			case DIVISION:
				bExpResult = left / right;
				break;
			case REMAINDER:
				bExpResult = left % right;
				break;
			default:
				throw new RuntimeException(
						"Binary Operator for int values is not declared!");
			}

		} else {
			Double left = getDoubleValue(leftExp);
			Double right = getDoubleValue(rightExp);
			switch (binaryOp.getBinaryOp()) {
			case LT:
				bExpResult = left < right;
				break;
			case GT:
				bExpResult = left > right;
				break;
			case LT_EQUAL:
				bExpResult = left <= right;
				break;
			case GT_EQUAL:
				bExpResult = left >= right;
				break;
			case MIN:
				bExpResult = Math.min(left, right);
				break;
			case MAX:
				bExpResult = Math.max(left, right);
				break;
			case LEFT_SHIFT:
			case RIGHT_SHIFT:
				throw new RuntimeException(
						"Shift operators are undefined for double values");
			case PLUS:
				bExpResult = left + right;
				break;
			case MINUS:
				bExpResult = left - right;
				break;
			case MULT:
				bExpResult = left * right;
				break;
			case DIVISION:
				bExpResult = left / right;
				break;
			case REMAINDER:
				bExpResult = left % right;
				break;
			default:
				throw new RuntimeException(
						"Binary Operator for int values is not declared!");
			}
		}
		return bExpResult;
	}

	/**
	 * Computes the new value for a plain or compound assignment from the left variable's current
	 * value and the right task's value; store then writes it into the variable.
	 */
	public Object assignmentOp(EAssignOp assignOp, UppaalType leftValue,
			TaskGraph rightTask) {
		Object result = null;
		// The left variable selects the branch: a double takes any right side as a double.
		if (!isInt(leftValue)) {
			double left = (Double) leftValue.getValue();
			double right = getDoubleValue(rightTask);

			switch (assignOp) {
			case ASSIGN:
				result = right;
				break;
			case MULT_ASSIGN:
				result = left * right;
				break;
			case DIVIDE_ASSIGN:
				result = left / right;
				break;
			case REMAINDER_ASSIGN:
				result = left % right;
				break;
			case PLUS_ASSIGN:
				result = left + right;
				break;
			case MINUS_ASSIGN:
				result = left - right;
				break;
			// Shift and bitwise compound assignments on a double left side leave the result null.
			case LEFT_SHIFT_ASSIGN:
			case RIGHT_SHIFT_ASSIGN:
			case BITWISE_AND_ASSIGN:
			case BITWISE_XOR_ASSIGN:
			case BITWISE_OR_ASSIGN:
				break;
			default:
				throw new RuntimeException(
						"Assignment operator is not handled:"
								+ assignOp.toString());

			}
		} else {
			// Int branch: the right side goes through getIntValue. For x holding 7, x %= 3 gives 1
			// and x <<= 2 gives 28.
			int left = (Integer) leftValue.getValue();
			int right = getIntValue(rightTask);

			switch (assignOp) {
			case ASSIGN:
				result = right;
				break;
			case MULT_ASSIGN:
				result = left * right;
				break;
			case DIVIDE_ASSIGN:
				result = left / right;
				break;
			case REMAINDER_ASSIGN:
				result = left % right;
				break;
			case PLUS_ASSIGN:
				result = left + right;
				break;
			case MINUS_ASSIGN:
				result = left - right;
				break;
			case LEFT_SHIFT_ASSIGN:
				result = left << right;
				break;
			case RIGHT_SHIFT_ASSIGN:
				result = left >> right;
				break;
			case BITWISE_AND_ASSIGN:
				result = left & right;
				break;
			case BITWISE_XOR_ASSIGN:
				result = left ^ right;
				break;
			case BITWISE_OR_ASSIGN:
				result = left | right;
				break;
			default:
				throw new RuntimeException(
						"Assignment operator is not handled:"
								+ assignOp.toString());
			} 
		}
		return result;
	}
}
