package javafx.gui.utility;

import elteto.goalmanagement.Goal;

import javafx.scene.control.TreeItem;

/**
 * A node of the goal tree: a device's root (isDevice) or a goal, with its sub goals as children.
 * Each item keeps the goal manager of the device it belongs to.
 */
public class GoalTreeItem extends TreeItem<Goal> {
    private RemoteGoalManager goalManager;
    private boolean device;

    public GoalTreeItem(RemoteGoalManager goalManager, Goal goal, boolean device) {
        super(goal);
        this.goalManager = goalManager;
        this.device = device;
        setExpanded(true);
        if (!device) {
            goal.getSubGoals().forEach(subGoal -> getChildren().add(new GoalTreeItem(goalManager, subGoal)));
        }
    }

    public GoalTreeItem(RemoteGoalManager goalManager, Goal goal) {
        this(goalManager, goal, false);
    }

    public RemoteGoalManager getGoalManager() {
        return goalManager;
    }

    public boolean isDevice() {
        return device;
    }
}
