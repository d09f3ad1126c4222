/*
 * Lets the user browse a tree of goals grouped under devices and add, edit or remove goals through
 * each tree item's RemoteGoalManager. The caller sets the root with setRootGoal and attaches the
 * selection listener with setGoalsTreeView. Each selection change fills the title, expression and
 * model fields, asks the manager for its model repository to fill the model choice box, and
 * rebinds the buttons to that selection. The left buttons (add, edit, remove) start an action and
 * the right ones (save, cancel) finish it; every change ends by asking the manager for the goal
 * model again.
 */
package javafx.gui.view.controller;

import elteto.goalmanagement.Goal;
import elteto.goalmanagement.mape.k.ModelRepository;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.gui.utility.GoalTreeItem;
import javafx.gui.utility.RemoteGoalManager;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class UpdateGoalsController implements Initializable {
    @FXML
    TextField titleTextField;
    @FXML
    TextArea expressionTextArea;
    @FXML
    ChoiceBox<String> modelChoiceBox;
    @FXML
    AnchorPane goalsPane;
    @FXML
    Button saveButton;
    @FXML
    Button cancelButton;
    @FXML
    Button addButton;
    @FXML
    Button editButton;
    @FXML
    Button removeButton;
    @FXML
    TreeView<Goal> goalsTreeView;


    /**
     * Set to "edit" or "add" by the goal buttons and read by save; it is not reset on a new
     * selection, but for a goal save stays disabled until one of those buttons is pressed again.
     */
    private String action = "";


    /**
     * Nothing is set up when the FXML loads; setRootGoal and setGoalsTreeView do that work.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public void setStage(Stage stage) {
    }

    public void setRootGoal(TreeItem<Goal> root){
        // The root is hidden, so its children form the top level of the tree.
        goalsTreeView.setRoot(root);
        goalsTreeView.setShowRoot(false);
    }

    public void setGoalsTreeView() {
        // Each call adds another listener that rebinds the same buttons, so it should be called
        // once.
        goalsTreeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<Goal>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<Goal>> observable, TreeItem<Goal> old_val, TreeItem<Goal> new_val) {
                // Every item in the tree must be a GoalTreeItem, or this cast throws.
                GoalTreeItem selectedItem = (GoalTreeItem) observable.getValue();
                //check if clicked parent node
                if (selectedItem != null && !goalsTreeView.getRoot().equals(selectedItem)) {
                    // The handlers below capture this item and goal; setOnAction and the manager's
                    // handler fields replace earlier ones, so the buttons act only on the latest
                    // selection.
                    Goal selectedGoal = selectedItem.getValue();
                    RemoteGoalManager goalManager = selectedItem.getGoalManager();

                    // The handler must be in place before getModelRepository is called, since the
                    // reply comes back through it; runLater puts the choice box update on the FX
                    // thread, whatever thread delivers the reply.
                    goalManager.modelRepositoryHandler = repository ->
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    modelChoiceBox.getItems().clear();
                                    modelChoiceBox.getItems().addAll(((ModelRepository) repository).keySet());
                                    // Clearing the items cleared a value already selected among them. A device
                                    // has no model, so none is chosen until the user picks one.
                                    modelChoiceBox.setValue(selectedGoal.getModelKey());
                                }
                            });
                    goalManager.getModelRepository();

                    // For a device the text fields are not touched and still hold the previous
                    // selection's text, which a device save then uses.
                    if (!selectedItem.isDevice()) {
                        titleTextField.setText(selectedGoal.getTitle());
                        expressionTextArea.setText(selectedGoal.getExpression());
                        modelChoiceBox.setValue(selectedGoal.getModelKey());
                    }

                    //check if selected total goal model
                    if (selectedItem.isDevice()) {
                        //set left buttons
                        addButton.setDisable(false);
                        // For a device only add is offered, and it starts a new top-level goal.
                        editButton.setDisable(true);
                        removeButton.setDisable(true);

                        //set buttons handlers
                        addButton.setOnAction(event -> {
                            setLeftButtonsDisable(true);
                            setRightButtonsDisable(false);
                        });

                        // The manager is first given the handler that receives the Goal it
                        // supplies, then asked for one; the fields are read when that Goal
                        // arrives, not when save is clicked.
                        saveButton.setOnAction(event -> {
                            goalManager.newGoalHandler = value -> {
                                Goal newGoal = (Goal) value;
                                newGoal.setTitle(titleTextField.getText());
                                newGoal.setExpression(expressionTextArea.getText());
                                newGoal.setModelKey(modelChoiceBox.getValue());
                                try {
                                    // A failure here is only printed, and the goal model is
                                    // requested anyway.
                                    goalManager.addRootGoal(newGoal);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                goalManager.getGoalModel();
                            };
                            goalManager.getNewGoal();
                            setRightButtonsDisable(true);
                        });
                    } else {
                        setLeftButtonsDisable(false);
                        //set other buttons handlers
                        removeButton.setOnAction(event -> {
                            // A goal directly under a device is deleted by its id alone; a deeper
                            // goal is deleted from its parent goal, named by the parent's id. The
                            // parent must also be a GoalTreeItem.
                            if (((GoalTreeItem) selectedItem.getParent()).isDevice()) {
                                goalManager.deleteGoalWithID(selectedGoal.getId());
                            } else {
                                goalManager.deleteGoal(selectedItem.getParent().getValue().getId(), selectedGoal.getId());
                            }
                            goalManager.getGoalModel();
                            setLeftButtonsDisable(true);
                        });

                        editButton.setOnAction(event -> {
                            setRightButtonsDisable(false);
                            setLeftButtonsDisable(true);
                            action = "edit";
                        });

                        addButton.setOnAction(event -> {
                            setRightButtonsDisable(false);
                            setLeftButtonsDisable(true);
                            action = "add";
                        });

                        saveButton.setOnAction(event -> {
                            if (action.equals("edit")) {
                                // Edit writes the fields into the selected Goal object itself and
                                // sends that object.
                                Goal goal = selectedGoal;
                                goal.setTitle(titleTextField.getText());
                                goal.setExpression(expressionTextArea.getText());
                                goal.setModelKey(modelChoiceBox.getValue());
                                goalManager.updateGoal(goal);
                                goalManager.getGoalModel();
                            } else if (action.equals("add")) {
                                // Add creates a child of the selected goal, with the same
                                // handler-then-request order as a device save.
                                goalManager.newGoalHandler = value -> {
                                    Goal newGoal = (Goal) value;
                                    newGoal.setTitle(titleTextField.getText());
                                    newGoal.setExpression(expressionTextArea.getText());
                                    newGoal.setModelKey(modelChoiceBox.getValue());
                                    goalManager.addGoal(selectedGoal.getId(), newGoal);
                                    goalManager.getGoalModel();
                                };
                                goalManager.getNewGoal();
                            }
                            // The left buttons are not re-enabled here; a new selection or cancel
                            // brings them back.
                            setRightButtonsDisable(true);
                        });
                        // A goal selection starts with save and cancel disabled until add or edit
                        // is pressed.
                        setRightButtonsDisable(true);
                    }
                    cancelButton.setOnAction(event -> {
                        setRightButtonsDisable(true);
                        // The left buttons come back as the selection offered them.
                        addButton.setDisable(false);
                        // For a device only add comes back, matching the device branch above.
                        editButton.setDisable(selectedItem.isDevice());
                        removeButton.setDisable(selectedItem.isDevice());
                    });
                } else {
                    // No item, or the root itself: the fields are emptied and every button
                    // disabled.
                    clearFields();
                    setLeftButtonsDisable(true);
                    setRightButtonsDisable(true);
                }
            }
        });
    }

    private void clearFields() {
        titleTextField.clear();
        expressionTextArea.clear();
        // Clearing the items also drops the selected model.
        modelChoiceBox.getItems().clear();
    }

    private void setLeftButtonsDisable(boolean value) {
        addButton.setDisable(value);
        editButton.setDisable(value);
        removeButton.setDisable(value);
    }

    private void setRightButtonsDisable(boolean value) {
        saveButton.setDisable(value);
        cancelButton.setDisable(value);
    }
}
