/*
 * Controller for the tag dialog. setTag copies an existing tag's fields into the controls.
 * saveClicked reads only the name field: a non-empty name is passed to ChannelsManager.createTag
 * and the dialog closes; an empty name brings up an error alert owned by the dialog.
 */
package com.sky.tvheadend_manager.ui;

import com.sky.tvheadend_manager.ChannelsManager;
import com.sky.tvheadend_manager.Tag;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class EditTagDialogController 
{

	@FXML
	CheckBox enabled;
	@FXML
	TextField index;
	@FXML
	TextField name;
	@FXML
	CheckBox internal;
	@FXML
	CheckBox private_bool;
	@FXML
	TextField icon;
	@FXML
	CheckBox title_icon;
	@FXML
	TextField comment;
	/**
	 * Set through setDialogStage before any save. It is used both to close the dialog and to own
	 * the alert.
	 */
	Stage dialogStage;
	
    @FXML
    private void initialize() {
    	
    }

	public void setDialogStage(Stage dialog) {
		this.dialogStage = dialog;
		
	}

	public void setTag(Tag tag) {
		// A null tag leaves every control at its FXML default, which is the create-new case.
		if(tag != null)
		{
			this.enabled.setSelected(tag.isEnabled());
			this.index.setText(String.valueOf(tag.getIndex()));
			this.name.setText(tag.getName());
			this.internal.setSelected(tag.isInternal());
			this.private_bool.setSelected(tag.isPrivate_bool());
			this.icon.setText(tag.getIcon());
			this.title_icon.setSelected(tag.isTitle_icon());
			this.comment.setText(tag.getComment());
		}
		
	}
	
	@FXML
	public void saveClicked()
	{
		// Whitespace-only names pass, because only the length is checked.
		if(this.name.getText() != null && this.name.getText().length() > 0)
		{
			ChannelsManager.createTag(this.name.getText());
			this.dialogStage.close();
		}
		else
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.initOwner(this.dialogStage);
			alert.setTitle("Invalid Fields");
			alert.setHeaderText("Please correct invalid fields");
			alert.setContentText("Name invalid");
			alert.showAndWait();
		}
	}

}
