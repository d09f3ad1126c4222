/*
 * Runs a line-based JSON socket server over the shared Knowledge and Monitor. initialize binds a
 * ServerSocket and starts an accept thread, which gives each client its own thread running
 * connectionLoop. That loop parses each line as a Command and sends it either to a getter, which
 * replies to that client, or to a mutator. Mutators broadcast the new state to every socket that
 * sent REGISTER_FOR_UPDATES. A Timer started in the constructor pushes locations and data every
 * 100 ms while any client is registered. stop clears the start flag, cancels the timer and closes
 * the server socket.
 */
package elteto.goalmanagement.goalmanager;

import elteto.engine.Synchronizer;
import elteto.goalmanagement.ActiveModelProbe;
import elteto.goalmanagement.Goal;
import elteto.goalmanagement.configuration.GMConfiguration;
import elteto.goalmanagement.mape.Monitor;
import elteto.goalmanagement.mape.k.GoalModel;
import elteto.goalmanagement.mape.k.Knowledge;
import elteto.goalmanagement.mape.k.ModelRepository;
import elteto.goalmanagement.probe.ContextProbe;
import elteto.goalmanagement.properties.Liveness;
import elteto.goalmanagement.properties.ModelPropertyProbe;
import elteto.goalmanagement.properties.Property;
import elteto.taskgraph.TaskGraphInterpreter;
import elteto.types.Int;
import elteto.utility.Utility;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves the goal model, the model repository and runtime data to
 * clients connected over a socket, and applies their changes.
 */
public class GoalManager {
	
	/**
	 * Used by initialize when the constructor was given 0 or a negative port.
	 */
	public static final int DEFAULT_PORT = 9000;

	/**
	 * Holds the constructor argument until initialize replaces a non-positive value with
	 * DEFAULT_PORT.
	 */
	protected int port;
	
	private ServerSocket serverSocket;
	/**
	 * Registered clients, mapped from socket to writer; only these receive broadcasts and timer
	 * notices. Connection threads add and remove entries while the timer thread and mutators
	 * iterate, hence the concurrent map.
	 */
	private ConcurrentHashMap<Socket, PrintWriter> connections = new ConcurrentHashMap<>();
	
	private Gson gson = new Gson();

	/**
	 * knowledge, monitor and gmProbe stay null until initialize sets them.
	 */
	Knowledge knowledge;
	Monitor monitor;
	ContextProbe gmProbe;

	/**
	 * True while the accept loop should run; stop sets it false so the exception raised by closing
	 * the socket is not printed.
	 */
	AtomicBoolean start = new AtomicBoolean(false);
 
	ModelNotificationTimer notificationTimer;
	Timer timer;

	/**
	 * Constructs the GoalManager for the given port and schedules the
	 * periodic notification of current locations and data.
	 *
	 * @param port specifies a port on which the GoalManager will
	 * 		accept connections; values of 0 or less use the default port
	 */
	public GoalManager(int port) {
		this.port = port;
		notificationTimer = new ModelNotificationTimer();
		timer = new Timer();
		// First run after 100 ms, then every 100 ms on the Timer's own thread, until stop cancels
		// it.
		timer.scheduleAtFixedRate(notificationTimer, 100, 100);
	}

	/**
	 * Initializes the network tier and models
	 */
	public void initialize(GMConfiguration gmConfiguration) {
		this.knowledge = gmConfiguration.getKnowledge();
		this.monitor = gmConfiguration.getMonitor();
		gmProbe = new ContextProbe();
		gmProbe.initialize(gmConfiguration);
		// For example, new GoalManager(0) binds 9000, while new GoalManager(9100) binds 9100.
		this.port = port > 0 ? port : DEFAULT_PORT;
		try {
			// Binding happens on the caller's thread, so a BindException reaches the handler below
			// and no accept thread is started.
			this.serverSocket = new ServerSocket(this.port);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						start.set(true);
						while (start.get()) {
							// accept blocks here; closing serverSocket in stop makes it throw,
							// which ends this loop.
							Socket socket = serverSocket.accept();

							// One thread per client, so a client that is slow or idle does not
							// hold up accepting others.
							new Thread(new Runnable() {
								@Override
								public void run() {
									connectionLoop(socket);
								}
							}).start();
						}
					} catch (IOException e) {
						if (start.get()) {
							e.printStackTrace(System.out);
						}
					}
				}
			}).start();
		} catch (BindException e) {
			System.err.println("Warning: Port " + port + " alredy in use.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stop() {
		start.set(false);
		timer.cancel();
		if (serverSocket != null && !serverSocket.isClosed()) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private void connectionLoop(final Socket socket) {
		try {
			// Autoflush is on, so each println is sent at once.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Gson gson = new Gson();
			// The outer loop resumes reading after a non-IO failure, such as a malformed line or a
			// missing data element, so one bad command keeps the connection.
			while (true) {
				String inputMsg;
				try {
					// stops when the client disconnects or the socket is closed
					while (!socket.isClosed() && (inputMsg = in.readLine()) != null) {
						// Each message is one line of JSON mapped onto Command; a line that is not
						// valid JSON throws and is caught below.
						Command inputCmd = gson.fromJson(inputMsg, Command.class);
						String[] data = inputCmd.getData();

						switch (inputCmd.getCommand()) {
							case GET_GOAL_MODEL:
								// Builds a fresh GoalModel holding both the goals and the
								// properties, so the client gets both in one list;
								// goalModelUpdated uses the same merge.
								GoalModel goalModel = new GoalModel();
								goalModel.getGoals().addAll(getGoalModel().getGoals());
								goalModel.getGoals().addAll(knowledge.getProperties().getGoals());
								Command outputCmd = new Command(CommandType.GET_GOAL_MODEL, gson.toJson(goalModel));
								String outputMsg = gson.toJson(outputCmd);
								out.println(outputMsg);
								out.flush();
								break;

							case GET_MODEL_REPOSITORY:
								outputCmd = new Command(CommandType.GET_MODEL_REPOSITORY, gson.toJson(getModelRepository()));
								outputMsg = gson.toJson(outputCmd);
								out.println(outputMsg);
								out.flush();
								break;

							case GET_ACTIVE_MODEL_KEY:
								outputCmd = new Command(CommandType.GET_ACTIVE_MODEL_KEY, getActiveModelKey());
								outputMsg = gson.toJson(outputCmd);
								out.println(outputMsg);
								out.flush();
								break;

							case REGISTER_FOR_UPDATES:
								// Only after this does the client receive broadcasts and timer
								// notices, but GET_ requests are answered for any client.
								connections.put(socket, out);
								break;

							case UNREGISTER_FOR_UPDATES:
								connections.remove(socket);
								break;

							case UPDATE_MODEL: {
								// Expects data[0] as the model key and data[1] as the model XML; a
								// shorter array throws and is caught by the retry handler.
								String key = data[0];
								String model = data[1];
								updateModelFromString(key, model);
							}
							break;

							case DELETE_MODEL: {
								String key = data[0];
								deleteModel(key);
							}
							break;
							case GET_NEW_GOAL:
								outputCmd = new Command(CommandType.GET_NEW_GOAL, gson.toJson(getNewGoal()));
								outputMsg = gson.toJson(outputCmd);
								out.println(outputMsg);
								out.flush();
								break;

							case ADD_GOAL: {
								// data[0] holds the parent goal id and data[1] the goal as JSON.
								int parent = gson.fromJson(data[0], Integer.class);
								Goal goal = gson.fromJson(data[1], Goal.class);
								addGoal(parent, goal);
							}
							break;

							case UPDATE_GOAL: {
								Goal goal = gson.fromJson(data[0], Goal.class);
								updateGoal(goal);
							}
							break;

							case ADD_ROOT_GOAL: {
								Goal goal = gson.fromJson(data[0], Goal.class);
								addGoalTree(goal);
							}
							break;

							case DELETE_GOAL: {
								int parent = gson.fromJson(data[0], Integer.class);
								int goalId = gson.fromJson(data[1], Integer.class);
								deleteGoal(parent, goalId);
							}
							break;

							case DELETE_GOAL_WITH_ID: {
								int goalId = gson.fromJson(data[0], Integer.class);
								deleteGoalWithID(goalId);
							}
							break;
							case UPDATE_ENV_DATA:
								// Gson reads JSON numbers in an Object-valued map as Double, hence
								// the cast and intValue; for example {"temp": 21.7} stores an Int
								// of 21, while a non-numeric value throws ClassCastException.
								Type type = new TypeToken<Map<String, Object>>(){}.getType();
								LinkedTreeMap<String, Object> envData = gson.fromJson(data[0], type);
								envData.keySet().forEach(envName -> {
									knowledge.addVariable(envName, new Int(envName, ((Double)envData.get(envName)).intValue()));
								});
								// After storing the values, sends all environment data to
								// registered clients under the TEMPORARY_SECTION id.
								sendBroadcastMessage(CommandType.DATA, String.valueOf(TaskGraphInterpreter.TEMPORARY_SECTION), gson.toJson(knowledge.getEnvData()));
								break;
							default:
								break;
						}
					}

					// readLine returned null (the client closed its end) or the socket is closed:
					// drop the registration and leave; the finally block closes the socket.
					connections.remove(socket);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					// a connection the client reset is not closed here, but it is gone too
					if (socket.isClosed() || e instanceof IOException) {
						connections.remove(socket);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			connections.remove(socket);
		} finally {
			try {
				// Runs on every exit, including the returns above.
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public void addVariable(String name, int value) {
		knowledge.addVariable(name, new Int(name, value));
	}

	/**
	 * 
	 * @return goal model of the GoalManager
	 */
	public GoalModel getGoalModel() {
		return knowledge.getGoalModel();
	}

	/**
	 * 
	 * @return the ModelRepository of the GoalManager that stores all model
	 *         LTSes
	 */
	public ModelRepository getModelRepository() {
		return knowledge.getModelRepository();
	}

	/**
	 * 
	 * @return the active model key
	 */
	public String getActiveModelKey() {
		return knowledge.getActiveModelKey();
	}

	/**
	 * 
	 * @param name name of the model
	 * @param xmlModelPath path to an XML file with the model LTS
	 */
	public void addModelFromFile(String name, String xmlModelPath) throws IOException {
		String xmlModel = Utility.readFile(xmlModelPath);
		addModelFromString(name, xmlModel);
	}

	/**
	 * 
	 * @param name name of the model
	 * @param xmlModel the actual model definition
	 */
	public void addModelFromString(String name, String xmlModel) {
		// Nothing changes and nothing is broadcast when monitorModel returns false.
		if (monitor.monitorModel(name, xmlModel)) {
			// When the repository holds exactly one model at this point, name becomes the active
			// key; for example, the first model added to an empty repository becomes active.
			if (this.getModelRepository().size() == 1) {
				this.knowledge.setActiveModelKey(name);
			}
			modelRepositoryUpdated();
		}
	}

	public void updateModelFromString(String name, String xmlModel) {
		// Updating goes through the same monitor check, activation rule and broadcast as adding.
		addModelFromString(name, xmlModel);
	}

	public void updateModelFromFile(String name, String xmlModelPath) throws IOException {
		String xmlModel = Utility.readFile(xmlModelPath);
		addModelFromString(name, xmlModel);
	}

	/**
	 * 
	 * @param name
	 *            name of the model
	 */
	public String deleteModel(String name) {
		String model = this.getModelRepository().remove(name);
		// Broadcasts even when no model had that name.
		modelRepositoryUpdated();
		return model;
	}

	protected Goal getNewGoal() throws RemoteException {
		// Blank template that clients fetch with GET_NEW_GOAL, fill in and send back with
		// ADD_GOAL.
		return new Goal("", "", "", null);
	}

	public void addGoal(Goal goal) {
		// Goals rejected by checkGoal are dropped without any reply; accepted ones are broadcast
		// before monitoring restarts.
		if(monitor.checkGoal(goal)) {
			getGoalModel().addGoal(goal);
			goalModelUpdated();
			monitor.startMonitoring();
		}
    }

	public void addGoal(int parent, Goal goal) {
		if(monitor.checkGoal(goal)) {
			getGoalModel().getGoal(parent).getSubGoals().add(goal);
			goalModelUpdated();
			monitor.startMonitoring();
		}
    }

	public void updateGoal(Goal goal) {
		if(monitor.checkGoal(goal)) {
			// Only the title keeps its old value when the incoming one is null; modelKey and
			// expression are overwritten even with null, and the stored task graph is cleared.
			Goal actualGoal = getGoalModel().getGoal(goal.getId());
			if(goal.getTitle() != null)
				actualGoal.setTitle(goal.getTitle());
			actualGoal.setModelKey(goal.getModelKey());
			actualGoal.setExpression(goal.getExpression());
			actualGoal.setTaskGraph(null);
			goalModelUpdated();
			monitor.startMonitoring();
		}
    }

	public void addGoalTree(Goal goal) throws RemoteException {
		// Unlike addGoal, there is no checkGoal call and no monitoring restart.
		getGoalModel().addGoal(goal);
		goalModelUpdated();
    }

	public void deleteGoal(int parent, int goalId) throws RemoteException {
		Goal childGoal = getGoalModel().getGoal(goalId);
		Goal parentGoal = getGoalModel().getGoal(parent);
		// Detaches the child only from this parent's subgoal list.
		parentGoal.getSubGoals().remove(childGoal);
		goalModelUpdated();
		monitor.startMonitoring();
    }

	public void deleteGoalWithID(int goalId) throws RemoteException {
		Goal goal = getGoalModel().getGoal(goalId);
		getGoalModel().removeGoal(goal);
		goalModelUpdated();
		monitor.startMonitoring();
    }
	
	private void sendMessage(PrintWriter out, CommandType command, String ... data) {
		Command cmd = new Command(command, data);
		// A new Gson is built per message; broadcasts and the synchronizer both send through here.
		Gson gson = new Gson();
		String outputMsg = gson.toJson(cmd);
		out.println(outputMsg);
		out.flush();
	}

	private void sendBroadcastMessage(CommandType command, String ... data) {
		// Iteration over the ConcurrentHashMap does not throw when clients register or leave
		// during a broadcast.
		for(Map.Entry<Socket, PrintWriter> connection : connections.entrySet()) {
			sendMessage(connection.getValue(), command, data);
		}
	}

	////////////////
	// notifications

	public void goalModelUpdated() {
		GoalModel goalModel = new GoalModel();
		goalModel.getGoals().addAll(getGoalModel().getGoals());
		goalModel.getGoals().addAll(knowledge.getProperties().getGoals());
		sendBroadcastMessage(CommandType.GET_GOAL_MODEL, gson.toJson(goalModel));
	}

	public void modelRepositoryUpdated() {
		sendBroadcastMessage(CommandType.GET_MODEL_REPOSITORY, gson.toJson(getModelRepository()));
	}

	public void activeModelChanged(String modelKey) {
		sendBroadcastMessage(CommandType.GET_ACTIVE_MODEL_KEY, modelKey);
	}

	public void setTransition(int templateId, String locationId) {
		// Both values are sent as strings.
		sendBroadcastMessage(CommandType.TRANSITION, "" + templateId, "" + locationId);
	}

	public void updateData(int templateId, HashMap<String, Object> data) {
		sendBroadcastMessage(CommandType.DATA, "" + templateId, gson.toJson(data));
	}

	/////////////////
	// more functions

	public void setActiveModelProbe(ActiveModelProbe activeModelProbe) {
		knowledge.setActiveModelProbe(activeModelProbe);
	}

	public ActiveModelProbe getActiveModelProbe() {
		return knowledge.getActiveModelProbe();
	}

	public void addModelProperty(String propertyExpr) throws RemoteException {
		addModelProperty(null, propertyExpr);
	}

	public void addModelProperty(String name, String propertyExpr) throws RemoteException {
		Property property;
		// An expression containing "-->" becomes a Liveness and any other becomes a plain
		// Property; for example "a --> b" is a Liveness. Both are stored among the property goals
		// that goalModelUpdated merges into its broadcast.
		if (propertyExpr.contains("-->")) {
			property = new Liveness(name, propertyExpr);
		}
		else {
			property = new Property(name, propertyExpr);
		}
		knowledge.getProperties().addGoal(property);
		goalModelUpdated();
	}

	public void setModelPropertyProbe(ModelPropertyProbe probe) {
		knowledge.setModelPropertyProbe(probe);
	}

	public void dataUpdated() {
		// Sends under the same TEMPORARY_SECTION id that UPDATE_ENV_DATA uses.
		updateData(TaskGraphInterpreter.TEMPORARY_SECTION, knowledge.getEnvData());
	}
	
	public ContextProbe getContextProbe() {
		return gmProbe;
	}
	
	public void notifyPropertyViolated(String property, Boolean status) {
		// With no probe set, the status change is dropped.
		if (knowledge.getModelPropertyProbe() != null) {
			knowledge.getModelPropertyProbe().propertyStatusChanged(property, status);
		}
	}
	
	/**
	 * Forwards synchronizer events to one client's writer as RECEIVE and ACCEPTED commands.
	 */
	class RemoteNetworkSynchronizer extends Synchronizer {

		private Socket socket;
		private PrintWriter out;
		
		public RemoteNetworkSynchronizer(Socket socket, PrintWriter out) {
			this.socket = socket;
			this.out = out;
		}

		@Override
		public void receive(int channelId, HashMap<String, Object> data) {
			sendMessage(out, CommandType.RECEIVE, String.valueOf(channelId), gson.toJson(data));
		}

		@Override
		public void accepted(int channelId) {
			sendMessage(out, CommandType.ACCEPTED, String.valueOf(channelId));
		}
	}
	
	public class ModelNotificationTimer extends TimerTask {
		@Override
		public void run() {
			// Does nothing while no client is registered; clients can only register after
			// initialize, so before that knowledge is never read here.
			if (connections.size() > 0) {
				// A failure (e.g. environment data added while it is written) must not end the
				// timer: the next run sends the notices again.
				try {
					// Sends each current location as a TRANSITION, then each template's data as a
					// DATA message.
					knowledge.getCurrentLocations().forEach(location -> setTransition(location.getTemplateId(), location.getLocation().getId()));
					knowledge.getData().forEach((templateId, value) -> updateData(templateId, value));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
