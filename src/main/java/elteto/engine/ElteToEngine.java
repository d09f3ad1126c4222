package elteto.engine;

import elteto.ast.ASTNode;
import elteto.ast.ASTNode.ESync;
import elteto.goalmanagement.configuration.GMConfiguration;
import elteto.goalmanagement.goalmanager.GoalManager;
import elteto.goalmanagement.mape.Monitor;
import elteto.goalmanagement.mape.k.Knowledge;
import elteto.parser.UppaalParser;
import elteto.symboltable.SymbolTable;
import elteto.taskgraph.TaskGraph;
import elteto.taskgraph.TaskGraphInterpreter;
import elteto.types.Channel;
import elteto.types.Clock;
import elteto.types.UppaalType;
import elteto.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a model in real time. Every instance starts in its template's initial location; enabled
 * transitions are taken as soon as they are enabled, one at a time and chosen at random among
 * the enabled ones (those leaving committed locations first); while none is enabled, time passes.
 * A goal manager serves the model, the current locations and the data on the given port.
 */
public class ElteToEngine {

	private final String modelName;
	private final TaskGraphInterpreter interpreter = new TaskGraphInterpreter();
	private final Knowledge knowledge = new Knowledge();
	private final Monitor monitor = new Monitor(knowledge);
	private final GoalManager goalManager;
	private final List<Process> processes = new ArrayList<Process>();
	/**
	 * Signals sent into the model, taken in order by c? transitions; the interpreter reads them.
	 */
	private final CopyOnWriteArrayList<DataSynchronizer> receivedSignals = new CopyOnWriteArrayList<DataSynchronizer>();
	/**
	 * Synchronizers by channel id, handed the c! that no instance takes.
	 */
	private final Map<Integer, Synchronizer> synchronizers = new ConcurrentHashMap<Integer, Synchronizer>();
	private final Random random = new Random();
	private long realTimeUnit = 1000;
	private volatile Thread thread;

	/**
	 * A template instance, its heap section id and where it is.
	 */
	private static class Process {
		final int id;
		final String name;
		Location location;
		/**
		 * System.nanoTime before which a location with an exponential rate is not left.
		 */
		long leaveAfter;
		boolean invariantReported;

		Process(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * An enabled transition of an instance, with the channel it synchronises on (or null).
	 */
	private static class Candidate {
		final Process process;
		final Edge edge;
		final Channel channel;

		Candidate(Process process, Edge edge, Channel channel) {
			this.process = process;
			this.edge = edge;
			this.channel = channel;
		}
	}

	/**
	 * One step: the instances taking part (the sender first) with their transitions, which go on
	 * through branch points once one is chosen; and the Synchronizer that gets a c! no instance
	 * takes, or the signal a c? takes.
	 */
	private static class Move {
		final List<Candidate> parts = new ArrayList<Candidate>();
		final List<List<Edge>> paths = new ArrayList<List<Edge>>();
		Synchronizer synchronizer;
		DataSynchronizer signal;

		Move(Candidate... parts) {
			for (Candidate part : parts)
				add(part);
		}

		void add(Candidate part) {
			parts.add(part);
			List<Edge> path = new ArrayList<Edge>();
			path.add(part.edge);
			paths.add(path);
		}
	}

	/**
	 * Reads and parses the model, runs its global graph (globals, system variables and the
	 * instances), puts every instance in its initial location and starts a goal manager on the
	 * port, with the model in its repository under the file's name.
	 */
	public ElteToEngine(String modelPath, int port) throws Exception {
		String xml = Utility.readFile(modelPath);
		ASTNode.UppaalXmlFile file = UppaalParser.parseModel(xml);
		SymbolTable symbolTable = new SymbolTable(file);
		HashMap<Integer, TaskGraph> graphs = file.getAllTaskGraphs(symbolTable);
		interpreter.setSymbolTable(symbolTable);
		interpreter.setTaskGraphs(graphs);
		interpreter.setCurrentLocations(knowledge.getCurrentLocations());
		interpreter.setReceivedSignals(receivedSignals);
		interpreter.interpret(graphs.get(0), TaskGraphInterpreter.GLOBAL_SECTION, false);

		HashMap<String, ASTNode.Template> templates = new HashMap<String, ASTNode.Template>();
		HashMap<String, Map<String, Location>> locations = new HashMap<String, Map<String, Location>>();
		for (ASTNode.Template template : file.getTemplates()) {
			templates.put(template.getName(), template);
			locations.put(template.getName(), buildLocations(template, symbolTable));
		}
		HashMap<Integer, HashMap<String, Object>> heap = interpreter.getHeap();
		Map<Integer, HashMap<String, Object>> data = new LinkedHashMap<Integer, HashMap<String, Object>>();
		data.put(TaskGraphInterpreter.GLOBAL_SECTION, heap.get(TaskGraphInterpreter.GLOBAL_SECTION));
		data.put(TaskGraphInterpreter.TEMPORARY_SECTION, heap.get(TaskGraphInterpreter.TEMPORARY_SECTION));
		for (Map.Entry<Integer, String> instance : interpreter.getTemplates().entrySet()) {
			Process process = new Process(instance.getKey(), interpreter.getInstanceNames().get(instance.getKey()));
			String init = templates.get(instance.getValue()).getInitialLocation().getInitialLocationName();
			enter(process, locations.get(instance.getValue()).get(init));
			processes.add(process);
			data.put(process.id, heap.get(process.id));
		}
		knowledge.setEnvData(heap.get(TaskGraphInterpreter.TEMPORARY_SECTION));
		knowledge.setData(data);
		monitor.setEngine(this);

		goalManager = new GoalManager(port);
		goalManager.initialize(new GMConfiguration(knowledge, monitor));
		modelName = new File(modelPath).getName();
		goalManager.addModelFromString(modelName, xml);
	}

	/**
	 * Sets how many milliseconds one model time unit lasts.
	 */
	public void setRealTimeUnit(long ms) {
		realTimeUnit = ms;
		Clock.setRealTimeUnit(ms);
	}

	/**
	 * Runs the model on its own thread until stop.
	 */
	public void start() {
		thread = new Thread(this::run, "ElteToEngine " + modelName);
		thread.start();
	}

	/**
	 * Stops the model's thread and the goal manager's server.
	 */
	public void stop() throws InterruptedException {
		Thread running = thread;
		thread = null;
		if (running != null)
			running.join();
		goalManager.stop();
	}

	/**
	 * Registers a Synchronizer for the global channel of that name: a c! on it that no instance
	 * takes is handed to it when it is ready to receive.
	 *
	 * @return the channel's id, for the signals sent with sendSignal
	 */
	public int registerSynchronizer(String channelName, Synchronizer synchronizer) {
		Channel channel = (Channel) interpreter.getHeap().get(TaskGraphInterpreter.GLOBAL_SECTION).get(channelName);
		synchronizers.put(channel.getChannelId(), synchronizer);
		return channel.getChannelId();
	}

	/**
	 * Sends a signal into the model: a c? transition on its channel takes it, its data is set into
	 * the receiving instance's variables of the same names, and its Synchronizer hears accepted.
	 */
	public void sendSignal(DataSynchronizer signal) {
		receivedSignals.add(signal);
	}

	public TaskGraphInterpreter getInterpreter() {
		return interpreter;
	}

	public GoalManager getGoalManager() {
		return goalManager;
	}

	public String getModelName() {
		return modelName;
	}

	private void run() {
		long poll = Math.max(1, Math.min(10, realTimeUnit / 10));
		try {
			while (thread == Thread.currentThread()) {
				boolean moved = step();
				monitor.startMonitoring();
				if (!moved) {
					checkInvariants();
					Thread.sleep(poll);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locations and branch points of a template by id, with their compiled labels and
	 * transitions.
	 */
	private static Map<String, Location> buildLocations(ASTNode.Template template, SymbolTable symbolTable) {
		Map<String, Location> result = new HashMap<String, Location>();
		for (ASTNode.Location node : template.getLocations()) {
			Location location = new Location(attribute(node.getAttributes(), "id"), node.getName());
			if (node.getInvariant() != null)
				location.invariant = node.getInvariant().getFirst();
			if (node.getExponentialRate() != null) {
				// The template's own graphs are built in its scope; the rate is not among them.
				symbolTable.enterScope(template.getScopeId());
				location.rate = node.getExponentialRate().getFirst();
				symbolTable.endScope();
			}
			location.committed = node.getLocType() != null && node.getLocType().isCommitted();
			result.put(location.getId(), location);
		}
		if (template.getBranchPoints() != null)
			for (ASTNode.BranchPoint node : template.getBranchPoints()) {
				Location location = new Location(attribute(node.getAttributes(), "id"), null);
				location.branchPoint = true;
				result.put(location.getId(), location);
			}
		for (ASTNode.Transition node : template.getTransitions()) {
			Edge edge = new Edge();
			if (node.getGuard() != null)
				edge.guard = node.getGuard().getFirst();
			if (node.getSynchronisation() != null) {
				edge.sync = node.getSynchronisation().getFirst();
				edge.syncType = node.getSynchronisation().getSyncExpr().getSyncType();
			}
			if (node.getAssignment() != null)
				edge.update = node.getAssignment().getFirst();
			if (node.getProbability() != null)
				edge.probability = node.getProbability().getFirst();
			edge.target = result.get(node.getTarget().getLocRef().getLocationID());
			result.get(node.getSource().getLocRef().getLocationID()).edges.add(edge);
		}
		return result;
	}

	private static String attribute(ASTNode.AttributeList attributes, String id) {
		for (ASTNode.Attribute attribute : attributes)
			if (attribute.getId().equals(id))
				return attribute.getValue();
		return null;
	}

	/**
	 * Takes one enabled transition, if any.
	 */
	private synchronized boolean step() {
		List<Move> moves = enabledMoves();
		boolean committed = false;
		for (Process process : processes)
			committed |= process.location.committed;
		if (committed)
			moves.removeIf(move -> move.parts.stream().noneMatch(part -> part.process.location.committed));
		while (!moves.isEmpty()) {
			if (take(moves.remove(random.nextInt(moves.size()))))
				return true;
		}
		return false;
	}

	private List<Move> enabledMoves() {
		List<Candidate> candidates = new ArrayList<Candidate>();
		for (Process process : processes) {
			// Before its delay is over, an instance in a location with an exponential rate only
			// receives.
			boolean waiting = process.location.rate != null && System.nanoTime() - process.leaveAfter < 0;
			for (Edge edge : process.location.edges)
				if ((!waiting || edge.syncType == ESync.RECV) && (edge.guard == null || holds(edge.guard, process.id)))
					candidates.add(new Candidate(process, edge,
							edge.sync == null ? null : (Channel) evaluate(edge.sync, process.id)));
		}
		List<Move> moves = new ArrayList<Move>();
		for (Candidate candidate : candidates) {
			if (candidate.channel == null) {
				moves.add(new Move(candidate));
			} else if (candidate.edge.syncType == ESync.SEND) {
				int channelId = candidate.channel.getChannelId();
				List<Candidate> receivers = new ArrayList<Candidate>();
				for (Candidate receiver : candidates)
					if (receiver.process != candidate.process && receiver.channel != null
							&& receiver.edge.syncType == ESync.RECV && receiver.channel.getChannelId() == channelId)
						receivers.add(receiver);
				if (candidate.channel.isBroadcast()) {
					// Every instance that can receive takes part, with one of its transitions.
					Move move = new Move(candidate);
					Set<Process> receiving = new HashSet<Process>();
					for (Candidate receiver : receivers)
						if (receiving.add(receiver.process))
							move.add(receiver);
					if (receivers.isEmpty())
						move.synchronizer = readySynchronizer(channelId);
					moves.add(move);
				} else if (!receivers.isEmpty()) {
					for (Candidate receiver : receivers)
						moves.add(new Move(candidate, receiver));
				} else {
					Synchronizer synchronizer = readySynchronizer(channelId);
					if (synchronizer != null) {
						Move move = new Move(candidate);
						move.synchronizer = synchronizer;
						moves.add(move);
					}
				}
			} else {
				for (DataSynchronizer signal : receivedSignals)
					if (signal.getChannelId() == candidate.channel.getChannelId()) {
						Move move = new Move(candidate);
						move.signal = signal;
						moves.add(move);
						break;
					}
			}
		}
		return moves;
	}

	private Synchronizer readySynchronizer(int channelId) {
		Synchronizer synchronizer = synchronizers.get(channelId);
		return synchronizer != null && synchronizer.readyToReceive(channelId) ? synchronizer : null;
	}

	/**
	 * Chooses the branches of branch points, then runs the updates (the sender's first) and moves
	 * every part to its target, unless a target's invariant would not hold after the updates.
	 */
	private boolean take(Move move) {
		boolean invariants = false;
		for (int i = 0; i < move.parts.size(); i++) {
			choosePath(move.parts.get(i).process, move.paths.get(i));
			invariants |= target(move, i).invariant != null;
		}
		if (invariants) {
			update(move, true);
			boolean hold = true;
			for (int i = 0; i < move.parts.size(); i++) {
				Location target = target(move, i);
				if (target.invariant != null && !isTrue(interpreter.interpret(target.invariant, move.parts.get(i).process.id, true)))
					hold = false;
			}
			interpreter.clearTemporaryVars();
			if (!hold)
				return false;
		}
		update(move, false);
		for (int i = 0; i < move.parts.size(); i++)
			enter(move.parts.get(i).process, target(move, i));
		if (move.synchronizer != null) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			interpreter.getHeap().get(move.parts.get(0).process.id).forEach((name, value) ->
					data.put(name, value instanceof UppaalType ? ((UppaalType) value).getValue() : value));
			move.synchronizer.receiveSignal(move.parts.get(0).channel.getChannelId(), data);
		}
		if (move.signal != null) {
			receivedSignals.remove(move.signal);
			if (move.signal.getSynchronizer() != null)
				move.signal.getSynchronizer().accepted(move.signal.getChannelId());
		}
		return true;
	}

	private static Location target(Move move, int part) {
		List<Edge> path = move.paths.get(part);
		return path.get(path.size() - 1).target;
	}

	/**
	 * Goes on from branch points along one of their transitions, chosen by probability weight
	 * (1 when a transition has none).
	 */
	private void choosePath(Process process, List<Edge> path) {
		Location at = path.get(path.size() - 1).target;
		while (at.branchPoint) {
			double[] weights = new double[at.edges.size()];
			double total = 0;
			for (int i = 0; i < weights.length; i++) {
				TaskGraph probability = at.edges.get(i).probability;
				weights[i] = probability == null ? 1 : elteto.types.Utility.getDoubleValue(evaluate(probability, process.id));
				total += weights[i];
			}
			double r = random.nextDouble() * total;
			int chosen = 0;
			while (chosen < weights.length - 1 && r >= weights[chosen])
				r -= weights[chosen++];
			path.add(at.edges.get(chosen));
			at = at.edges.get(chosen).target;
		}
	}

	/**
	 * Sets a received signal's data into the receiver's variables, then runs the updates of every
	 * part in order.
	 */
	private void update(Move move, boolean temporary) {
		if (move.signal != null && move.signal.getData() != null) {
			HashMap<String, Object> variables = interpreter.getHeap().get(move.parts.get(0).process.id);
			move.signal.getData().forEach((name, value) -> {
				if (variables.get(name) instanceof UppaalType)
					((UppaalType) variables.get(name)).setValue(value, temporary);
			});
		}
		for (int i = 0; i < move.parts.size(); i++)
			for (Edge edge : move.paths.get(i))
				if (edge.update != null)
					interpreter.interpret(edge.update, move.parts.get(i).process.id, temporary);
	}

	/**
	 * Moves an instance to a location; a location with an exponential rate draws the delay after
	 * which it may be left.
	 */
	private void enter(Process process, Location location) {
		process.location = location;
		process.invariantReported = false;
		if (location.rate != null) {
			double rate = elteto.types.Utility.getDoubleValue(evaluate(location.rate, process.id));
			double delay = -Math.log(1 - random.nextDouble()) / rate;
			process.leaveAfter = System.nanoTime() + (long) (delay * realTimeUnit * 1000000);
		}
		knowledge.getCurrentLocations().set(process.id, location);
	}

	/**
	 * Reports, once per visit, a location whose invariant no longer holds while nothing leaves it.
	 */
	private synchronized void checkInvariants() {
		for (Process process : processes)
			if (process.location.invariant != null && !process.invariantReported
					&& !holds(process.location.invariant, process.id)) {
				process.invariantReported = true;
				System.err.println("Invariant violated: " + process.name + " is in "
						+ process.location.getName() + " and no transition can leave it");
			}
	}

	/**
	 * Evaluates a graph in an instance's section without keeping any change it makes.
	 */
	private Object evaluate(TaskGraph graph, int instanceId) {
		Object value = interpreter.interpret(graph, instanceId, true);
		interpreter.clearTemporaryVars();
		return value;
	}

	private boolean holds(TaskGraph graph, int instanceId) {
		return isTrue(evaluate(graph, instanceId));
	}

	static boolean isTrue(Object value) {
		return value != null && elteto.types.Utility.getIntValue(value) != 0;
	}
}
