/*
 * Drives the main window: a list of device rows, each bound to its own RemoteGoalManager, and a
 * goals tree with a hidden root. addDevice builds a row whose buttons connect, edit, delete and
 * view that device. A successful refresh adds the device's goal subtree under rootItem and its
 * pane to devices, whose user data carries the manager. An edit that changes the URL removes the
 * row and rebuilds it through addDevice at the same positions. The two update buttons open dialogs
 * that receive the shared rootItem or the devices list.
 */
package javafx.gui.view.controller;

import elteto.goalmanagement.Goal;
import elteto.goalmanagement.mape.k.GoalModel;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.gui.MainApplication;
import javafx.gui.utility.DialogResult;
import javafx.gui.utility.GoalTreeItem;
import javafx.gui.utility.RemoteGoalManager;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class ApplicationController implements Initializable {

	private Stage stage;
	
	@FXML ListView<AnchorPane> deviceListView;
	@FXML Button connectButton;
	@FXML Button updateGoalsButton;
	@FXML Button updateModelsButton;
	@FXML TreeView<Goal> goalsTreeView;
	

	/**
	 * Hidden root whose children are one top item per connected device; it also serves as the lock
	 * in each goal-model handler.
	 */
	TreeItem<Goal> rootItem = new TreeItem<>();
	
	/**
	 * Holds only panes of devices that have connected at least once, since panes are added on a
	 * successful refresh; the model dialog receives this list.
	 */
	private ObservableList<AnchorPane> devices = FXCollections.observableArrayList();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		goalsTreeView.setRoot(rootItem); 
		goalsTreeView.setShowRoot(false);

		initializeButtons();
    }
	
	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Adds two unconnected rows with the same address.
	 */
	public void createFakeDevice() {
		for(int i = 0; i < 2; i++) {
			addDevice("Device " + i, "localhost:9000", -1, -1);
		}
	}
	
	
	private void initializeButtons() {
		connectButton.setOnAction(event -> {
	   		// The URL is prefilled with host and colon, so only the port needs typing.
	   		DialogResult result = createDeviceDialog("Add Device", "Device", "localhost:");

	   		if(result.isOK()) {
	   			List<String> values = result.getValues();
		    	// Both indexes at -1 append the new row at the end.
		    	addDevice(values.get(0), values.get(1), -1, -1);

	   		}
		});

		
		updateGoalsButton.setOnAction(event -> {
	        try {
	            // Load the fxml file and create a new stage for the popup dialog.
	            FXMLLoader loader = new FXMLLoader();
	            loader.setLocation(MainApplication.class.getResource("view/UpdateGoalsDialog.fxml"));
	            AnchorPane pane = loader.load();
	
	            // Create the dialog Stage.
	            Stage dialogStage = new Stage();
	            dialogStage.setTitle("Update Goals");
	
	            
	            // Set the root goal into the controller.
	            UpdateGoalsController controller = loader.getController();
	            controller.setStage(dialogStage);
	            controller.setRootGoal(rootItem);
	            controller.setGoalsTreeView();
	
	            
	            Scene dialogScene = new Scene(pane);
	            dialogScene.getStylesheets().add(MainApplication.class.getResource("view/application.css").toExternalForm());
	            dialogStage.initOwner(stage);
	            dialogStage.setScene(dialogScene);
	            dialogStage.show();
	        } catch (Exception e) {
	           e.printStackTrace();
	        }
		});
	
		updateModelsButton.setOnAction(event -> {
			 try {
		            // Load the fxml file and create a new stage for the popup dialog.
		            FXMLLoader loader = new FXMLLoader();
		            loader.setLocation(MainApplication.class.getResource("view/UpdateModelsDialog.fxml"));
		            AnchorPane pane = loader.load();
		
		            // Create the dialog Stage.
		            Stage dialogStage = new Stage();
		            dialogStage.setTitle("Model Update Manager");
		
		            
		            // Set the stages and devices into the controller.
		            UpdateModelsController controller = loader.getController();
		            // The model dialog gets both the main window and its own stage.
		            controller.setStage(stage);
		            controller.setOwnStage(dialogStage);
		            controller.setDevices(devices);

		            
		            Scene dialogScene = new Scene(pane);
		            dialogScene.getStylesheets().add(MainApplication.class.getResource("view/application.css").toExternalForm());
		            dialogStage.initOwner(stage);
		            dialogStage.setScene(dialogScene);
		            dialogStage.show();
		        } catch (Exception e) {
		           e.printStackTrace();
		        }

		});

		
	}

	/**
	 * Returns a DialogResult marked OK, with the name and URL values in that order, only when the
	 * OK button ends the dialog.
	 */
	private DialogResult createDeviceDialog(String title, String name, String url) {
		// Create the custom dialog.
   		Dialog<DialogResult> dialog = new Dialog<>();
   		dialog.setTitle(title);

   		// Set the button types.
   		ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
   		dialog.getDialogPane().getButtonTypes().setAll(okButtonType);

   		// Create the Name and URL fields.
   		GridPane grid = new GridPane();
   		grid.setHgap(10);
   		grid.setVgap(10);
   		grid.setPadding(new Insets(20, 40, 10, 20));

   		TextField nameField = new TextField();
	   	nameField.setText(name);
   		TextField urlField = new TextField();
	   	urlField.setText(url);
   		
   		grid.add(new Label("Name: "), 0, 0);
   		grid.add(nameField, 1, 0);
   		grid.add(new Label("URL: "), 0, 1);
   		grid.add(urlField, 1, 1);
   		

	
   		dialog.getDialogPane().setContent(grid);

   		// Request focus on the Name field by default.
   		Platform.runLater(() -> nameField.requestFocus());

  
		   		// Convert the result to the entered name and URL when the OK button is clicked.
		   		dialog.setResultConverter(dialogButton -> {
	   		DialogResult result = new DialogResult();
			if (dialogButton == okButtonType) {
				result.setOK();
				result.addValues(nameField.getText(), urlField.getText());
			}
			return result;
   		});

   		return dialog.showAndWait().get();
   		
	}
	
	
	/**
	 * deviceIndex and itemIndex give the positions to restore after an edit; -1 means append at
	 * the end.
	 */
	public void addDevice(String name, String url, int deviceIndex, int itemIndex) {

		AnchorPane itemPane = new AnchorPane();
		
		RemoteGoalManager goalManager = new RemoteGoalManager(name, url);
		// The device's own top node, titled with its name; it joins the tree only after a
		// successful refresh.
		GoalTreeItem rootGoalItem = new GoalTreeItem(goalManager, new Goal(name, ""), true);

		// Runs on the reader thread, so the tree change is posted to the JavaFX thread. Each goal
		// model replaces the device's children with one item per goal.
		goalManager.goalModelHandler = (object)  -> { 
			GoalModel gm = (GoalModel)object;

			synchronized(rootItem) {	
				Platform.runLater( new Runnable () {
					@Override 
					public void run() { 
						rootGoalItem.getChildren().clear();
						gm.getGoals().forEach(goal -> rootGoalItem.getChildren().add(new GoalTreeItem(goalManager, goal)));
					} 
				} 
        	);
			}
		};
		
		AnchorPane devicePane = new AnchorPane();
		devicePane.setUserData(goalManager);
		
		
		// This label sits on devicePane, not in the row, but is still renamed on edit.
		Label label = new Label(name);
		devicePane.getChildren().add(label);

		Label nameLabel = new Label();
		nameLabel.setLayoutY(5);
		nameLabel.setText(name);

		Label urlLabel = new Label();
		urlLabel.setLayoutY(5);
		urlLabel.setText(url);
		
		
		Button editButton = new Button();
		editButton.setPrefWidth(32);
		editButton.setPrefHeight(32);
		editButton.setId("editDeviceButton");
		editButton.setOnAction(event -> {
	   		DialogResult result = createDeviceDialog("Edit Device", nameLabel.getText(), urlLabel.getText());

	   		if(result.isOK()) {
	   			List<String> values = result.getValues();
	   			String newName = values.get(0);
	   			String newUrl = values.get(1);
		    	
	   			nameLabel.setText(newName);
	   			rootGoalItem.getValue().setTitle(newName);
	   			// The tree item keeps the same Goal, so its cell is redrawn by hand.
	   			goalsTreeView.refresh();
	   			label.setText(newName);

	   			// URL Changed so we have to create a new RemoteGoalManager and GoalTreeItem
	   			if(!urlLabel.getText().equals(newUrl)) {
	   				// A device that never connected is not in devices, so this gives -1, and the
	   				// rebuilt device is appended on its next refresh.
	   				int temDeviceIndex = devices.indexOf(devicePane);
	   				int temItemIndex = deviceListView.getItems().indexOf(itemPane);
	   				
	   				deviceListView.getItems().remove(itemPane);
	   				devices.remove(devicePane);
	   				rootItem.getChildren().remove(rootGoalItem);
	   	
	   				// The rebuilt row has a new, unconnected manager, so it needs a refresh before
	   				// its goals return.
	   				addDevice(newName, newUrl, temDeviceIndex, temItemIndex);
	   			}
	   		}

		});
		

		Button deleteButton = new Button();
		deleteButton.setPrefWidth(32);
		deleteButton.setPrefHeight(32);
		deleteButton.setId("deleteButton");
		deleteButton.setOnAction(event -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Warning");
			alert.setHeaderText(null);
			alert.setContentText("Are you sure you want to delete this connection?");
			
			Optional<ButtonType> result = alert.showAndWait();
			// Deleting removes the row, the connected-device entry and the goal subtree; the
			// manager itself is not disposed.
			if (result.get() == ButtonType.OK){
				// ... user chose OK
				deviceListView.getItems().remove(itemPane);
				devices.remove(devicePane);
				rootItem.getChildren().remove(rootGoalItem);
				
			} else {
				alert.close();
			}
		});

		
		Button viewButton = new Button();
		// Enabled only after a successful refresh.
		viewButton.setDisable(true);
		viewButton.setPrefWidth(32);
		viewButton.setPrefHeight(32);
		viewButton.setId("viewButton");
		viewButton.setOnAction(event -> {
	        try {
	            // Load the fxml file and create a new stage for the popup dialog.
	            FXMLLoader loader = new FXMLLoader();
	            loader.setLocation(MainApplication.class.getResource("view/ViewDeviceDialog.fxml"));
	            AnchorPane pane = loader.load();
	
	            // Create the dialog Stage.
	            Stage dialogStage = new Stage();
	            
	            // Set the goal manager into the controller.
	            ViewDeviceController controller = loader.getController();
	            controller.setStage(dialogStage);
	            controller.setGoalManager(goalManager);
	            
	            // Setup Goal Info panel
	            controller.setModel();
	            
	            Scene dialogScene = new Scene(pane);
	            dialogScene.getStylesheets().add(MainApplication.class.getResource("view/application.css").toExternalForm());
	            dialogStage.initOwner(stage);
	            dialogStage.setScene(dialogScene);
	            dialogStage.show();
	        } catch (Exception e) {
	           e.printStackTrace();
	        }

			
		});

		Button refreshButton = new Button();
		refreshButton.setPrefWidth(32);
		refreshButton.setPrefHeight(32);
		refreshButton.setId("refreshButton");
		refreshButton.setOnAction(event -> {
			// Runs on the JavaFX thread and blocks it until the reader thread has started and the
			// startup requests are sent.
			boolean connected = goalManager.connect();
			
			if(connected) {
				
				// These checks keep a repeated refresh from adding the subtree or pane twice.
				if(!rootItem.getChildren().contains(rootGoalItem))
					rootItem.getChildren().add(rootGoalItem);
				
								
				if(!devices.contains(devicePane)) {
					// Restores the position captured when an edited device was rebuilt; devices
					// removed since then leave fewer places.
					if(deviceIndex != -1)
						devices.add(Math.min(deviceIndex, devices.size()), devicePane);
					else
						devices.add(devicePane);
				}
				
				viewButton.setDisable(false);
				
			} else {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle("Warning Dialog");
				alert.setHeaderText(null);
				alert.setContentText("Unable to connect: \"" + nameLabel.getText() + "\" at URL: \"" + urlLabel.getText() + "\"");
				
				alert.showAndWait();
				
				viewButton.setDisable(true);

			}
			
		});

		
		// The refresh button and both labels are anchored from the left; the edit, delete and view
		// buttons sit 40 pixels apart from the right edge.
		AnchorPane.setLeftAnchor(refreshButton, 10.0);
		
		AnchorPane.setLeftAnchor(nameLabel, 60.0);
		AnchorPane.setLeftAnchor(urlLabel, 180.0);

		AnchorPane.setRightAnchor(editButton, 90.0);
		AnchorPane.setRightAnchor(deleteButton, 50.0);
		AnchorPane.setRightAnchor(viewButton, 10.0);
		
		itemPane.getChildren().setAll(refreshButton, nameLabel, urlLabel, editButton, deleteButton, viewButton);
		// Puts a rebuilt row back at the place its predecessor had in the list.
		if(itemIndex != -1)
			deviceListView.getItems().add(itemIndex, itemPane);
		else
			deviceListView.getItems().add(itemPane);
		
	}
	
}
