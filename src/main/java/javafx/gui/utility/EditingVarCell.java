/*
 * Shows a variable's value as text in a table cell and, while editing, swaps in one text field
 * that is created once and reused, where Enter commits the text; cancelEdit and updateItem put the
 * plain text back.
 */
package javafx.gui.utility;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

/**
 * A table cell edited in a text field; Enter commits the text.
 */
public class EditingVarCell extends TableCell<VarEntry, String> {
    private TextField textField;

    @Override
    public void startEdit() {
        super.startEdit();
        // The base startEdit can decline, leaving isEditing false, and then the cell keeps showing
        // its text.
        if (!isEditing()) return;
        if (textField == null) {
            textField = new TextField();
            // The text field's action is Enter.
            textField.setOnAction(event -> commitEdit(textField.getText()));
        }
        textField.setText(getItem());
        setText(null);
        setGraphic(textField);
        // Selecting the old text lets typing replace it at once.
        textField.selectAll();
        textField.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem());
        setGraphic(null);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            // Items refreshed in the middle of an edit go into the field, not the label.
            textField.setText(item);
            setText(null);
            setGraphic(textField);
        } else {
            setText(item);
            setGraphic(null);
        }
    }
}
