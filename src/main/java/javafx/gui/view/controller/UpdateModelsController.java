/*
 * Lets the user pick a device, see the models its RemoteGoalManager holds, view a model's drawing,
 * and add, replace or remove models by uploading XML files. setDevices builds the device list and
 * attaches two selection listeners: choosing a device asks its manager for the model repository,
 * whose reply fills the model list, and choosing a model shows its name, draws it and rebinds the
 * buttons to it. The left buttons (add, edit, remove) start an action and the right ones (select,
 * save, cancel) finish it. currentGoalManager, currentModels and currentModelContent carry the
 * selected device, its repository and the last loaded file between these handlers.
 */
package javafx.gui.view.controller;

import elteto.goalmanagement.mape.k.ModelRepository;

import gui.GUI;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingNode;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.gui.utility.RemoteGoalManager;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class UpdateModelsController implements Initializable {

    Stage stage;
    /**
     * Owner window of the file chooser, set by setOwnStage; the chooser is modal to it.
     */
    Stage ownStage;
    @FXML
    AnchorPane devicesPane;
    @FXML
    ListView<String> modelListView;
    @FXML
    Button addButton;
    @FXML
    Button editButton;
    @FXML
    Button removeButton;
    @FXML
    Button selectModelButton;
    @FXML
    Button saveButton;
    @FXML
    Button cancelButton;
    @FXML
    TextField nameTextField;
    @FXML
    AnchorPane modelPane;


    private RemoteGoalManager currentGoalManager;
    /**
     * Repository of the selected device, replaced by each accepted reply; names picked in the
     * model list are looked up in it.
     */
    private ModelRepository currentModels;
    /**
     * Text of the last file read; save sends it, and neither cancel nor a new selection resets it.
     */
    private String currentModelContent = "";


    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }


    /**
     * Each call adds another list to devicesPane, so it should be called once. Every pane in
     * devices must carry its device's RemoteGoalManager as user data.
     */
    public void setDevices(ObservableList<AnchorPane> devices) {
        ListView<AnchorPane> deviceListView = new ListView<>(devices);

        // Zero anchors on all four sides stretch the list to fill devicesPane.
        AnchorPane.setLeftAnchor(deviceListView, 0.0);
        AnchorPane.setRightAnchor(deviceListView, 0.0);
        AnchorPane.setTopAnchor(deviceListView, 0.0);
        AnchorPane.setBottomAnchor(deviceListView, 0.0);
        devicesPane.getChildren().add(deviceListView);

        //modelRepository of devices
        deviceListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AnchorPane>() {
            @Override
            public void changed(ObservableValue<? extends AnchorPane> selectedItem, AnchorPane old_val, AnchorPane new_val) {

                // A cleared selection, or a removed device, leaves no manager to ask.
                if (selectedItem.getValue() == null)
                    return;
                RemoteGoalManager goalManager = (RemoteGoalManager) selectedItem.getValue().getUserData();
                currentGoalManager = goalManager;
                // The handler is replaced on each device change, and a reply of a device no longer
                // selected is dropped, so only the latest device's reply fills the list. runLater
                // keeps list updates on the FX thread.
                currentGoalManager.modelRepositoryHandler = repository -> Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (goalManager != currentGoalManager)
                            return;
                        modelListView.getItems().clear();
                        currentModels = (ModelRepository) repository;
                        modelListView.getItems().addAll(currentModels.keySet());
                    }
                });
                currentGoalManager.getModelRepository();
            }
        });
        //modelRepository of the selected device
        modelListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> selectedItem, String old_val, String new_val) {

                if (selectedItem.getValue() != null) {
                    //left buttons
                    setLeftButtonsDisable(false);

                    String modelName = selectedItem.getValue();
                    nameTextField.setText(modelName);
                    // When this lookup gives null, setModelContent shows an empty view.
                    setModelContent(currentModels.get(modelName));

                    // Add and edit do the same thing here: both unlock file selection, and save
                    // sends whatever name is then in nameTextField, so the two differ only by that
                    // name.
                    addButton.setOnAction(event -> {
                        setLeftButtonsDisable(true);
                        selectModelButton.setDisable(false);
                    });

                    editButton.setOnAction(event -> {
                        setLeftButtonsDisable(true);
                        selectModelButton.setDisable(false);
                    });

                    removeButton.setOnAction(event -> {
                        setLeftButtonsDisable(true);
                        // Only the delete request is sent; this handler does not change the model
                        // list.
                        currentGoalManager.deleteModel(modelName);
                    });
                    //right buttons
                    selectModelButton.setOnAction(event -> {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Select model");
                        FileChooser.ExtensionFilter extension =
                                new FileChooser.ExtensionFilter("Uppaal XML file((*.xml)", "*.xml");
                        fileChooser.getExtensionFilters().add(extension);
                        // Blocks until the user picks a file or cancels; a cancel gives null and
                        // nothing changes.
                        File file = fileChooser.showOpenDialog(ownStage);
                        if (file != null) {
                            try {
                                // The whole file is read into memory and decoded with the platform
                                // default charset.
                                currentModelContent = new String(Files.readAllBytes(file.toPath()));
                                // The drawing and the enabling of save and cancel are queued on
                                // the FX thread; a failed read is only printed and changes
                                // nothing.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        setModelContent(currentModelContent);
                                        saveButton.setDisable(false);
                                        cancelButton.setDisable(false);
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    saveButton.setOnAction(event -> {
                        setRightButtonsDisable(true);
                        // Stores the last file's content under the name now in the text field.
                        currentGoalManager.updateModel(nameTextField.getText(), currentModelContent);
                    });

                    cancelButton.setOnAction(event -> {
                        // The loaded drawing stays on screen and currentModelContent keeps the
                        // file's text.
                        setRightButtonsDisable(true);
                    });
                } else {
                    // The list was cleared (another device, or a reply after a change): no model
                    // is left to act on.
                    setLeftButtonsDisable(true);
                }
            }
        });
    }

    private void setModelContent(String modelContent) {
        // A new SwingNode is made on every call, anchored to fill modelPane.
        SwingNode swingNode = new SwingNode();
        AnchorPane.setLeftAnchor(swingNode, 0.0);
        AnchorPane.setRightAnchor(swingNode, 0.0);
        AnchorPane.setTopAnchor(swingNode, 0.0);
        AnchorPane.setBottomAnchor(swingNode, 0.0);

        // Replaces the previous model's view, so a removed model's drawing does not stay behind.
        modelPane.getChildren().setAll(swingNode);

        // Swing components are built on the Swing event thread, so the model is parsed and laid
        // out there and then handed to the SwingNode.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (modelContent == null) {
                    swingNode.setContent(null);
                } else {
                    // setUppaalModel takes the model text, and getTemplatesPanel returns the panel
                    // placed in the scroll pane.
                    GUI gui = new GUI();
                    gui.setUppaalModel(modelContent);
                    JPanel templatesPanel = gui.getTemplatesPanel();
                    JScrollPane scrollPane = new JScrollPane();
                    // Each scroll step moves 50 pixels, in both directions.
                    scrollPane.getVerticalScrollBar().setUnitIncrement(50);
                    scrollPane.getHorizontalScrollBar().setUnitIncrement(50);

                    scrollPane.setViewportView(templatesPanel);
                    swingNode.setContent(scrollPane);
                }
            }
        });
    }


    public void setStage(Stage stage) {
        this.stage = stage;
    }

    private void setLeftButtonsDisable(boolean value) {
        addButton.setDisable(value);
        editButton.setDisable(value);
        removeButton.setDisable(value);
    }

    private void setRightButtonsDisable(boolean value) {
        // The select button belongs to the right group, so save and cancel disable it too.
        selectModelButton.setDisable(value);
        saveButton.setDisable(value);
        cancelButton.setDisable(value);

    }

    public void setOwnStage(Stage dialogStage) {
        this.ownStage = dialogStage;
    }
}
