/*
 * Drives the JavaFX controllers end to end against one engine that is started for the whole class
 * on a free port. Each test loads an FXML view on the FX thread, connects it over localhost as a
 * client, then polls until the views, or the engine's goal model and heap, reflect the action.
 * Every UI touch goes through fx, which posts a callable with Platform.runLater and waits up to 10
 * seconds. Every wait goes through waitFor or waitUntil, which poll every 50 ms. The tests share
 * the one engine, so goals and models one test adds stay for the others, and each test gives its
 * goals titles no other test uses.
 */
package javafx.gui.view.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elteto.engine.ElteToEngine;
import elteto.goalmanagement.Goal;
import elteto.goalmanagement.goalmanager.GoalManager;
import elteto.taskgraph.TaskGraphInterpreter;
import elteto.types.Int;
import elteto.utility.Utility;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.gui.MainApplication;
import javafx.gui.utility.GoalTreeItem;
import javafx.gui.utility.RemoteGoalManager;
import javafx.gui.utility.VarEntry;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each view loaded from its FXML with its controller, against the engine running the example model
 * on a loopback port. Needs a display (Xvfb).
 */
class ClientTest {

    /**
     * The path is read relative to the working directory, and its file name example.xml is the
     * model key the tests expect the engine to list.
     */
    static final String MODEL = "models/example.xml";

    /**
     * The engine is started once in start and stopped once in stop.
     */
    static ElteToEngine engine;
    /**
     * The engine's own goal manager in this JVM: tests add goals, variables and models on it
     * directly and read it back to check what a client's request changed.
     */
    static GoalManager server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM, so a second start is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // started by an earlier test class
        }
        // Keeps the FX runtime alive when every shown stage has closed, for example after a dialog
        // closes.
        Platform.setImplicitExit(false);
        // Binding port 0 lets the OS pick a free port; it is read back and released for the
        // engine.
        port = freePort();
        engine = new ElteToEngine(MODEL, port);
        // Set before start, so the run uses this unit from its first step. A short unit keeps the
        // running model changing within the 10-second polls of viewDeviceFollowsTheRunningModel.
        engine.setRealTimeUnit(20);
        engine.start();
        server = engine.getGoalManager();
    }

    @AfterAll
    static void stop() throws Exception {
        // Only the engine is stopped; the FX platform is never exited, so later test classes can
        // still use it.
        engine.stop();
    }

    @Test
    void aRefreshedDeviceShowsItsGoalTree() throws Exception {
        // The goal is added before the window connects, so the model the refreshed device fetches
        // already contains it.
        server.addGoal(new Goal("Bounded", "count < 3"));
        ApplicationController app = mainWindow();
        waitUntil(() -> titles(device(app)).contains("Bounded"));
        // The first device row's view button must be enabled once the device has connected.
        assertFalse(fx(() -> button(app, "viewButton").isDisabled()));
    }

    @Test
    void aRebuiltDeviceConnectsAfterDevicesBeforeItWereDeleted() throws Exception {
        ApplicationController app = mainWindow();
        // Rebuilt by an edit as the third device, after the second was deleted.
        Button refresh = fx(() -> {
            // The new device becomes the second row of deviceListView, after the one mainWindow
            // added, and its refresh button is looked up in that row.
            app.addDevice("Edited", "localhost:" + port, 2, -1);
            return (Button) app.deviceListView.getItems().get(1).lookup("#refreshButton");
        });
        fx(() -> refresh.fire());
        // The check runs right after fire without polling, so a refresh has to enable the view
        // button before fire returns.
        assertFalse(fx(() -> app.deviceListView.getItems().get(1).lookup("#viewButton").isDisabled()));
    }

    @Test
    void aDeviceWhoseEngineWentAwayConnectsAgainOnRefresh() throws Exception {
        // The client talks to a bare ServerSocket, so the test decides when its connection ends.
        try (ServerSocket restarted = new ServerSocket(0)) {
            RemoteGoalManager device = new RemoteGoalManager("Device", "localhost:" + restarted.getLocalPort());
            // connect can succeed before accept is called, because the server socket queues the
            // incoming connection.
            assertTrue(device.connect());
            // Accepting and at once closing the first connection ends it from the server side.
            restarted.accept().close();
            // Polls until the client has noticed that its connection closed.
            waitUntil(() -> !device.isConnected());
            assertTrue(device.connect());
            try (Socket again = restarted.accept()) {
                // A read timeout makes a missing request fail the test instead of hanging it.
                again.setSoTimeout(10000);
                String request = new BufferedReader(new InputStreamReader(again.getInputStream())).readLine();
                // The first line sent on the new connection must ask for the goal model, so a
                // reconnect fetches the goals again.
                assertTrue(request.contains("GET_GOAL_MODEL"));
            }
        }
    }

    @Test
    void updateGoalsAddsARootGoalWithAModel() throws Exception {
        ApplicationController app = mainWindow();
        UpdateGoalsController goals = goalsDialog(app);
        // Selecting the device in the dialog's tree makes the dialog fill its model list, which is
        // polled next.
        fx(() -> goals.goalsTreeView.getSelectionModel().select(device(app)));
        waitUntil(() -> goals.modelChoiceBox.getItems().contains("example.xml"));
        // Add, fill, choose a model and Save all run in one FX call, so no reply can change the
        // form between the steps.
        fx(() -> {
            goals.addButton.fire();
            goals.titleTextField.setText("Root");
            goals.expressionTextArea.setText("count >= 0");
            goals.modelChoiceBox.setValue("example.xml");
            goals.saveButton.fire();
        });
        waitUntil(() -> titles(device(app)).contains("Root"));
        // The server's goal must carry the chosen model key, not only the title shown in the tree.
        assertTrue(server.getGoalModel().getGoals().stream()
                .anyMatch(g -> g.getTitle().equals("Root") && "example.xml".equals(g.getModelKey())));

        // Saving an edit leaves Save disabled, although the rebuilt tree selects the device.
        TreeItem<Goal> root = child(device(app), "Root");
        fx(() -> {
            goals.goalsTreeView.getSelectionModel().select(root);
            goals.editButton.fire();
            goals.saveButton.fire();
        });
        // A saved edit rebuilds the tree, so the wait is for a new TreeItem object under the same
        // title.
        waitUntil(() -> child(device(app), "Root") != root);
        assertTrue(fx(() -> goals.saveButton.isDisabled()));
    }

    @Test
    void updateGoalsRefusesAnEmptyExpression() throws Exception {
        Goal parent = new Goal("Parent of empty", "count >= 0");
        server.addGoal(parent);
        ApplicationController app = mainWindow();
        UpdateGoalsController goals = goalsDialog(app);
        TreeItem<Goal> item = waitFor(() -> child(device(app), "Parent of empty"));
        // The empty expression is sent through the same Add path a valid goal uses.
        addSubGoal(goals, item, "Empty", "");
        // The goal model is sent again after the add, so the tree is rebuilt.
        TreeItem<Goal> rebuilt = waitFor(() -> {
            TreeItem<Goal> now = child(device(app), "Parent of empty");
            return now != item ? now : null;
        });
        assertTrue(rebuilt.getChildren().isEmpty());
        // The server's copy of the parent is checked as well, so the empty goal was refused, not
        // only left out of the view.
        assertTrue(server.getGoalModel().getGoal(parent.getId()).getSubGoals().isEmpty());
    }

    @Test
    void updateGoalsAddsEditsAndRemovesASubGoal() throws Exception {
        Goal parent = new Goal("Parent", "count >= 0");
        server.addGoal(parent);
        ApplicationController app = mainWindow();
        UpdateGoalsController goals = goalsDialog(app);

        TreeItem<Goal> parentItem = waitFor(() -> child(device(app), "Parent"));
        addSubGoal(goals, parentItem, "Sub", "count >= 0");
        // The sub goal's item exists only after the server has sent back the updated model.
        TreeItem<Goal> sub = waitFor(() -> child(child(device(app), "Parent"), "Sub"));
        // The later waits read this same list again instead of fetching the goal anew.
        List<Goal> subGoals = server.getGoalModel().getGoal(parent.getId()).getSubGoals();
        assertEquals("Sub", subGoals.get(0).getTitle());

        fx(() -> {
            goals.goalsTreeView.getSelectionModel().select(sub);
            goals.editButton.fire();
            goals.expressionTextArea.setText("count >= 1");
            goals.saveButton.fire();
        });
        waitUntil(() -> subGoals.get(0).getExpression().equals("count >= 1"));

        // The item selected before the edit belongs to the old tree, so the item to remove is the
        // rebuilt one that replaced it.
        TreeItem<Goal> edited = waitFor(() -> {
            TreeItem<Goal> now = child(child(device(app), "Parent"), "Sub");
            return now != sub ? now : null;
        });
        fx(() -> {
            goals.goalsTreeView.getSelectionModel().select(edited);
            goals.removeButton.fire();
        });
        waitUntil(() -> subGoals.isEmpty());
        // Both the server's list and the rebuilt tree must lose the sub goal.
        waitUntil(() -> child(device(app), "Parent").getChildren().isEmpty());
    }

    @Test
    void updateGoalsShowsTheModelOfAGoalSelectedAfterAnother() throws Exception {
        Goal parent = new Goal("Unmodelled", "count >= 0");
        server.addGoal(parent);
        // Only the sub goal has a model key; its parent has none, so the dialog must change the
        // shown model when the selection moves.
        server.addGoal(parent.getId(), new Goal("Modelled", "count >= 0", "example.xml", null));
        ApplicationController app = mainWindow();
        UpdateGoalsController goals = goalsDialog(app);
        TreeItem<Goal> sub = waitFor(() -> child(child(device(app), "Unmodelled"), "Modelled"));
        // Selecting the unmodelled parent first loads the model list, so the later selection
        // changes an already filled choice box.
        fx(() -> goals.goalsTreeView.getSelectionModel().select(sub.getParent()));
        waitUntil(() -> goals.modelChoiceBox.getItems().contains("example.xml"));

        fx(() -> goals.goalsTreeView.getSelectionModel().select(sub));
        // A reply to a later request is handled after the model list, and what it posts runs after.
        RemoteGoalManager device = ((GoalTreeItem) device(app)).getGoalManager();
        CountDownLatch replied = new CountDownLatch(1);
        // The replacement handler only posts a countdown, so the value checked afterwards comes
        // from what the dialog did on select, not from this reply.
        device.activeModelKeyHandler = key -> Platform.runLater(replied::countDown);
        device.getActiveModelKey();
        assertTrue(replied.await(10, TimeUnit.SECONDS));
        assertEquals("example.xml", fx(() -> goals.modelChoiceBox.getValue()));
    }

    @Test
    void updateModelsListsShowsAndRemovesModels() throws Exception {
        // A second model with the same content as the example is added under its own key, so there
        // are two to choose from.
        server.addModelFromString("second.xml", Utility.readFile(MODEL));
        AnchorPane devicePane = new AnchorPane();
        // The dialog reads the client from each device pane's user data.
        devicePane.setUserData(remote());
        UpdateModelsController models = fx(() -> {
            FXMLLoader loader = show("UpdateModelsDialog.fxml");
            UpdateModelsController controller = loader.getController();
            controller.setStage(new Stage());
            controller.setOwnStage(new Stage());
            controller.setDevices(FXCollections.observableArrayList(devicePane));
            ((ListView<?>) controller.devicesPane.getChildren().get(0)).getSelectionModel().select(0);
            return controller;
        });
        waitUntil(() -> models.modelListView.getItems().containsAll(List.of("example.xml", "second.xml")));

        fx(() -> models.modelListView.getSelectionModel().select("example.xml"));
        fx(() -> models.modelListView.getSelectionModel().select("second.xml"));
        // After two selections, the name field must show the later one.
        assertEquals("second.xml", fx(() -> models.nameTextField.getText()));
        // Only the selected model is drawn.
        assertEquals(1, fx(() -> models.modelPane.getChildren().size()));
        // The SwingNode gets its Swing content after the selection, so it is polled.
        waitUntil(() -> ((SwingNode) models.modelPane.getChildren().get(0)).getContent() != null);

        fx(() -> models.removeButton.fire());
        waitUntil(() -> !models.modelListView.getItems().contains("second.xml"));
        // Removing from the dialog must delete the key from the server's model repository.
        assertFalse(server.getModelRepository().containsKey("second.xml"));
        // The refilled list has no selection, so there is no model to remove.
        assertTrue(fx(() -> models.removeButton.isDisabled()));
    }

    @Test
    void viewDeviceFollowsTheRunningModel() throws Exception {
        RemoteGoalManager device = remote();
        ViewDeviceController view = viewDevice(device);
        // The expected tabs are Globals, Environment and one tab per instance of the example
        // model.
        waitUntil(() -> view.templatesTabPane.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList())
                .equals(List.of("Globals", "Environment", "Sensor", "Controller", "D1", "D2")));

        // The globals follow DATA: the sensor's reading count goes up.
        String first = waitFor(() -> value(view.globalsTreeView, "last", "value"));
        // Polls until the reading changes from its first seen value, which shows that later data
        // reaches the view.
        waitUntil(() -> !first.equals(value(view.globalsTreeView, "last", "value")));

        fx(() -> view.filterTextField.setText("cou"));
        // The filter keeps only the top-level globals whose names match the typed text.
        waitUntil(() -> names(view.globalsTreeView).equals(List.of("count")));

        // The current locations follow TRANSITION: the drawing shows a marked location.
        JScrollPane scrollPane = waitFor(() -> (JScrollPane) ((SwingNode) view.modelPane.getChildren().get(0)).getContent());
        // The Swing drawing is painted off screen until a pixel has the current-location colour.
        waitUntil(() -> hasMarkedLocation((JPanel) scrollPane.getViewport().getView()));
    }

    @Test
    void viewDeviceShowsAOneFieldStruct(@TempDir Path dir) throws Exception {
        Path model = dir.resolve("one.xml");
        // The model declares only a one-field struct, so a second engine runs it on its own port.
        Files.writeString(model, "<nta><declaration>struct { int m; } one;</declaration><template><name>P</name>"
                + "<location id=\"id0\"/><init ref=\"id0\"/></template><system>system P;</system></nta>");
        int otherPort = freePort();
        ElteToEngine other = new ElteToEngine(model.toString(), otherPort);
        other.start();
        try {
            ViewDeviceController view = viewDevice(remote(otherPort));
            // The field is shown as "name=value" under the struct's entry, here as m=0.0.
            assertEquals("m=0.0", waitFor(() -> value(view.globalsTreeView, "one", "m")));
        } finally {
            // The second engine is stopped even when the assertion fails, so its port and threads
            // are released.
            other.stop();
        }
    }

    @Test
    void editVariablesOpensFromTheEnvironmentTreeWithItsValues() throws Exception {
        // The environment variable is added on the server, so the view must receive it to show it.
        server.addVariable("level", 4);
        RemoteGoalManager device = remote();
        ViewDeviceController view = viewDevice(device);
        waitUntil(() -> names(view.envTreeView).contains("level"));
        // The first item of the environment tree's context menu opens the variable editor.
        fx(() -> view.envTreeView.getContextMenu().getItems().get(0).fire());
        // The editor is found among the open windows by its title, and its table by its fx:id.
        TableView<?> table = waitFor(() -> Window.getWindows().stream()
                .filter(window -> "Edit Variables".equals(((Stage) window).getTitle()))
                .map(window -> (TableView<?>) window.getScene().getRoot().lookup("#varsTable")).findFirst().orElse(null));
        assertTrue(fx(() -> table.getItems().stream().map(item -> (VarEntry) item)
                .anyMatch(entry -> entry.getName().equals("level") && entry.getValue().equals("4"))));
    }

    @Test
    void editVariablesUpdateSendsTheEditedAndAddedValues() throws Exception {
        EditVarsController vars = editVars(new HashMap<>(Map.of("target", 1)));
        fx(() -> {
            // Editing row 0 in column 1 puts a TextField into the cell, and the ActionEvent
            // commits its text.
            vars.varsTable.edit(0, vars.varsTable.getColumns().get(1));
            TextField field = (TextField) vars.varsTable.lookup(".table-cell .text-field");
            field.setText("5");
            field.fireEvent(new ActionEvent());
        });
        assertEquals("5", fx(() -> vars.varsData.get(0).getValue()));

        // Add Variable waits for its dialog, so it is pressed without waiting and the dialog filled.
        // An empty value adds no row.
        for (String value : List.of("", "12")) {
            // Add Variable blocks in its dialog until the dialog closes, so it is posted without
            // waiting; fx would time out.
            Platform.runLater(() -> vars.addVarButton.fire());
            DialogPane dialog = waitFor(() -> Window.getWindows().stream()
                    .filter(window -> window.getScene().getRoot() instanceof DialogPane)
                    .map(window -> (DialogPane) window.getScene().getRoot()).findFirst().orElse(null));
            fx(() -> {
                // The dialog's first text field takes the name and the second the value, and its
                // first button type confirms.
                List<Node> fields = List.copyOf(dialog.lookupAll(".text-field"));
                ((TextField) fields.get(0)).setText("added");
                ((TextField) fields.get(1)).setText(value);
                ((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire();
            });
            // Each round waits for its dialog to close before the next press, so the next lookup
            // finds the new dialog.
            waitUntil(() -> Window.getWindows().stream().noneMatch(window -> window.getScene().getRoot() == dialog));
        }
        // Two rows remain: the edited target and added with 12; the round with an empty value
        // added none.
        assertEquals(2, fx(() -> vars.varsData.size()));

        fx(() -> vars.updateButton.fire());
        // Update sends to the engine asynchronously, so both names are polled for before their
        // values are checked.
        waitUntil(() -> env("target") != null && env("added") != null);
        assertEquals(5, env("target"));
        assertEquals(12, env("added"));
    }

    @Test
    void editVariablesCancelSendsNothing() throws Exception {
        EditVarsController vars = editVars(new HashMap<>(Map.of("cancelled", 1)));
        fx(() -> vars.cancelButton.fire());
        // A later update from the same client arrives after anything the cancel could have sent.
        vars.goalManager.updateEnvData(new HashMap<>(Map.of("marker", 1)));
        waitUntil(() -> env("marker") != null);
        // Once marker has arrived, a missing cancelled shows that Cancel sent nothing.
        assertNull(env("cancelled"));
    }

    // ----- helpers

    static int freePort() throws Exception {
        // The socket is closed when the method returns, which frees the port for the engine.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The main window with one device added and refreshed (connected). */
    static ApplicationController mainWindow() throws Exception {
        return fx(() -> {
            FXMLLoader loader = show("MainView.fxml");
            ApplicationController app = loader.getController();
            app.setStage(new Stage());
            // The device is added and refreshed in the same FX call that loads the window.
            app.addDevice("Device", "localhost:" + port, -1, -1);
            button(app, "refreshButton").fire();
            return app;
        });
    }

    static UpdateGoalsController goalsDialog(ApplicationController app) throws Exception {
        return fx(() -> {
            FXMLLoader loader = show("UpdateGoalsDialog.fxml");
            UpdateGoalsController goals = loader.getController();
            goals.setStage(new Stage());
            // Tests select items taken from app.rootItem in the dialog's tree, which relies on
            // setRootGoal using those same items.
            goals.setRootGoal(app.rootItem);
            // Runs after setRootGoal, so the tree is built from the root just set.
            goals.setGoalsTreeView();
            return goals;
        });
    }

    /** Selects a goal, presses Add, fills the fields and saves. */
    static void addSubGoal(UpdateGoalsController goals, TreeItem<Goal> item, String title, String expression) throws Exception {
        fx(() -> {
            goals.goalsTreeView.getSelectionModel().select(item);
            goals.addButton.fire();
            goals.titleTextField.setText(title);
            goals.expressionTextArea.setText(expression);
            goals.saveButton.fire();
        });
    }

    /** The view of a device, as its view button opens it. */
    static ViewDeviceController viewDevice(RemoteGoalManager device) throws Exception {
        return fx(() -> {
            FXMLLoader loader = show("ViewDeviceDialog.fxml");
            ViewDeviceController controller = loader.getController();
            controller.setStage(new Stage());
            // The goal manager is set before setModel, which reads the model through it.
            controller.setGoalManager(device);
            controller.setModel();
            return controller;
        });
    }

    static EditVarsController editVars(HashMap<String, Integer> data) throws Exception {
        // Connects on the test thread before switching to the FX thread.
        RemoteGoalManager device = remote();
        return fx(() -> {
            FXMLLoader loader = show("EditVarsDialog.fxml");
            EditVarsController vars = loader.getController();
            vars.initialize(device, new Stage(), data);
            ((Stage) vars.varsTable.getScene().getWindow()).show();
            vars.varsTable.layout();
            return vars;
        });
    }

    /** A client connected to the engine, as a device the main window has refreshed. */
    static RemoteGoalManager remote() {
        return remote(port);
    }

    static RemoteGoalManager remote(int port) {
        RemoteGoalManager device = new RemoteGoalManager("Device", "localhost:" + port);
        // A client that no main window drives still receives goal models, so it gets a handler
        // that ignores them.
        device.goalModelHandler = goalModel -> { };
        assertTrue(device.connect());
        return device;
    }

    /** Loads a view and shows it in a stage of its own; runs on the FX thread. */
    static FXMLLoader show(String view) throws Exception {
        // View paths are resolved against MainApplication's package, under view/.
        FXMLLoader loader = new FXMLLoader(MainApplication.class.getResource("view/" + view));
        Parent root = loader.load();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.getScene().getStylesheets().add(MainApplication.class.getResource("view/application.css").toExternalForm());
        stage.show();
        return loader;
    }

    static Button button(ApplicationController app, String id) {
        // The controls are looked up by fx:id inside the first row, which is the device mainWindow
        // added.
        return (Button) app.deviceListView.getItems().get(0).lookup("#" + id);
    }

    static TreeItem<Goal> device(ApplicationController app) {
        // The first child of the main window's root is the device mainWindow added.
        return app.rootItem.getChildren().get(0);
    }

    static TreeItem<Goal> child(TreeItem<Goal> item, String title) {
        // Accepting null lets nested child calls chain while a parent item does not exist yet.
        if (item == null)
            return null;
        return item.getChildren().stream().filter(c -> c.getValue().getTitle().equals(title)).findFirst().orElse(null);
    }

    static List<String> titles(TreeItem<Goal> item) {
        return item.getChildren().stream().map(c -> c.getValue().getTitle()).collect(Collectors.toList());
    }

    /** Names of the top entries of a variables tree ("x=5" gives x, a struct its name). */
    static List<String> names(TreeView<String> tree) {
        // The text before the first "=" is the name; a struct's entry holds no "=", so its whole
        // text is kept.
        return tree.getRoot().getChildren().stream().map(item -> item.getValue().split("=")[0]).collect(Collectors.toList());
    }

    /** The value shown for a struct's field, or null. */
    static String value(TreeView<String> tree, String struct, String field) {
        // Looks only at top-level entries whose text equals the struct name, and only at their
        // direct children.
        for (TreeItem<String> item : tree.getRoot().getChildren())
            if (item.getValue().equals(struct))
                for (TreeItem<String> child : item.getChildren())
                    if (child.getValue().startsWith(field + "="))
                        return child.getValue();
        return null;
    }

    static Integer env(String name) {
        // Variables sent by clients land in the engine heap's TEMPORARY_SECTION and are read there
        // as Int.
        Object value = engine.getInterpreter().getHeap().get(TaskGraphInterpreter.TEMPORARY_SECTION).get(name);
        // null means the variable has not reached the engine yet, which the waits poll on.
        return value == null ? null : ((Int) value).getValue();
    }

    /** Paints the model view and looks for the colour of a current location. */
    static boolean hasMarkedLocation(JPanel panel) throws Exception {
        boolean[] found = {false};
        // Swing components are painted on the event dispatch thread, and the test waits for the
        // paint to finish.
        SwingUtilities.invokeAndWait(() -> {
            panel.setSize(panel.getPreferredSize());
            panel.doLayout();
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            panel.paint(image.getGraphics());
            for (int x = 0; x < image.getWidth() && !found[0]; x++)
                for (int y = 0; y < image.getHeight() && !found[0]; y++)
                    found[0] = (image.getRGB(x, y) & 0xffffff) == 0xff5a5a;
        });
        return found[0];
    }

    /** Runs on the FX thread and waits for the result. */
    static <T> T fx(Callable<T> action) throws Exception {
        // Slot 0 holds the callable's result and slot 1 anything it threw.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result[0] = action.call();
            } catch (Throwable e) {
                // Throwable is caught so the latch always counts down, even when an assertion
                // fails inside the action.
                result[1] = e;
            }
            done.countDown();
        });
        // A latch that is not released within 10 seconds means the FX thread was busy or blocked.
        assertTrue(done.await(10, TimeUnit.SECONDS), "FX thread blocked");
        // Rethrowing with the original type lets assertion errors raised on the FX thread fail the
        // test as usual.
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        if (result[1] instanceof Error)
            throw (Error) result[1];
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static void fx(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Polls (on the FX thread) until the value is not null, for up to 10 seconds. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        // 200 polls with a 50 ms sleep between them give about 10 seconds, plus the time each fx
        // call takes.
        for (int i = 0; i < 200; i++) {
            T found = fx(() -> {
                try {
                    return value.call();
                } catch (RuntimeException e) {
                    return null;
                }
            });
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("not reached in time");
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A false condition is turned into null, so waitFor keeps polling until the condition
        // holds.
        waitFor(() -> condition.call() ? Boolean.TRUE : null);
    }
}
