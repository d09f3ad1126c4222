/*
 * Runs a GoalManager on a free loopback port, with a Knowledge and a Monitor, and drives it
 * through a RemoteGoalManager the way the client does. Each client handler puts its reply into its
 * own queue, and next waits on a queue for up to 5 s. connect drains the goal model and repository
 * the server sends when a client connects, so tests start with empty queues. Tests send commands
 * through the client or change the knowledge directly, then check the replies and the server's
 * state.
 */
package elteto.goalmanagement;

import static org.junit.jupiter.api.Assertions.*;

import elteto.goalmanagement.configuration.GMConfiguration;
import elteto.goalmanagement.goalmanager.GoalManager;
import elteto.goalmanagement.mape.Monitor;
import elteto.goalmanagement.mape.k.GoalModel;
import elteto.goalmanagement.mape.k.Knowledge;
import elteto.goalmanagement.mape.k.ModelRepository;
import elteto.goalmanagement.properties.Liveness;
import elteto.goalmanagement.properties.Property;
import elteto.taskgraph.TaskGraph;
import elteto.types.Int;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.gui.utility.RemoteGoalManager;
import javafx.gui.utility.TemplateData;
import javafx.gui.utility.TransitionData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A GoalManager on a loopback port driven by a RemoteGoalManager, as the client does.
 */
class GoalManagerTest {

	/**
	 * A minimal UPPAAL system: a global int x = 1 and one template P with a single location A.
	 */
	static final String MODEL = "<nta><declaration>int x = 1;</declaration>"
			+ "<template><name>P</name><location id=\"id0\"><name>A</name></location><init ref=\"id0\"/></template>"
			+ "<system>system P;</system></nta>";

	Knowledge knowledge = new Knowledge();
	GoalManager manager;
	RemoteGoalManager client;
	int port;

	/**
	 * One queue per reply kind, so a test can wait for the reply it expects while other kinds pile
	 * up.
	 */
	BlockingQueue<GoalModel> goalModels = new LinkedBlockingQueue<>();
	BlockingQueue<ModelRepository> repositories = new LinkedBlockingQueue<>();
	BlockingQueue<String> activeKeys = new LinkedBlockingQueue<>();
	BlockingQueue<TransitionData> transitions = new LinkedBlockingQueue<>();
	BlockingQueue<TemplateData> data = new LinkedBlockingQueue<>();

	@BeforeEach
	void connect() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		manager = new GoalManager(port);
		Thread.sleep(300); // past the first notice: initialize may come later than that
		manager.initialize(new GMConfiguration(knowledge, new Monitor(knowledge)));
		client = new RemoteGoalManager("device", "localhost:" + port);
		client.goalModelHandler = o -> goalModels.add((GoalModel) o);
		client.modelRepositoryHandler = o -> repositories.add((ModelRepository) o);
		client.activeModelKeyHandler = o -> activeKeys.add((String) o);
		client.newGoalHandler = o -> { };
		client.transitionHandler = o -> transitions.add((TransitionData) o);
		client.dataHandler = o -> data.add((TemplateData) o);
		assertTrue(client.connect());
		// Right after connecting, both the goal model and the model repository arrive empty.
		assertTrue(next(goalModels).getGoals().isEmpty());
		assertTrue(next(repositories).isEmpty());
	}

	@AfterEach
	void disconnect() {
		client.dispose();
		manager.stop();
	}

	static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		// poll gives null after 5 s, so a missing reply fails with "no reply" and does not hang.
		T item = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull(item, "no reply");
		return item;
	}

	@Test
	void modelsAreAddedReplacedAndDeleted() throws Exception {
		client.updateModel("a", MODEL);
		next(repositories); // the client's own copy, before the server's reply
		assertEquals(Map.of("a", MODEL), next(repositories));
		client.getActiveModelKey();
		// The first model stored becomes the active one.
		assertEquals("a", next(activeKeys));

		String other = MODEL.replace("int x = 1;", "int x = 2;");
		client.updateModel("b", other);
		next(repositories);
		assertEquals(Map.of("a", MODEL, "b", other), next(repositories));
		client.getActiveModelKey();
		assertEquals("a", next(activeKeys), "only the first model becomes active");

		client.deleteModel("a");
		// A delete produces one repository reply here, not the two that an update produced.
		assertEquals(Map.of("b", other), next(repositories));
	}

	@Test
	void aModelThatDoesNotParseIsRefused() throws Exception {
		// "int x = ;" does not parse, so the model is refused.
		client.updateModel("bad", MODEL.replace("int x = 1;", "int x = ;"));
		next(repositories);
		// The repository is requested again so the server's current copy is read, not the
		// client's.
		client.getModelRepository();
		assertTrue(next(repositories).isEmpty());
		assertTrue(manager.getModelRepository().isEmpty());
		// A refused model also never becomes the active model.
		assertNull(manager.getActiveModelKey());
	}

	@Test
	void goalsAreAddedUpdatedAndDeletedAnywhereInTheTree() throws Exception {
		// getNewGoal returns the goal directly here; newGoalHandler is a no-op.
		Goal root = client.getNewGoal();
		Goal sub = client.getNewGoal();
		assertNotEquals(root.getId(), sub.getId());

		root.setTitle("root");
		root.setExpression("x > 0");
		client.addRootGoal(root);
		assertEquals("root", next(goalModels).getGoal(root.getId()).getTitle());
		// a compiled expression links back to itself: it must stay on the server
		TaskGraph compiled = new TaskGraph.End();
		compiled.setPrev(compiled);
		// The self-linked graph is set on the server's own goal. The replies that follow still
		// arriving shows the server's sends get past it.
		manager.getGoalModel().getGoal(root.getId()).setTaskGraph(compiled);

		sub.setTitle("sub");
		sub.setExpression("A[] x < 5");
		client.addGoal(root.getId(), sub);
		Goal received = next(goalModels).getGoal(root.getId());
		// The added goal arrives as the first child of its parent in the server's copy.
		assertEquals(sub.getId(), received.getSubGoals().get(0).getId());

		sub.setExpression("E<> x == 3");
		client.updateGoal(sub);
		assertEquals("E<> x == 3", next(goalModels).getGoal(sub.getId()).getExpression());

		// A sub goal is deleted by its parent's id and its own id, and a root goal by its id
		// alone.
		client.deleteGoal(root.getId(), sub.getId());
		assertTrue(next(goalModels).getGoal(root.getId()).getSubGoals().isEmpty());

		client.deleteGoalWithID(root.getId());
		assertTrue(next(goalModels).getGoals().isEmpty());
		assertTrue(manager.getGoalModel().getGoals().isEmpty());
	}

	@Test
	void goalsWithEmptyOrMalformedExpressionsAreRefused() throws Exception {
		Goal root = client.getNewGoal();
		root.setExpression("x > 0");
		client.addRootGoal(root);
		next(goalModels);

		Goal empty = client.getNewGoal();
		empty.setExpression("");
		// An empty expression and the incomplete "x >" are both refused.
		client.addGoal(root.getId(), empty);
		root.setExpression("x >");
		client.updateGoal(root);

		// The model is requested explicitly and checked without waiting for replies to the refused
		// changes: the root keeps "x > 0" and has no sub goal.
		client.getGoalModel();
		Goal received = next(goalModels).getGoal(root.getId());
		assertTrue(received.getSubGoals().isEmpty());
		assertEquals("x > 0", received.getExpression());
	}

	@Test
	void propertiesAreSentAfterTheGoals() throws Exception {
		// The goal goes straight into the knowledge, so no reply comes until a property is added.
		knowledge.getGoalModel().addGoal(new Goal("goal", "x > 0"));
		manager.addModelProperty("safe", "A[] x < 5");
		next(goalModels);
		manager.addModelProperty("live", "x == 1 --> x == 2");
		GoalModel received = next(goalModels);
		// In the sent list the goals come first (index 0), then the properties in the order they
		// were added.
		assertEquals("goal", received.getGoals().get(0).getTitle());
		assertEquals("A[] x < 5", received.getGoals().get(1).getExpression());
		assertEquals("live", received.getGoals().get(2).getTitle());
		assertEquals(Property.class, knowledge.getProperties().getGoals().get(0).getClass());
		// The leads-to expression "-->" is stored as a Liveness, and the A[] one as a plain
		// Property.
		assertEquals(Liveness.class, knowledge.getProperties().getGoals().get(1).getClass());
	}

	@Test
	void environmentDataJoinsTheKnowledgeAndIsBroadcast() throws Exception {
		HashMap<String, Integer> env = new HashMap<>();
		env.put("speed", 7);
		client.updateEnvData(env);
		TemplateData received = next(data);
		// -2 is the environment's section in a DATA notice.
		assertEquals(-2, received.id);
		// Numbers go out as doubles inside two nested value maps, so 7 prints as 7.0.
		assertEquals("{value={value=7.0}}", received.data.get("speed").toString());
		// On the server, the same entry is kept in the knowledge as an Int holding 7.
		assertEquals(7, ((Int) knowledge.getEnvData().get("speed")).getValue());
	}

	@Test
	void aRegisteredClientGetsDataUntilItUnregisters() throws Exception {
		HashMap<String, Object> globals = new HashMap<>();
		globals.put("x", new Int("x", 3));
		// Setting data in the knowledge sends a notice for section 0, the globals.
		knowledge.setData(Map.of(0, globals));
		TemplateData received = next(data);
		assertEquals(0, received.id);
		assertEquals("{value={value=3.0}}", received.data.get("x").toString());

		client.unregister();
		// The first pause lets notices already on their way arrive before the queue is cleared;
		// the second checks that nothing more comes.
		Thread.sleep(300);
		data.clear();
		Thread.sleep(300);
		assertTrue(data.isEmpty());
	}

	@Test
	void theNoticesGoOnAfterOneFails() throws Exception {
		// The first entrySet call throws, so writing the first notice fails and later calls behave
		// normally.
		HashMap<String, Object> globals = new HashMap<>() {
			int writes;

			@Override
			public Set<Map.Entry<String, Object>> entrySet() {
				if (writes++ == 0)
					throw new ConcurrentModificationException();
				return super.entrySet();
			}
		};
		globals.put("x", new Int("x", 3));
		PrintStream err = System.err;
		// The failure's stack trace goes to a discarded stream.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			knowledge.setData(Map.of(0, globals));
			// A notice still arrives after the first one failed.
			assertEquals(0, next(data).id);
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void aConnectionTheClientResetsEnds() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			Socket socket = new Socket("localhost", port);
			// A raw socket registers with a single JSON command line.
			socket.getOutputStream().write("{\"command\":\"REGISTER_FOR_UPDATES\",\"data\":[]}\n".getBytes());
			Thread.sleep(300);
			// A linger time of zero makes close reset the connection, which the server sees as
			// "Connection reset".
			socket.setSoLinger(true, 0);
			socket.close();
			Thread.sleep(300);
		} finally {
			System.setErr(err);
		}
		// Splitting with limit -1 keeps trailing pieces, so at most 2 pieces means the message was
		// printed once or not at all.
		assertTrue(printed.toString().split("Connection reset", -1).length <= 2, "the reset is reported once, not again and again");
	}
}
