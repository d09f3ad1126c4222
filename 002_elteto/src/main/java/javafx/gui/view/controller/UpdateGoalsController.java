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

/**
 * Left buttons are add, edit and remove; right buttons are save and cancel. Their handlers are
 * replaced on every tree selection.
 */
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
    Button saveButton, cancelButton, addButton, editButton, removeButton;
    @FXML
    TreeView<Goal> goalsTreeView;

    /**
     * Set to "add" or "edit" by the left buttons of a goal item; any other value makes save do
     * nothing. It is not reset when the selection changes.
     */
    private String action = "";

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public void setStage(Stage stage) {
    }

    public void setRootGoal(TreeItem<Goal> rootItem) {
        goalsTreeView.setRoot(rootItem);
        goalsTreeView.setShowRoot(false);
    }


    /**
     * Each call adds another listener, so calling this twice runs the handler twice per selection.
     */
    public void setGoalsTreeView() {
        goalsTreeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<Goal>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<Goal>> observable, TreeItem<Goal> old_val, TreeItem<Goal> new_val) {
                // Assumes every item in the tree is a GoalTreeItem.
                GoalTreeItem selectedItem = (GoalTreeItem) observable.getValue();
                if (selectedItem != null && !goalsTreeView.getRoot().equals(selectedItem)) {
                    Goal selectedGoal = selectedItem.getValue();
                    RemoteGoalManager goalManager = selectedItem.getGoalManager();

                    if (!selectedItem.isDevice()) {
                        // The choice box is refilled through Platform.runLater so the change runs
                        // on the JavaFX thread, whichever thread calls the handler.
                        goalManager.modelRepositoryHandler = object -> Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                modelChoiceBox.getItems().clear();
                                modelChoiceBox.getItems().addAll(((ModelRepository) object).keySet());
                            }
                        });
                        goalManager.getModelRepository();

                        titleTextField.setText(selectedGoal.getTitle());
                        expressionTextArea.setText(selectedGoal.getExpression());
                        // Set before the repository reply arrives, so the key may not yet be among
                        // the choice items.
                        modelChoiceBox.setValue(selectedGoal.getModelKey());
                    }

                    // A device only allows adding a top-level goal; edit and remove stay disabled.
                    if (selectedItem.isDevice()) {
                        addButton.setDisable(false);
                        editButton.setDisable(true);
                        removeButton.setDisable(true);
                        addButton.setOnAction(event -> {
                            setLeftButtonsDisable(true);
                            setRightButtonsDisable(false);
                        });
                        saveButton.setOnAction(event -> {
                            // The handler is set before getNewGoal so the reply finds it. The
                            // field texts are read when the reply arrives, not when save is
                            // clicked.
                            goalManager.newGoalHandler = object -> {
                                Goal newGoal = (Goal) object;
                                newGoal.setTitle(titleTextField.getText());
                                newGoal.setExprression(expressionTextArea.getText());
                                newGoal.setModelKey(modelChoiceBox.getValue());
                                try {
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

                        removeButton.setOnAction(event -> {
                            // A goal directly under a device is deleted by its own id; a nested
                            // goal also needs its parent's id. Assumes the parent is a
                            // GoalTreeItem.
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
                                // Changes the goal held by the tree item in place before sending
                                // the update.
                                Goal goal = selectedGoal;
                                goal.setTitle(titleTextField.getText());
                                goal.setExprression(expressionTextArea.getText());
                                goal.setModelKey(modelChoiceBox.getValue());
                                goalManager.updateGoal(goal);
                                goalManager.getGoalModel();
                            } else if (action.equals("add")) {
                                goalManager.newGoalHandler = object -> {
                                    Goal newGoal = (Goal) object;
                                    newGoal.setTitle(titleTextField.getText());
                                    newGoal.setExprression(expressionTextArea.getText());
                                    newGoal.setModelKey(modelChoiceBox.getValue());
                                    goalManager.addGoal(selectedGoal.getId(), newGoal);
                                    goalManager.getGoalModel();
                                };
                                goalManager.getNewGoal();
                            }
                        });
                        // Save and cancel stay disabled until add or edit is pressed.
                        setRightButtonsDisable(true);
                    }
                    // Cancel leaves the fields and the left buttons as they are.
                    cancelButton.setOnAction(event -> setRightButtonsDisable(true));
                } else {
                    // Reached on an empty selection or when the root is selected, so everything is
                    // cleared and disabled.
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
