package javafx.gui.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a dialog returns: whether OK was pressed and the values of its fields, in order.
 */
public class DialogResult {
    private boolean ok = false;
    private List<String> values = new ArrayList<>();

    public void setOK() {
        ok = true;
    }

    public boolean isOK() {
        return ok;
    }

    public void addValues(String... values) {
        this.values.addAll(Arrays.asList(values));
    }

    public List<String> getValues() {
        return values;
    }
}
