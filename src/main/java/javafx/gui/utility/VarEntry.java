package javafx.gui.utility;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the variables table: a variable's name and its value as text.
 */
public class VarEntry {
    private StringProperty name;
    private StringProperty value;

    public VarEntry(String name, String value) {
        this.name = new SimpleStringProperty(name);
        this.value = new SimpleStringProperty(value);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getValue() {
        return value.get();
    }

    public StringProperty valueProperty() {
        return value;
    }

    /**
     * Parses the edited text as the variable's integer value and keeps the text as the row's value.
     * Text that is not an integer throws NumberFormatException and the row keeps its old value.
     */
    public Integer getRealValue(String text) {
        Integer realValue = Integer.valueOf(text);
        value.set(text);
        return realValue;
    }
}
