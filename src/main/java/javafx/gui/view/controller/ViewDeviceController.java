/*
 * Shows a live view of a remote model: a Swing panel of its templates embedded in a JavaFX pane,
 * plus trees of global, environment and per-template variables. The stage and RemoteGoalManager
 * must be supplied through setStage and setGoalManager before setModel is called. setModel chains
 * requests: first the model repository, then the active model key, after which the template tabs
 * are built and handlers for data and transition updates are installed. Swing work runs through
 * SwingUtilities.invokeLater and JavaFX work through Platform.runLater. rootItems links each
 * incoming section id to the tree it refreshes, and envData keeps the latest environment values
 * for the edit dialog.
 */
package javafx.gui.view.controller;

import elteto.goalmanagement.mape.k.ModelRepository;
import elteto.taskgraph.TaskGraphInterpreter;

import com.google.gson.internal.LinkedTreeMap;

import gui.GUI;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.gui.MainApplication;
import javafx.gui.utility.RemoteGoalManager;
import javafx.gui.utility.TemplateData;
import javafx.gui.utility.TransitionData;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ViewDeviceController implements Initializable
{	
	/**
	 * Its root is registered in rootItems under the global section id, so global data updates fill
	 * this tree.
	 */
	@FXML
	TreeView<String> globalsTreeView;
	/**
	 * Its root is keyed in rootItems by the temporary section id; setGoalManager gives it the
	 * context menu that opens the edit dialog.
	 */
	@FXML
	TreeView<String> envTreeView;
	@FXML
	TabPane templatesTabPane;
	/**
	 * Read on every data update, so a changed filter takes effect only when the next update
	 * arrives.
	 */
	@FXML
	TextField filterTextField;

	@FXML
	AnchorPane modelPane;
	
	private ModelRepository modelRepository;
		
	private Stage stage;
	
	/**
	 * Set from each active model key received and used as the window title.
	 */
	private String activeModel;
	
	private RemoteGoalManager goalManager;
	// mapping from key = template id to value = root tree item
	private Map<Integer, TreeItem<String>> rootItems = new HashMap<>();
	/**
	 * Environment variable names mapped to integer values, replaced by a new map on each
	 * temporary-section update.
	 */
	private HashMap<String, Integer> envData = new HashMap<>();
	
	/**
	 * Empty; the views are wired later by setGoalManager, setModel and setTemplates.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources)
	{		
	}
	
	/**
	 * Display active model if it exists.
	 */
	public void setModel()
	{
		// Anchored to all four edges so the embedded Swing content fills modelPane; its content is
		// set only once a model with content arrives.
		SwingNode swingNode = new SwingNode();
		AnchorPane.setLeftAnchor(swingNode, 0.0);
		AnchorPane.setRightAnchor(swingNode, 0.0);
		AnchorPane.setTopAnchor(swingNode, 0.0);
		AnchorPane.setBottomAnchor(swingNode, 0.0);
		modelPane.getChildren().add(swingNode);
		// The handler is assigned before getModelRepository is called, so the reply finds it in
		// place; on receipt it stores the repository on the FX thread and then requests the active
		// model key.
		goalManager.modelRepositoryHandler = (Object object) -> {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					modelRepository = (ModelRepository) object;
					// activeModel is updated for every key, but a key with no content in the
					// repository builds nothing and leaves the previous view in place.
					goalManager.activeModelKeyHandler = (Object obj) -> {	
						String key = (String) obj;
						activeModel = key;
						String modelContent = modelRepository.get(key);
						if (modelContent != null)
						{
							GUI uppaalGui = new GUI();					
							uppaalGui.setUppaalModel(modelContent);
							// set template tabs
							setTemplates(uppaalGui.getInstances());						
							// Swing components are created and attached on the Swing event thread;
							// the unit increment of 50 sets how far each arrow or wheel step
							// scrolls.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									JPanel templatesPanel = uppaalGui.getTemplatesPanel();
									JScrollPane scrollPane = new JScrollPane();
									scrollPane.getVerticalScrollBar().setUnitIncrement(50);
									scrollPane.getHorizontalScrollBar().setUnitIncrement(50);
									scrollPane.setViewportView(templatesPanel);
									swingNode.setContent(scrollPane);
								}
							});				
							
							// Installed only after a model is shown, so each transition moves the
							// current-location mark of the given template in this GUI instance.
							goalManager.transitionHandler = (Object ob) ->  {
								TransitionData transition =  (TransitionData) ob;
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										uppaalGui.updateCurrentLocation(transition.templateId, transition.locationId);
									}
								});	
							};
						}
					};
					// Requested only after the key handler above is assigned.
					goalManager.getActiveModelKey();				
				}
			});	
		};	
		goalManager.getModelRepository();
	}
	
	/**
	 * Create a tab for each template in the active model and a tree view within the tab for viewing local
	 * variables.
	 * 
	 * @param instances The names of the templates.
	 */
	private void setTemplates(HashMap<Integer, String> instances)
	{
		// Runs on the FX thread and needs setStage to have been called, since it sets the stage
		// title.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {	
				stage.setTitle(activeModel);
				// remove the template tabs of a previous model, keeping the first two tabs
				if (templatesTabPane.getTabs().size() > 2)
					templatesTabPane.getTabs().remove(2, templatesTabPane.getTabs().size());
				// create globals tree view
				TreeItem<String> globalsRootItem = new TreeItem<String>();
				globalsRootItem.setExpanded(true);
				globalsTreeView.setRoot(globalsRootItem);
				globalsTreeView.setShowRoot(false);
				// Section ids share the rootItems map with template ids, so one data handler can
				// refresh globals, environment and templates alike.
				rootItems.put(TaskGraphInterpreter.GLOBAL_SECTION, globalsRootItem);
				// create environment variables tree view
				TreeItem<String> envRootItem = new TreeItem<String>();
				envRootItem.setExpanded(true);
				envTreeView.setRoot(envRootItem);
				envTreeView.setShowRoot(false);
				rootItems.put(TaskGraphInterpreter.TEMPORARY_SECTION, envRootItem);
				// create a tab for each template
				instances.keySet().forEach((key) -> {
					Tab tab = new Tab();
					tab.setText(instances.get(key));
					templatesTabPane.getTabs().add(tab);
					TreeView<String> treeView = new TreeView<String>();
					tab.setContent(treeView);
					TreeItem<String> rootItem = new TreeItem<String>();
					rootItem.setExpanded(true);
					treeView.setRoot(rootItem);
					treeView.setShowRoot(false);
					// Registering each tab's root by template id lets the data handler find the
					// tree to refresh.
					rootItems.put(key, rootItem);
				});
				// updated local variables when an update is received                                     
				goalManager.dataHandler = (Object object) -> {
					// Each update replaces the whole content of one tree, chosen by the incoming
					// id.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							TemplateData template = (TemplateData) object;
							TreeItem<String> rootItem = rootItems.get(template.id);
							if (template.id == TaskGraphInterpreter.TEMPORARY_SECTION)
							{
								// Rebuilt from scratch by reading each entry's nested value.value,
								// which is cast to Double; intValue truncates, so 3.7 becomes 3.
								envData = new HashMap<>();
								template.data.keySet().forEach((key2) -> {									
									Double value = (Double) ((com.google.gson.internal.LinkedTreeMap)((com.google.gson.internal.LinkedTreeMap) template.data.get(key2)).get("value")).get("value");
									envData.put(key2, value.intValue());								
								});
								
							}
							// Cleared first so the tree shows only this update's entries.
							if (rootItem != null && rootItem.getChildren() != null)
								rootItem.getChildren().clear();
							template.data.keySet().forEach((key2) -> {
								Object value = template.data.get(key2);
								// filter tree node
								String filter = filterTextField.getText();	
								// Prefix match ignoring case: filter "sp" keeps speed and SPEED
								// but drops maxSpeed.
								if (filter.isEmpty() || !filter.isEmpty() && key2.toLowerCase().startsWith(filter.toLowerCase()))
								{							
									if (value instanceof LinkedTreeMap)
									{
										@SuppressWarnings("unchecked")
										LinkedTreeMap<String, Object> childrenData = (LinkedTreeMap<String, Object>)value;
										// A single-entry map keyed "value" is unwrapped, so
										// {value:{value:5}} shows as "name=5"; any other
										// single-entry map, a one-field struct, is a node of its own.
										if (childrenData.size() == 1)
										{
											// Example: {value:{a:…,b:…}} has no inner value key,
											// so it becomes a subtree labelled with the entry name
											// holding children a and b.
											if (childrenData.containsKey("value"))
											{
												Object obj = childrenData.get("value");
												if (obj instanceof LinkedTreeMap)
												{
													@SuppressWarnings("unchecked")
													LinkedTreeMap<String, Object> tempData = (LinkedTreeMap<String, Object>)obj;
													if (tempData.containsKey("value"))
														rootItem.getChildren().add(new TreeItem<String>(key2 + "=" + tempData.get("value")));
													else
														rootItem.getChildren().add(createNode(key2, tempData));
												}
												else
													rootItem.getChildren().add(new TreeItem<String>(key2 + "=" + obj));
											}
											else
												rootItem.getChildren().add(createNode(key2, childrenData));
										}
										else
											rootItem.getChildren().add(createNode(key2, childrenData));							
									}
									else
										rootItem.getChildren().add(new TreeItem<String>(key2 + "=" + value));
								}
							});
						}
					});
				};				
			}
		});
	}
	
	/**
	 * Must be called before setModel, since setTemplates titles this stage and the edit dialog is
	 * owned by it.
	 */
	public void setStage(Stage stage)
	{
		this.stage = stage;
	}
	
	public void setGoalManager(RemoteGoalManager goalManager)
	{
		this.goalManager = goalManager;
		// Requires FXML injection to have run, since the menu is attached to envTreeView.
		ContextMenu contextMenu = new ContextMenu();
		MenuItem item = new MenuItem("Edit Variables");
		item.setOnAction((event) -> {
			openEditVarsDialog(goalManager, event);
		});      
		contextMenu.getItems().add(item);
		envTreeView.setContextMenu(contextMenu);
	}	
	
	/**
	 * Create a tree for viewing the specified data.
	 * 
	 * @param name The name of the data item.
	 * @param data The data item.
	 * @return The root tree item.
	 */
	public TreeItem<String> createNode(String name, LinkedTreeMap<String, Object> data)
	{
		// Builds the subtree recursively with the same unwrapping as the data handler: a map
		// holding only a value key collapses to key=value, other maps recurse, and plain values
		// become key=value leaves; an empty map yields a leaf labelled with name alone.
		TreeItem<String> rootItem = new TreeItem<String>(name);
		data.keySet().forEach((key) -> {
			Object value = data.get(key);
			if (value instanceof LinkedTreeMap)
			{
				@SuppressWarnings("unchecked")
				LinkedTreeMap<String, Object> childrenData = (LinkedTreeMap<String, Object>)value;
				if (childrenData.size() == 1)
				{
					if (childrenData.containsKey("value"))
					{
						Object obj = childrenData.get("value");
						if (obj instanceof LinkedTreeMap)
						{
							@SuppressWarnings("unchecked")
							LinkedTreeMap<String, Object> tempData = (LinkedTreeMap<String, Object>)obj;
							if (tempData.containsKey("value"))
								rootItem.getChildren().add(new TreeItem<String>(key + "=" + tempData.get("value")));
							else
								rootItem.getChildren().add(createNode(key, tempData));
						}
						else
							rootItem.getChildren().add(new TreeItem<String>(key + "=" + obj));
					}
					else
						rootItem.getChildren().add(createNode(key, childrenData));
				}
				else
					rootItem.getChildren().add(createNode(key, childrenData));							
			}
			else
				rootItem.getChildren().add(new TreeItem<String>(key + "=" + value));
		});
		// Expanded so nested values are visible without clicking.
		rootItem.setExpanded(true);
		return rootItem;
	}
	
	/**
	 * Open dialog to edit the environment variables.
	 */
	private void openEditVarsDialog(RemoteGoalManager manager, ActionEvent event)
	{
		// Any failure loading the FXML, controller or stylesheet is printed and no dialog opens.
		try {			
			FXMLLoader loader = new FXMLLoader();
	        loader.setLocation(MainApplication.class.getResource("view/EditVarsDialog.fxml"));
			AnchorPane pane = loader.load();
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Edit Variables");			
			EditVarsController controller = loader.getController();
			// The dialog gets the map currently held in envData; later updates assign a new map to
			// the field rather than changing this one.
			controller.initialize(manager, dialogStage, envData);
			Scene dialogScene = new Scene(pane);
			dialogScene.getStylesheets().add(MainApplication.class.getResource("view/application.css").toExternalForm());
			// Owned by the main stage, so it stays in front of that window.
			dialogStage.initOwner(stage);
	        dialogStage.setScene(dialogScene);	        
	        dialogStage.show();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
