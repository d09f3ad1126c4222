package javafx.gui;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.gui.view.controller.ApplicationController;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Starts the client: the main window lists the devices and their goal trees.
 */
public class MainApplication extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(MainApplication.class.getResource("view/MainView.fxml"));
        AnchorPane pane = loader.load();

        ApplicationController controller = loader.getController();
        controller.setStage(primaryStage);

        Scene scene = new Scene(pane);
        scene.getStylesheets().add(MainApplication.class.getResource("view/application.css").toExternalForm());
        primaryStage.setTitle("Goal Manager Client");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * The devices' reader threads keep running after the last window closes, so closing ends the
     * program.
     */
    @Override
    public void stop() {
        System.exit(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
