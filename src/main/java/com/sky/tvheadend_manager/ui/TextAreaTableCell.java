/*
 * Shows String table cells in a read-only, wrapping TextArea, one area per cell; forTableColumn
 * serves as a column's cell factory, and updateItem attaches or removes the area as JavaFX reuses
 * cells.
 */
package com.sky.tvheadend_manager.ui;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.util.Callback;

/**
 * A read-only table cell that shows its text in a wrapped TextArea.
 */
public class TextAreaTableCell<S> extends TableCell<S, String> {

	private final TextArea textArea = new TextArea();

	public TextAreaTableCell() {
		textArea.setEditable(false);
		textArea.setWrapText(true);
		textArea.setPrefRowCount(2);
	}

	public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
		return column -> new TextAreaTableCell<S>();
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		// A reused cell on an empty or null row drops the area, or its old text would stay on
		// screen.
		if (empty || item == null) {
			setGraphic(null);
		} else {
			textArea.setText(item);
			setGraphic(textArea);
		}
	}
}
