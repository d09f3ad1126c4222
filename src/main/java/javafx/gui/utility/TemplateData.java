package javafx.gui.utility;

import java.util.Map;

/**
 * A DATA notice: the variables of one heap section (0 globals, -2 environment, or an instance id).
 */
public class TemplateData {
    public int id;
    public Map<String, Object> data;

    public TemplateData(int id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }
}
