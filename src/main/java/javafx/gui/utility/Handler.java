package javafx.gui.utility;

/**
 * Receives one kind of reply from a RemoteGoalManager.
 */
public interface Handler {
    void handle(Object object);
}
