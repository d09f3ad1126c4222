package javafx.gui.utility;

/**
 * A TRANSITION notice: the instance and the XML id of its current location.
 */
public class TransitionData {
    public int templateId;
    public String locationId;

    public TransitionData(int templateId, String locationId) {
        this.templateId = templateId;
        this.locationId = locationId;
    }
}
