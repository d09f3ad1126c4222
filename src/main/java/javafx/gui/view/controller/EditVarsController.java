/*
 * Shows a map of variable names to integer values in a two-column table, lets the user edit values
 * in place or add new name/value pairs through a dialog, and on Update hands the map to the
 * RemoteGoalManager and closes the window. The code that loads the view calls initialize with the
 * manager, the window and the map; it builds the table, fills the rows from the map and wires the
 * buttons. Edits and additions are written straight into envData, the map that Update sends, while
 * varsData only holds the rows on screen.
 */
package javafx.gui.view.controller;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.gui.utility.EditingVarCell;
import javafx.gui.utility.RemoteGoalManager;
import javafx.gui.utility.VarEntry;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

public class EditVarsController {
    @FXML
    TableView<VarEntry> varsTable;
    /**
     * Becomes the table's item list in setTable, so rows added to it later appear at once.
     */
    ObservableList<VarEntry> varsData = FXCollections.observableArrayList();
    @FXML
    Button updateButton;
    @FXML
    Button cancelButton;
    @FXML
    Button addVarButton;

    RemoteGoalManager goalManager;
    Stage stage;
    /**
     * After setEnvData this is the caller's own map whenever that map had any key, so edits land
     * in that map directly; an empty map leaves this controller's own empty map in place.
     */
    HashMap<String, Integer> envData = new HashMap<>();

    /**
     * Takes arguments, so it is called by the code that loads the view; it must run only once,
     * since each call adds another pair of columns and another copy of every row.
     */
    public void initialize(RemoteGoalManager goalManager, Stage stage, HashMap<String, Integer> data) {
        this.goalManager = goalManager;
        this.stage = stage;

        setTable();
        setEnvData(data);
        setButtons();
    }

    private void setEnvData(HashMap<String, Integer> data){
        // Each value is shown as its decimal text, for example 42 becomes the row value "42"; a
        // null value would throw on toString.
        data.keySet().forEach(name -> {
            Integer value = data.get(name);
            envData = data;
            varsData.add(new VarEntry(name, value.toString()));
        });
    }

    private void setButtons() {
        // Sends the whole map, with every edit and addition made while the window was open.
        updateButton.setOnAction(event -> {
            goalManager.updateEnvData(envData);
            stage.close();
        });
        // Closes without undoing anything: changes already put into envData stay there, and when
        // envData is the caller's map they stay in that map.
        cancelButton.setOnAction(event -> {
            stage.close();
        });
    }

    private void setTable() {
        varsTable.setEditable(true);
        //Name
        TableColumn<VarEntry, String> nameColumn = new TableColumn<>("Name");
        nameColumn.setCellValueFactory(
                new PropertyValueFactory<>("name")
        );
        // Both columns are bound to half the table width, so they share it equally as the window
        // resizes.
        nameColumn.prefWidthProperty().bind(varsTable.widthProperty().divide(2));

        Callback<TableColumn<VarEntry, String>, TableCell<VarEntry, String>> cellFactory =
                new Callback<TableColumn<VarEntry, String>, TableCell<VarEntry, String>>() {
                    @Override
                    public TableCell<VarEntry, String> call(TableColumn<VarEntry, String> column) {
                        return new EditingVarCell();
                    }
                };

        //Value
        TableColumn<VarEntry, String> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(
                new PropertyValueFactory<>("value")
        );
        valueColumn.prefWidthProperty().bind(varsTable.widthProperty().divide(2));
        // Only the value column gets the editing cell; the name column keeps the default cell,
        // which does not edit.
        valueColumn.setCellFactory(cellFactory);
        valueColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<VarEntry, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<VarEntry, String> event) {
                // The edited row is found by its index in the table's item list, and the row's
                // VarEntry turns the new text into an Integer before it replaces the map entry
                // under that row's name.
                VarEntry var = event.getTableView().getItems().get(event.getTablePosition().getRow());

                Integer realValue = var.getRealValue(event.getNewValue());
                envData.put(var.getName(), realValue);
            }
        });


        addVarButton.setOnAction(event -> {
            Dialog<Void> dialog = new Dialog<>();
            dialog.setTitle("New Variable");


            ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().setAll(okButtonType);

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 40, 10, 20));

            //fields
            TextField nameField = new TextField();
            nameField.setText("");

            TextField valueField = new TextField();
            valueField.setText("");
            // Text that is not all digits is rolled back to the previous text, so a minus sign or
            // a letter never appears; the value can only be empty or a non-negative decimal.
            valueField.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (!newValue.matches("\\d*")) {
                        valueField.setText(oldValue);
                    }
                }
            });

            //add them to pane
            grid.add(new Label("Name: "), 0, 0);
            grid.add(nameField, 1, 0);
            grid.add(new Label("Value: "), 0, 1);
            grid.add(valueField, 1, 1);

            dialog.getDialogPane().setContent(grid);

            // Request focus on the name field by default.
            Platform.runLater(() -> nameField.requestFocus());

            // Add the new variable when the OK button is clicked.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == okButtonType) {
                    String name = nameField.getText();
                    String value = valueField.getText();
                    // A name already present adds a second row, while envData keeps one entry
                    // holding the new value. Empty text, or a number above Integer.MAX_VALUE,
                    // adds nothing.
                    try {
                        envData.put(name, Integer.parseInt(value));
                        varsData.add(new VarEntry(name, value));
                    } catch (NumberFormatException e) {
                    }
                }
                // The dialog has no result; the OK case has already applied its change to envData
                // and varsData.
                return null;
            });

            // Blocks until the dialog closes; the focus request queued above runs once the dialog
            // is on screen.
            dialog.showAndWait();
        });

        varsTable.setItems(varsData);
        varsTable.getColumns().addAll(nameColumn, valueColumn);
    }

    /**
     * Adds ten rows, var0 to var9 with values 0 to 9, to the table only and not to envData.
     */
    private void addFakeVars() {
        for (int i = 0; i < 10; i++) {
            varsData.add(new VarEntry("var" + i, String.valueOf(i)));
        }
    }
}
