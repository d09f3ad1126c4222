/*
 * Runs the engine on small models from the test resources, each on a free port with a 50 ms
 * real-time unit. Tests poll the interpreter's heap and current locations until a state is
 * reached. Some tests also register a RemoteGoalManager client or a Synchronizer, or capture
 * System.err. An engine started by a test is stopped after it.
 */
package elteto.engine;

import static org.junit.jupiter.api.Assertions.*;

import elteto.types.UppaalType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.gui.utility.RemoteGoalManager;
import javafx.gui.utility.TemplateData;
import javafx.gui.utility.TransitionData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The engine on small models (src/test/resources/elteto/engine) with a short real-time unit.
 */
class ElteToEngineTest {

	/**
	 * Milliseconds per model time unit, so waits scale with it: 5 * UNIT is 250 ms.
	 */
	static final long UNIT = 50;

	ElteToEngine engine;
	int port;

	ElteToEngine start(String model) throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed before the engine
		// binds that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		engine = new ElteToEngine(Paths.get(getClass().getResource(model).toURI()).toString(), port);
		// The unit is set before start, so the run uses the short unit from its first step.
		engine.setRealTimeUnit(UNIT);
		engine.start();
		return engine;
	}

	@AfterEach
	void stop() throws Exception {
		// The engine is null when a test fails before start.
		if (engine != null)
			engine.stop();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 200 times, 10 ms apart, so about 2 s. The final assert checks once more, so
		// a condition met on the last sleep still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean(), "not reached in time");
	}

	Object value(int section, String name) {
		// Section 0 holds globals and other sections are instance ids. Each heap entry is an
		// UppaalType whose getValue is compared.
		return ((UppaalType) engine.getInterpreter().getHeap().get(section).get(name)).getValue();
	}

	int instance(String name) {
		// Looks up an instance id by its name; a name with no instance fails the test.
		for (Map.Entry<Integer, String> entry : engine.getInterpreter().getInstanceNames().entrySet())
			if (entry.getValue().equals(name))
				return entry.getKey();
		throw new AssertionError(name);
	}

	boolean at(String instance, String location) {
		return engine.getInterpreter().getCurrentLocations().exists(instance(instance), location);
	}

	@Test
	void binarySynchronisationPairsTheSenderWithOneReceiverAndRunsTheSendersUpdateFirst() throws Exception {
		start("binary.xml");
		waitFor(() -> at("Sender", "B"));
		// Waits five more units so that any further transition would already have happened before
		// the counts are checked.
		Thread.sleep(5 * UNIT);
		assertEquals(12, value(0, "got"));
		assertEquals(1, value(0, "taken"));
		// The != on two booleans holds only when exactly one of the two receivers reached R1.
		assertTrue(at("Receiver(0)", "R1") != at("Receiver(1)", "R1"));
	}

	@Test
	void broadcastTakesEveryInstanceThatCanReceive() throws Exception {
		start("broadcast.xml");
		waitFor(() -> at("Receiver(0)", "R1") && at("Receiver(1)", "R1"));
		assertEquals(2, value(0, "n"));
		// Receiver(2) stays in R0, so the broadcast left out that instance.
		assertTrue(at("Sender", "B") && at("Receiver(2)", "R0"));
	}

	@Test
	void anInstanceInACommittedLocationMovesBeforeAnyOther() throws Exception {
		start("committed.xml");
		waitFor(() -> (Integer) value(0, "n") == 10);
		assertEquals(0, value(0, "before"));
	}

	@Test
	void clockGuardsWaitForTimeAndATargetWhoseInvariantFailsIsNotEntered() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setErr(new PrintStream(console, true));
		try {
			long started = System.nanoTime();
			start("clock.xml");
			waitFor(() -> at("P", "B"));
			// Two units in nanoseconds: 2 * 50 * 1,000,000 = 100,000,000, that is 100 ms.
			assertTrue(System.nanoTime() - started >= 2 * UNIT * 1000000);
			assertTrue((Integer) value(0, "seen") >= 2);
			// B's invariant x <= 1 stops holding and nothing leaves B.
			waitFor(() -> console.toString().contains("Invariant violated: P is in B"));
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void branchPointsChooseByProbabilityWeight() throws Exception {
		start("branch.xml");
		// Waits until 400 branch choices have been counted.
		waitFor(() -> (Integer) value(0, "l") + (Integer) value(0, "r") == 400);
		int l = (Integer) value(0, "l");
		// The accepted window is 260 to 340, centred on 300, which is 75% of the 400 choices.
		assertTrue(l > 260 && l < 340, "l = " + l);
	}

	@Test
	void aRegisteredClientReceivesTransitionsAndDataAndItsEnvironmentDataIsReadByTheModel() throws Exception {
		start("env.xml");
		BlockingQueue<TransitionData> transitions = new LinkedBlockingQueue<>();
		Map<Integer, TemplateData> data = new ConcurrentHashMap<>();
		RemoteGoalManager client = new RemoteGoalManager("device", "localhost:" + port);
		// Every handler is set before connect, so replies that arrive at once find one.
		client.goalModelHandler = o -> { };
		client.transitionHandler = o -> transitions.add((TransitionData) o);
		client.dataHandler = o -> data.put(((TemplateData) o).id, (TemplateData) o);
		assertTrue(client.connect());
		client.register();
		int p = instance("P");
		// poll gives null after 2 s, and reading locationId then fails the test.
		assertEquals("a", transitions.poll(2, TimeUnit.SECONDS).locationId);
		client.updateEnvData(new HashMap<>(Map.of("go", 1)));
		TransitionData transition;
		// Transitions of other instances and of other locations are skipped until P reaches b.
		do {
			transition = transitions.poll(2, TimeUnit.SECONDS);
		} while (transition.templateId != p || !transition.locationId.equals("b"));
		// Notices are expected for the globals (0), the environment (-2) and P's own section.
		waitFor(() -> data.keySet().containsAll(List.of(0, -2, p)));
		// A value arrives wrapped in two maps, and its number arrives as a double, so 12 is
		// compared as 12.0.
		waitFor(() -> ((Map<?, ?>) ((Map<?, ?>) data.get(0).data.get("got")).get("value")).get("value").equals(12.0));
		client.dispose();
	}

	@Test
	void aSynchronizerReceivesAnUntakenSendAndItsSignalIsTakenAndAccepted() throws Exception {
		start("signal.xml");
		BlockingQueue<HashMap<String, Object>> received = new LinkedBlockingQueue<>();
		BlockingQueue<Integer> accepted = new LinkedBlockingQueue<>();
		Synchronizer synchronizer = new Synchronizer() {
			@Override
			public void receive(int channelId, HashMap<String, Object> data) {
				received.add(data);
			}

			@Override
			public void accepted(int channelId) {
				accepted.add(channelId);
			}
		};
		engine.registerSynchronizer("out", synchronizer);
		// The returned id is the channel the signal below is sent on and the one accepted must
		// report.
		int in = engine.registerSynchronizer("in", synchronizer);
		assertEquals(7, received.poll(2, TimeUnit.SECONDS).get("v"));
		HashMap<String, Object> data = new HashMap<>();
		data.put("v", 5);
		engine.sendSignal(new DataSynchronizer(in, data, synchronizer));
		assertEquals(in, accepted.poll(2, TimeUnit.SECONDS));
		assertTrue(at("P", "C"));
		// w is read from P's own heap section after the signal's v = 5 was taken.
		assertEquals(6, value(instance("P"), "w"));
	}

	@Test
	void propertiesOfTheRunningModelReachTheProbeWhenViolated() throws Exception {
		start("property.xml");
		Map<String, Boolean> statuses = new ConcurrentHashMap<>();
		// The probe keeps the last status reported for each property name.
		engine.getGoalManager().setModelPropertyProbe((property, status) -> statuses.put(property, status));
		// Goals the model cannot evaluate or compile are left out; the model and the others go on.
		engine.getGoalManager().addModelProperty("typo", "A[] m < 3");
		engine.getGoalManager().addModelProperty("type", "A[] forall (i : t) n > i");
		engine.getGoalManager().addModelProperty("safe", "A[] P.A imply n < 3");
		engine.getGoalManager().addModelProperty("reached", "E<> n == 2");
		engine.getGoalManager().addModelProperty("late", "n == 1 -->[1] n == 9");
		engine.getGoalManager().addModelProperty("soon", "n == 1 -->[3] n == 2");
		// Three statuses are expected: typo and type are left out, and soon is never reported.
		waitFor(() -> statuses.size() == 3);
		// Waiting two more units lets a late fourth report show up and fail the equality check.
		Thread.sleep(2 * UNIT);
		assertEquals(Map.of("safe", false, "reached", true, "late", false), statuses);
	}
}
