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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Walks a task graph one task at a time until an END task. Each expression's result is stored on
 * its own task, and later tasks read it through getPrev and similar links. Variables live either
 * in stack frames (calls and blocks) or in heap sections keyed by int: global, system, temporary,
 * and one per template instance.
 */
public class TaskGraphInterpreter {
	final static public int GLOBAL_SECTION = 0;
	final static public int SYSTEM_SECTION = -1;
	final static public int TEMPORARY_SECTION = -2;
	private HashMap<Integer, HashMap<String, Object>> heap = new HashMap<Integer, HashMap<String, Object>>();
	private HashMap<Integer, TaskGraph> taskGraphs;
	private SymbolTable symbolTable; 
	private HashMap<Integer, String> templates = new HashMap<>();
	private LocationList currentLocations;
	protected CopyOnWriteArrayList<DataSynchronizer> receivedSingals;
	private HashMap<Integer, String> instanceNames = new HashMap<>();
	
	TaskGraph currentTask;
	StackFrame stack;
	int blockCount = 0;
	int frameIndex = 0;
	int nextHeapId = 1;
	List<Object> list = null; 
	Struct struct = null;
	
	/**
	 * The reserved sections use keys 0, -1 and -2, so they never clash with instance ids, which
	 * start at 1.
	 */
	public TaskGraphInterpreter() {
		heap.put(SYSTEM_SECTION, new HashMap<String, Object>());
		heap.put(GLOBAL_SECTION, new HashMap<String, Object>());
		heap.put(TEMPORARY_SECTION, new HashMap<String, Object>());
	}

	public void setInstanceNames(HashMap<Integer, String> instanceNames) {
		this.instanceNames = instanceNames;
	}

	public HashMap<Integer, String> getInstanceNames() {
		return instanceNames;
	}

	public HashMap<Integer, TaskGraph> getTaskGraphs() {
		return taskGraphs;
	}

	public HashMap<Integer, HashMap<String, Object>> getHeap() {
		return heap;
	}

	public void setHeap(HashMap<Integer, HashMap<String, Object>> heap){
		this.heap = heap;
	}
	
	public HashMap<String, Object> getHeapObject(int heapPointer){
		return heap.get(heapPointer);
	}
	
	public void setTaskGraphs(HashMap<Integer, TaskGraph> taskGraphs) {
		this.taskGraphs = taskGraphs;
	}

	public SymbolTable getSymbolTable() {
		return symbolTable;
	}

	public void setSymbolTable(SymbolTable symbolTable) {
		this.symbolTable = symbolTable;
	}

	public Object interpret(TaskGraph first, int templateId, boolean temporary) {
		
		if (first == null) {
			System.err.println("Interpreter received null taskgraph (templateId " + templateId + ")");
		}
		if(symbolTable != null)
			symbolTable.reset();
		currentTask = first;
		stack = new StackFrame();
		frameIndex = 0;
		// The heap is kept across calls and only the id counter restarts. An ALLOC in this run
		// therefore replaces any section that already has the same id.
		nextHeapId = 1;
		stack.add(new Frame());
		while (currentTask.getTaskType() != ETaskType.END) {
			switch (currentTask.getTaskType()) {
			case LIST_START:
				list = new LinkedList<Object>();
				currentTask = currentTask.getNext();
				break;
			case LIST_ITEM:
				// Each LIST_ITEM follows the expression it collects. Only one list is built at a
				// time, through the list field.
				Expression exp = (Expression) currentTask.getPrev();
				list.add(exp.getValue());
				currentTask = currentTask.getNext();
				break;
			case LIST_END:
				((LIST_END) currentTask).setValue(list);
				list = null;
				currentTask = currentTask.getNext();
				break;
			case DECL:
				declareVariables(templateId);
				break;
			case LITERAL:
				currentTask = currentTask.getNext();
				break;
			case IF:
				// Without an else branch, a false condition continues with the task after IF.
				boolean expResult = getBooleanValue(currentTask.getPrev());
				IF ifTask = (IF) currentTask;
				ifTask.setValue(expResult);
				if (expResult) {
					currentTask = ifTask.getTrue();
				} else if (!expResult) {
					currentTask = ifTask.getFalse() != null ? ifTask
							.getFalse() : ifTask.getNext();
				}

				break;
			case UNARY_OP:
				unaryOp(temporary);
				break;
			case BINARY_OP:
				BinaryOp binaryOp = (BinaryOp) currentTask;
				Object bExpResult = null;
				switch (binaryOp.getBinaryOp()) {
				case LOGIC_OR:
					bExpResult = getBooleanValue(binaryOp.getLeft())
							|| getBooleanValue(binaryOp.getRight());
					break;
				case IMPLY:
					bExpResult = !getBooleanValue(binaryOp.getLeft()) || getBooleanValue(binaryOp.getRight());
					break;
				case LOGIC_AND:
					bExpResult = getBooleanValue(binaryOp.getLeft())
							&& getBooleanValue(binaryOp.getRight());
					break;
				case BITWISE_INCL_OR:
					bExpResult = getIntValue(binaryOp.getLeft())
							| getIntValue(binaryOp.getRight());
					break;
				case BITWISE_EXCL_OR:
					bExpResult = getBooleanValue(binaryOp.getLeft())
							^ getBooleanValue(binaryOp.getRight());	
					break;
				case BITWISE_AND:
					bExpResult = getIntValue(binaryOp.getLeft())
							& getIntValue(binaryOp.getRight());
					break;
				case EQUAL:
					// Two structs compare through isEqual. Anything else compares as ints, so true
					// and 1 are equal.
					if(((Expression) binaryOp.getLeft()).getValue() instanceof Struct &&
							((Expression) binaryOp.getRight()).getValue() instanceof Struct){
						Struct leftStruct = ((Struct) ((Expression) binaryOp.getLeft()).getValue());
						Struct rightStruct = ((Struct) ((Expression) binaryOp.getRight()).getValue());
						bExpResult = leftStruct.isEqual(rightStruct);
					}
					else
						bExpResult = getIntValue(binaryOp.getLeft()) == getIntValue(binaryOp
									.getRight());
					break;
				case NOT_EQUAL:
					if(((Expression) binaryOp.getLeft()).getValue() instanceof Struct &&
							((Expression) binaryOp.getRight()).getValue() instanceof Struct){
						Struct leftStruct = ((Struct) ((Expression) binaryOp.getLeft()).getValue());
						Struct rightStruct = ((Struct) ((Expression) binaryOp.getRight()).getValue());
						bExpResult = !leftStruct.isEqual(rightStruct);
					}
					else
						bExpResult = getIntValue(binaryOp.getLeft()) != getIntValue(binaryOp
									.getRight());
					break;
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
				}
				binaryOp.setValue(bExpResult);
				currentTask = currentTask.getNext();
				break;
			case STORE:
				store(templateId, temporary);
				break;
			case LOAD:
				load(templateId);
				break;
			case ARRAY_ACCESS:
				ARRAY_ACCESS arrayAccess = ((ARRAY_ACCESS) currentTask);
				int index = getIntValue(arrayAccess.getIndex());
				Object object = ((Expression) currentTask.getPrev()).getValue();
				Object element;
				if(object.getClass().isArray())
					element = Array.get(object, index);
				else 
					element = ((Struct) object).get(index);
				// A null element marks an index outside a struct-backed array. The message names
				// the struct, walking up parent structs when the element's own struct has no name.
				// Plain Java arrays throw ArrayIndexOutOfBoundsException from Array.get instead.
				if(element == null)
				{
					String name = ((Struct) object).getName();
					if(name == null)
					{
						while(((Struct)object).getParentStruct() != null)
							object = ((Struct)object).getParentStruct();
						name = ((Struct) object).getName();
						if(name == null)
							name = object.toString();
					}
					throw new RuntimeException("Index out of range exception! Variable:" + name
							+ " index:" + index);
				}
				arrayAccess.setValue(element);
				currentTask = currentTask.getNext();
				break;
			case TERNARY_OP:
				boolean ternaryResult = getBooleanValue(currentTask.getPrev());
				TernaryOp ternaryOp = ((TernaryOp) currentTask);
				if(ternaryResult)
					ternaryOp.setValue(((Expression) ternaryOp.getTrue()).getValue());
				else
					ternaryOp.setValue(((Expression) ternaryOp.getFalse()).getValue());
				currentTask = currentTask.getNext();
				break;
			case QUALIFIED_ACCESS:
				QUALIFIED_ACCESS qualifiedAccess = ((QUALIFIED_ACCESS) currentTask);
				Object structure = ((Expression) currentTask.getPrev()).getValue();
				Object member = null;
				if(structure instanceof Struct){
					member = ((Struct) structure).get(qualifiedAccess.getMemberId());
					if(member == null)
						throw new RuntimeException("Struct member not found! Variable:"
								+ ((Struct) structure).getName() + " member:" + qualifiedAccess.getMemberId()); 
				}
				else if(structure instanceof Integer){
					int template = (int) structure;
					// An Integer here is a template instance id. The member is first looked up as
					// a variable of that instance. Otherwise the name is checked as a location,
					// giving true when the instance is currently there, as with P.idle.
					if(heap.get(template).containsKey(qualifiedAccess.getMemberId()))
						member = heap.get(template).get(qualifiedAccess.getMemberId());
					else if(currentLocations.exists(template, qualifiedAccess.getMemberId()))
						member = true;
					else
						member = false;
				}
				qualifiedAccess.setValue(member);
				currentTask = currentTask.getNext();
				break;
			case ALLOC:
				ALLOC alloc = (ALLOC) currentTask;
				// Instance ids count up from 1 in each interpret call, separate from the reserved
				// sections 0, -1 and -2. templateId switches to the new id so the instance's later
				// TEMPLATE-scope declarations go into its own section.
				alloc.setValue(nextHeapId);
				templates.put(nextHeapId, alloc.getName());
				templateId = nextHeapId;
				heap.put(nextHeapId++, new HashMap<String, Object>());
				currentTask = currentTask.getNext();
				break;
			case INSTANTIATE:
				INSTANTIATE instTask = (INSTANTIATE) currentTask;
				// This is the second visit, reached from the end of the spliced declaration
				// subgraph.
				if(instTask.getTargetEnd() != null)
				{
					instTask.getTargetEnd().setNext(null);
					instTask.setTargetEnd(null);
					currentTask = currentTask.getNext();
				}
				else
				{
					ALLOC prevAlloc = (ALLOC) currentTask.getPrev();
					TemplateScope scope = (TemplateScope) symbolTable.globalDeclaration.findScope(prevAlloc.getName());
					int tID = (int) prevAlloc.getValue();
					String nameType = null;
					// A parameterised template without an explicit instance name is named after
					// its parameter values. For example, template P with parameters a=2 and b=3
					// becomes "P(2,3)". The character dropped after the loop is the trailing
					// comma.
					if (prevAlloc.getInstanceName() == null && scope.getParameters().size() > 0) {
						StringBuilder name = new StringBuilder();
						name.append(prevAlloc.getName());
						name.append("(");

						for (String param : scope.getParameters().keySet())
						{
							name.append(((UppaalType) heap.get(tID).get(param)).getValue());
							name.append(",");
						}
						name.setLength(name.length() - 1);
						name.append(")");
						nameType = name.toString();
					} else {
						nameType = prevAlloc.getInstanceName() != null ? prevAlloc.getInstanceName()
								: prevAlloc.getName();
					}
					instanceNames.put(tID, nameType);
					TaskGraph declSubgraph = taskGraphs.get(scope.getId());
					if(declSubgraph == null){
						currentTask = currentTask.getNext();
					}
					else {
						// The template's declaration subgraph is spliced in front of this
						// INSTANTIATE task. Its last task is pointed back here, so once the
						// declarations have run, control returns to this task with targetEnd set.
						// The splice is then undone, and the shared subgraph no longer points here
						// on later runs.
						instTask.setTargetEnd(declSubgraph.getLast());
						declSubgraph.getLast().setNext(instTask);
						currentTask = declSubgraph;
					}
				}
				break;
			case RETURN:
				// When the current frame has no returnTask, it is dropped first, and the frame it
				// links back to supplies the return target. The frame holding the return target is
				// then removed as well.
				if(stack.get(frameIndex).returnTask == null){
					int oldFrameIndex = frameIndex;
					frameIndex = stack.get(frameIndex).returnSF;
					stack.remove(oldFrameIndex);
				}
				// A bare return has no previous expression and sets no value.
				if(currentTask.getPrev() != null)
					stack.get(frameIndex).returnTask.setValue(((Expression) currentTask.getPrev()).getValue());
				currentTask = stack.get(frameIndex).returnTask.getNext();
				int deleteFrameIndex = frameIndex;
				frameIndex = stack.get(frameIndex).returnSF;
				stack.remove(deleteFrameIndex);
				break;
			case PUSH:
				stack.get(frameIndex).pushing++;
				stack.add(new Frame());
				currentTask = currentTask.getNext();
				break;
			case CALL:
				// The callee's frame is the one PUSH appended, addressed as frameIndex plus the
				// number of pushes not yet consumed by a CALL. For f(g(x)) from frame 0, two
				// PUSHes leave pushing at 2. g runs in frame 2, and the post-decrement leaves 1,
				// so f later runs in frame 1.
				stack.get(frameIndex+stack.get(frameIndex).pushing).returnTask = (Expression) currentTask;
				stack.get(frameIndex+stack.get(frameIndex).pushing).returnSF = frameIndex;
				frameIndex += stack.get(frameIndex).pushing--;
				currentTask = taskGraphs.get(((CALL) currentTask).getTarget());
				break;
			case SYNC:
				currentTask = currentTask.getNext();
				break;
			case RATE:
				RATE rateTask = (RATE) currentTask;
				// The divisor defaults to 1, and the division is done in double, so r=3 and q=2
				// give 1.5.
				int r = getIntValue(rateTask.getR());
				int q = rateTask.getQ() != null ? getIntValue(rateTask.getQ()) : 1;
				double rateValue = (double) r / q;
				rateTask.setValue(rateValue);
				currentTask = currentTask.getNext();
				break;
			// struct holds the struct under construction. A nested STRUCT_START links a child to
			// it, and declareVariables steps back to the parent once the child has been declared.
			case STRUCT_START:
				if(struct != null)
				{
					Struct nestedStruct = new Struct();
					nestedStruct.setParentStruct(struct);
					struct = nestedStruct;
				}
				else
					struct = new Struct();
				currentTask = currentTask.getNext();
				break;
			case STRUCT_END:
				currentTask = currentTask.getNext();
				break;
			case RANGE:
				range();
				break;
			case BLOCK_START:
				// A block frame links back to its enclosing frame through returnSF and is appended
				// at the end of the stack.
				Frame frame = new Frame();
				frame.returnSF = frameIndex;
				frameIndex = stack.size();
				stack.add(frame);
				currentTask = currentTask.getNext();
				blockCount++;
				break;
			case BLOCK_END:
				int oldFrameIndex = frameIndex;
				frameIndex = stack.get(frameIndex).returnSF;
				stack.remove(oldFrameIndex);
				// The block's value is that of its last expression, carried past the popped frame.
				if(currentTask.getPrev() instanceof Expression){
					Object value = ((Expression) currentTask.getPrev()).getValue();
					((Expression) currentTask).setValue(value);
				}
				currentTask = currentTask.getNext();
				blockCount--;
				break;
			default:
				throw new RuntimeException("Task type is not handled:"
						+ currentTask.getTaskType().toString());
			}
			if(currentTask == null)
				System.out.println("Internal error: Null Task Graph");
		}
		// interpret returns the value of the expression just before END, or null when that task is
		// not an expression.
		TaskGraph last = currentTask.getPrev();
		if (last != null && last instanceof Expression) {
			return ((Expression) last).getValue();
		} else {
			return null;
		}
	}

	/**
	 * Resolves a name in this order: stack frames, this instance's section, global, system, a
	 * template instance matched by name and parameter values, then an instance by its recorded
	 * name. A matching entry in the temporary section overrides any heap result. Exceptions raised
	 * during the heap lookup are printed, and the load then ends with "Variable not found".
	 */
	private void load(int templateId) {
		Load load = (Load) currentTask;
		Object valueLoaded = null;
		String varName = ((Load) currentTask).getVarName();
		int varFrameIndex = stack.findFrame(varName);
		if (varFrameIndex != -1){
			valueLoaded = stack.get(varFrameIndex).variables.get(varName);
		}
		else {
			try{ 
				if(heap.get(templateId).containsKey(varName)) {
					valueLoaded = heap.get(templateId).get(varName);
				}
				else if(heap.get(GLOBAL_SECTION).containsKey(varName)) {
					valueLoaded = heap.get(GLOBAL_SECTION).get(varName);
				}
				else if(heap.get(SYSTEM_SECTION).containsKey(varName)) {
					valueLoaded = heap.get(SYSTEM_SECTION).get(varName);
				}
				else {
					List<Object> parameters = null;
					// The arguments, if any, are the list built by the LIST_END just before this
					// load.
					if(load.getPrev() instanceof LIST_END) {
						parameters = (List<Object>) ((LIST_END)load.getPrev()).getValue();
					}

					if(templates.containsValue(varName)) {
						TemplateScope scope = (TemplateScope) symbolTable.globalDeclaration.findScope(varName);
						for (Map.Entry<Integer, String> template : templates.entrySet()) {
							if (template.getValue().equals(varName)) {
								if(parameters == null && scope.getParameters().size() == 0) {
									valueLoaded = template.getKey();
									break;
								} else if (scope.getParameters().size() != parameters.size())
									continue;
								String[] paramNames = new String[scope.getParameters().keySet().size()];
								scope.getParameters().keySet().toArray(paramNames);
								/*
								 * Template is already created. Check parameters to
								 * find a matching one.
								 */
								boolean found = true;
								// Arguments are matched by position against the scope's parameter
								// order. A parameter not stored in the instance's section is not
								// compared.
								for (int i = 0; i < parameters.size(); i++) {
									String param = paramNames[i];
									if (heap.get(template.getKey()).containsKey(param)) {
										UppaalType rightValue = (UppaalType) heap.get(
												template.getKey()).get(param);
										if (!Objects.equals((Integer) parameters.get(i), rightValue
												.getValue())) {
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
						if(valueLoaded == null)
							throw new RuntimeException("Template not found:" + load
									.getVarName() + "(" + parameters + ")");
					}
					if(valueLoaded == null && instanceNames.containsValue(varName)){
						// There is no break, so when several instances share the name, the last
						// one iterated wins.
						for(Map.Entry<Integer, String> template : instanceNames.entrySet()){
							if(template.getValue().equals(varName))
								valueLoaded = template.getKey();
						}
					}
				}
				if(heap.get(TEMPORARY_SECTION) != null &&
						heap.get(TEMPORARY_SECTION).containsKey(varName))
					valueLoaded = heap.get(TEMPORARY_SECTION).get(varName);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		if(valueLoaded == null)
		{
			throw new RuntimeException("Variable not found:" + load
					.getVarName());
		}
		((Expression) currentTask).setValue(valueLoaded);
		currentTask = currentTask.getNext();
	}

	/**
	 * With no variable name, the target is the value computed just before, such as an array
	 * element or struct member. Arrays and structs are copied into in place, while scalars go
	 * through assignmentOp. A named store writes the previous value as an int into the first frame
	 * or heap section that holds the name.
	 */
	private void store(int templateId, boolean temporary) {
		Store store = (Store) currentTask;
		if(store.getVarName() == null)
		{
			TaskGraph rightTask = store.getRight();
			Object object = ((Expression) store.getPrev()).getValue();
			if(object.getClass().isArray()){
				Object rightArray = ((Expression) rightTask).getValue();
				Utility.getArrayType(object);
				Utility.copyArray(object, rightArray, temporary); 
			}
			else if(object instanceof Struct){
				Object rightStruct = ((Expression) rightTask).getValue();
				((Struct)object).copyStruct((Struct)rightStruct, temporary);
			}
			else{
				UppaalType leftValue = ((UppaalType) object);
				Object result = assignmentOp(store.getAssignOp(), leftValue, rightTask);
				leftValue.setValue(result,temporary);
			}
			store.setValue(object);
		}
		else
		{
			int varFrameIndex = stack.findFrame(store.getVarName());
			int value;
			if(((Expression) currentTask.getPrev()).getValue() instanceof UppaalType){
				value = (int) ((UppaalType) ((Expression) currentTask.getPrev()).getValue()).getValue();
			}
			else
				value = (int) ((Expression) currentTask.getPrev()).getValue();
			UppaalType leftValue = null;
			if(varFrameIndex != -1)	{
				leftValue = (UppaalType) stack.get(varFrameIndex).variables.get(store.getVarName());
			}
			else {
				if(heap.get(templateId).containsKey(store.getVarName())) {
					leftValue = (UppaalType) heap.get(templateId).get(store.getVarName());
				}
				else if(heap.get(GLOBAL_SECTION).containsKey(store.getVarName())) {
					leftValue = (UppaalType) heap.get(GLOBAL_SECTION).get(store.getVarName());
				}
				else if(heap.get(SYSTEM_SECTION).containsKey(store.getVarName())) {
					leftValue = (UppaalType) heap.get(SYSTEM_SECTION).get(store.getVarName());
				}
			}
			leftValue.setValue(value,temporary);
			store.setValue(value);
		}
		currentTask = currentTask.getNext();
	}
	
	/**
	 * Increment and decrement act only when the operand is a Load, and they change the stored
	 * variable. Prefix forms yield the new value and postfix forms the old one: with x=4, ++x
	 * gives 5 and x++ gives 4, while x becomes 5 in both cases.
	 */
	private void unaryOp(boolean temporary) {
		UnaryOp op = (UnaryOp) currentTask;
		Object unaryResult = null;
		switch(op.getUnaryOp()) {
		case PLUS:
			if(isInt(currentTask.getPrev()))
				unaryResult = getIntValue(currentTask.getPrev());
			else
				unaryResult = getDoubleValue(currentTask.getPrev()).doubleValue();
			break;
		case MINUS:
			if(isInt(currentTask.getPrev()))
				unaryResult = -(getIntValue(currentTask.getPrev()));
			else
				unaryResult = -(getDoubleValue(currentTask.getPrev()));
			break;
		case NOT:
			unaryResult = !getBooleanValue(currentTask.getPrev());
			break;
		case PREFIX_INCREMENT:
			if(currentTask.getPrev() instanceof Load)
			{
				Object value = ((Load)currentTask.getPrev()).getValue();
				UppaalType castedValue = (UppaalType) value;
				if(castedValue instanceof Int)
					((Int)castedValue).setValue(((Int)castedValue).getValue() + 1,temporary);
				else
					((UppaalDouble)castedValue).setValue(((UppaalDouble)castedValue).getValue() + 1,temporary);
				unaryResult = castedValue.getValue();
			}
			break;
		case PREFIX_DECREMENT:
			if(currentTask.getPrev() instanceof Load)
			{
				Object value = ((Load)currentTask.getPrev()).getValue();
				UppaalType castedValue = (UppaalType) value;
				if(castedValue instanceof Int)
					((Int)castedValue).setValue(((Int)castedValue).getValue() - 1,temporary);
				else
					((UppaalDouble)castedValue).setValue(((UppaalDouble)castedValue).getValue() - 1,temporary);
				unaryResult = castedValue.getValue();
			}
			break;
		case POSTFIX_INCREMENT:
			if(currentTask.getPrev() instanceof Load)
			{
				Object value = ((Load)currentTask.getPrev()).getValue();
				UppaalType castedValue = (UppaalType) value;
				unaryResult = castedValue.getValue();
				if(castedValue instanceof Int)
					((Int)castedValue).setValue(((Int)castedValue).getValue() + 1,temporary);
				else
					((UppaalDouble)castedValue).setValue(((UppaalDouble)castedValue).getValue() + 1,temporary);
				
			}
			break;
		case POSTFIX_DECREMENT:
			if(currentTask.getPrev() instanceof Load)
			{
				Object value = ((Load)currentTask.getPrev()).getValue();
				UppaalType castedValue = (UppaalType) value;
				unaryResult = castedValue.getValue();
				if(castedValue instanceof Int)
					((Int)castedValue).setValue(((Int)castedValue).getValue() - 1,temporary);
				else
					((UppaalDouble)castedValue).setValue(((UppaalDouble)castedValue).getValue() - 1,temporary);
			}
			break;
		case SIGNAL_RECEIVED:
			if(currentTask.getPrev() instanceof Load)
			{
				Object value = ((Load)currentTask.getPrev()).getValue();
				Channel channel = (Channel) value;
				unaryResult = false;
				// Only the first received signal is compared. With none received, the result is
				// false.
				if(receivedSingals.size() > 0)
					unaryResult = channel.getChannelId() == receivedSingals.get(0).getChannelId();
			}
			break;
		}
		op.setValue(unaryResult);
		currentTask = currentTask.getNext();
	}
	
	/**
	 * Builds the typed value for a declaration and places it according to its scope. A name
	 * already in the system, global or template section keeps its value unless the declaration is
	 * const. Rerunning declarations therefore preserves current values but refreshes constants.
	 */
	private void declareVariables(int TemplateId) {
		DECL decl = (DECL) currentTask;

		Object declType = decl.getType();
		Object type = null;
		List<EPrefix> prefixs = decl.getPrefixList();
		boolean constant = prefixs != null && prefixs.contains(EPrefix.CONST);
		if(decl.isReference())
		{
			type = ((Expression)decl.getValue()).getValue();
		}
		else if (declType instanceof EPrimitiveType) {
			EPrimitiveType primitiveType = (EPrimitiveType) declType;

			switch (primitiveType) {
			case INT:
				if (decl.isArray())
					type = (Utility.getArray(decl, constant, Int.class));
				else {
					if (decl.getValue() == null) {
						// if declaration of the variable does not contain
						// initial value
						type = (new Int(decl.getVarName()));
					} else {
						// if declaration does contain initial value
						int intValue = getIntValue((TaskGraph) decl.getValue());
						type = (new Int(decl.getVarName(), intValue));
					}
					((Int) type).setConstant(constant);
				}
				break;
			case BOOL:
				if (decl.isArray())
					type = (Utility.getArray(decl, constant, Bool.class));
				else {
					if (decl.getValue() == null) {
						// if declaration of the variable does not contain
						// initial value
						type = (new Bool(decl.getVarName()));
					} else {
						// if declaration does contain initial value
						boolean boolValue = getBooleanValue((TaskGraph) decl.getValue());
						type = (new Bool(decl.getVarName(), boolValue ? 1 : 0));
					}
					((Bool) type).setConstant(constant);
				}
				break;
			case CHAN:
				boolean broadcast = prefixs != null && prefixs.contains(EPrefix.BROADCAST);
				boolean urgent = prefixs != null && prefixs.contains(EPrefix.URGENT);
				if (decl.isArray())
					type = (Utility.getChannelArray(decl, broadcast, urgent));
				else
				{
					type = (new Channel(decl.getVarName(), broadcast, urgent));
				}
				break;
			case CLOCK:
				if (decl.isArray())
					type = (Utility.getClockArray(decl));
				else {
					type = (new Clock(decl.getVarName()));
				}
				break;
			case DOUBLE:
				if (decl.isArray())
					type = (Utility.getArray(decl, constant,
							UppaalDouble.class));
				else {
					if (decl.getValue() == null) {
						// if declaration of the variable does not contain
						// initial value
						type = (new UppaalDouble(decl.getVarName()));
					} else {
						// if declaration does contain initial value
						double intValue = getDoubleValue((TaskGraph) decl
								.getValue());
						type = (new UppaalDouble(decl.getVarName(), intValue));

					}
					((UppaalDouble) type).setConstant(constant);
				}
				break;
			}
		} else if (declType instanceof RANGE) {
			RANGE rangeDecl = (RANGE) declType;
			int minDecl = getIntValue(rangeDecl.getMin());
			int maxDecl = getIntValue(rangeDecl.getMax());
			if (decl.isArray()) {
				type = (Utility.getRangeArray(decl, constant, minDecl, maxDecl));
			} else {
				if (decl.getValue() == null) {
					type = (new Int(minDecl, maxDecl, decl.getVarName()));
				}
				else {
					// if declaration does contain initial value
					int intValue = getIntValue((TaskGraph) decl
							.getValue());
					type = (new Int(decl.getVarName(),
							minDecl, maxDecl, intValue, constant));
				}
			}
		} else if (declType instanceof EScopeType) {
			if (((EScopeType) declType) == EScopeType.STRUCT) {
				if (decl.isArray())
				{	
					type = (Utility.getStructArray(decl, struct));
					if (struct.getParentStruct() != null)
						struct = struct.getParentStruct();
				}
				else {
					if (decl.value != null)
					{
						Object object = null;
						object = ((Expression) decl.getValue()).getValue();
						// A single int or typed value initialises the struct as a one-element
						// list.
						if(object instanceof Integer){
							LinkedList<Object> values = new LinkedList<Object>();
							values.add(object);
							struct.initialize(values);
						}
						else if (object instanceof List) {
							LinkedList<Object> valueList = (LinkedList<Object>) object;
							struct.initialize(valueList); 
						}
						else if(object instanceof Struct){
							Struct value =  ((Struct)object);
							struct.copyStruct(value, false);
						}
						else if(object instanceof UppaalType){
							LinkedList<Object> tempList = new LinkedList<Object>();
							tempList.add(object);
							struct.initialize(tempList);
						}
						type = struct;
					}
					else
					{
						// After a nested struct without an initial value, building passes back to
						// its parent.
						if (struct.getParentStruct() != null)
						{
							type = struct;
							struct = struct.getParentStruct();
						}
						else
							type = struct;
					}
				}
			}
		}
		if(type instanceof Struct)
			((Struct)type).setName(decl.getVarName());
		switch (decl.getScopeType()) {
		case SYSTEM:
			if(!heap.get(SYSTEM_SECTION).containsKey(decl.getVarName()) ||
					constant)
				heap.get(SYSTEM_SECTION).put(decl.getVarName(), type);
			break;
		case GLOBAL:
			if(!heap.get(GLOBAL_SECTION).containsKey(decl.getVarName()) ||
					constant)
				heap.get(GLOBAL_SECTION).put(decl.getVarName(), type);
			break;
		case TEMPLATE:
			if(!heap.get(TemplateId).containsKey(decl.getVarName()) ||
					constant)
				heap.get(TemplateId).put(decl.getVarName(), type);
			break;
		case LOCAL:
			// Locals go into the frame at frameIndex plus the pending pushes. Parameters declared
			// between PUSH and CALL therefore land in the callee's frame, not the caller's.
			stack.get(frameIndex+stack.get(frameIndex).pushing).variables.put(decl.getVarName(), type);
			break;
		case STRUCT:
			struct.put(decl.getVarName(), type);
			break;
		case TEMPORARY:
			// A temporary variable that already exists is reset to 0 rather than replaced.
			if(!heap.get(TEMPORARY_SECTION).containsKey(decl.getVarName()))
				heap.get(TEMPORARY_SECTION).put(decl.getVarName(), type);
			else{
				UppaalType tempVar = (UppaalType) heap.get(TEMPORARY_SECTION).get(decl.getVarName());
				tempVar.setValue(0);
			}
			break;
		default:
			throw new RuntimeException("Scope type not implemented in Store");
		}
		currentTask = currentTask.getNext();
	}

	private void range() {
		RANGE range = (RANGE) currentTask;
		int min = 0, max = 0;
		if(((Expression) range.getMin()).getValue() instanceof Integer)
			min = (int) ((Expression) range.getMin()).getValue();
		else if(((Expression) range.getMin()).getValue() instanceof UppaalType)
			min = ((Int) ((Expression) range.getMin()).getValue()).getValue();
		if(((Expression) range.getMax()).getValue() instanceof Integer)
			max = (int) ((Expression) range.getMax()).getValue();
		else if(((Expression) range.getMax()).getValue() instanceof UppaalType)
			max = ((Int) ((Expression) range.getMax()).getValue()).getValue();
    	Int rangeValue = new Int(min, max);
    	rangeValue.setRange(true);
    	range.setValue(rangeValue);
    	currentTask = currentTask.getNext();
	}

	/**
	 * Clears every registered temporary variable, then empties the registry so the next run starts
	 * with none.
	 */
	public void clearTemporaryVars(){
		for(UppaalType var : UppaalType.temporaryVars){
			var.clear();
		}
		UppaalType.temporaryVars.clear();
	}
	
	/**
	 * Null counts as 0, and booleans count as 1 or 0. Any other value must be a numeric String,
	 * otherwise the cast or the parse throws.
	 */
	public static int getIntValue(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		if (value == null)
			return 0;
		//if expression is already calculated and is of type UppaalInt
		if (value instanceof Int) {
			return ((Int) value).getValue();
		}
		// if expression is already calculated and is of Integer type simply cast
		// and get result
		if (value instanceof Integer) {
			return (int) value;
		}
		// booleans map to 1 and 0
		if (value instanceof Boolean) {
			return ((boolean) value) ? 1 : 0;
		}
		// otherwise the value is a String that has to be parsed
		return Integer.parseInt((String) exp.getValue());
	}

	/**
	 * Only Boolean, Int and Integer values are read; anything else, including null, is false.
	 * Numbers are true when nonzero.
	 */
	public static boolean getBooleanValue(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		int result = 0;
		if (value instanceof Int)
			result = ((Int) value).getValue();
		if (value instanceof Integer)
			result = (int) exp.getValue();
		if (value instanceof Boolean)
			return (boolean) exp.getValue();
		return result != 0;
	}
	
	/**
	 * Returns null for a null value or for a String that does not parse as a double.
	 */
	public static Double getDoubleValue(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		if (value == null)
			return null;
		if (value instanceof UppaalDouble) {
			return ((UppaalDouble) value).getValue();
		}
		if (value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Boolean) {
			return ((boolean) value) ? 1.0 : 0;
		}
		if (value instanceof Integer) {
			return ((Integer) value).doubleValue();
		}
		if (value instanceof Int) {
			return ((Int) value).getValue().doubleValue();
		}
		try{
			return Double.parseDouble((String) value);
		}catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean isInt(TaskGraph task) {
		Expression exp = (Expression) task;
		Object value = exp.getValue();
		return isInt(value);
	}

	public static boolean isInt(Object value) {
		if (value instanceof Int || value instanceof Integer)
			return true;
		return false;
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
	
	public void setReceivedSingals(CopyOnWriteArrayList<DataSynchronizer> receivedSingals){
		this.receivedSingals = receivedSingals;
	}
	

	/**
	 * BinaryOp captures values from its left expression and right expression and then 
	 * performs a comparison, min/max, shift or arithmetic operation on them based on the type of operator.
	 * @param binaryOp task that defines the Binary Operator and its operands
	 * @return result of a Binary Operation. Based on the operator type it may be an Integer, Double or Boolean
	 */
	public Object binaryOp(BinaryOp binaryOp){
		TaskGraph leftExp = binaryOp.getLeft();
		TaskGraph rightExp = binaryOp.getRight();
		Object bExpResult = null;
		/*
		 * If both operands are integers the operation is done on int values,
		 * otherwise both operands are treated as doubles.
		 */
		if(isInt(leftExp) && isInt(rightExp)){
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
						throw new RuntimeException("Binary Operator for int values is not declared!");
			}
		}
		else{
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
							throw new RuntimeException("Shift operators are undefined for double values");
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
							throw new RuntimeException("Binary Operator for int values is not declared!");
					}
		}
		 
	return bExpResult;
	}

	public Object assignmentOp(EAssignOp assignOp, UppaalType leftValue, TaskGraph rightTask) {
		Object result = null;
		// If either side is an int, int arithmetic is used, and the left value is read as an int.
		if(isInt(leftValue) || isInt(rightTask)){
			int left = (int) leftValue.getValue();
			int right = getIntValue(rightTask);
			switch (assignOp) {
				case ASSIGN:
					result = right; break;
				case MULT_ASSIGN:
					result = left * right; break;
				case DIVIDE_ASSIGN:
					result = left / right; break;
				case REMAINDER_ASSIGN:
					result = left % right; break;
				case PLUS_ASSIGN:
					result = left + right; break;
				case MINUS_ASSIGN:
					result = left - right; break;
				case LEFT_SHIFT_ASSIGN:
					result = left << right; break;
				case RIGHT_SHIFT_ASSIGN:
					result = left >> right; break;
				case BITWISE_AND_ASSIGN:
					result = left & right; break;
				case BITWISE_XOR_ASSIGN:
					result = left ^ right; break;
				case BITWISE_OR_ASSIGN:
					result = left | right; break;
				default:
					throw new RuntimeException("Assignment operator is not handled:" +
							assignOp.toString());
			}
		}
		else {
			double left = (double) leftValue.getValue();
			double right = getDoubleValue(rightTask);
			switch (assignOp) {
				case ASSIGN:
					result = right; break;
				case MULT_ASSIGN:
					result = left * right; break;
				case DIVIDE_ASSIGN:
					result = left / right; break;
				case REMAINDER_ASSIGN:
					result = left % right; break;
				case PLUS_ASSIGN:
					result = left + right; break;
				case MINUS_ASSIGN:
					result = left - right; break;
				case LEFT_SHIFT_ASSIGN:
				case RIGHT_SHIFT_ASSIGN:
				case BITWISE_AND_ASSIGN:
				case BITWISE_XOR_ASSIGN:
				case BITWISE_OR_ASSIGN:
					break;
				default:
					throw new RuntimeException("Assignment operator is not handled:" +
							assignOp.toString());
			}
		}
		return result;
	}
}
