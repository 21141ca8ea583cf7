/*
 * Preference dialog for the Tvheadend folder and server address. setInfos fills both fields from
 * the TvheadendInfos singleton. The choose button fills the folder field from a directory chooser.
 * The validate button saves both values as JSON to tvheadend.conf, copies them into the singleton
 * and closes the dialog. setMainApp and setDialogStage must be called before either button is
 * clicked.
 */
package com.sky.tvheadend_manager.ui;

import com.google.gson.Gson;
import com.sky.tvheadend_manager.Settings;
import com.sky.tvheadend_manager.TvheadendInfos;
import com.sky.tvheadend_manager.Utils;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class PreferenceDialogController {

	private MainApp mainApp;
	private Stage dialogStage;
	@FXML
	private TextField folder_tv;
	@FXML
	private Button button_Choose;
	@FXML
	private TextField server_address;
	@FXML
	private Button button_valide;

	public void setMainApp(MainApp mainApp) 
	{
		this.mainApp = mainApp;
	}
	
	@FXML
	private void initialize()
	{
		this.button_Choose.setOnAction( event -> {
			DirectoryChooser dirChooser = new DirectoryChooser();
			dirChooser.setTitle("Open Resource Folder");
			// The chooser is owned by the main window, so mainApp must already be set. Cancelling
			// returns null and leaves the field unchanged.
			File file = dirChooser.showDialog(this.mainApp.primaryStage);
			if(file != null)
			{
				this.folder_tv.setText(file.getAbsolutePath());
			}

			
		});
		this.button_valide.setOnAction(event -> {
			TvheadendInfos infos = TvheadendInfos.getInstance();
			Settings settings = new Settings();
			settings.setFolder(this.folder_tv.getText());
			settings.setServer(this.server_address.getText());
			
			// The relative name puts the file in the working directory, where MainApp.start looks
			// for it at launch. The boolean result is not checked here.
			Utils.writeJsonToFile(new Gson().toJson(settings), "tvheadend.conf");
			infos.setTvheadendServer(this.server_address.getText());
			infos.setTvheadendFolder(this.folder_tv.getText());
			this.dialogStage.close();
		});
	}

	public void setInfos() {
		TvheadendInfos infos = TvheadendInfos.getInstance();
		this.folder_tv.setText(infos.getTvheadendFolder());
		this.server_address.setText(infos.getTvheadendServer());
	}

	public void setDialogStage(Stage dialogStage) {
       this.dialogStage = dialogStage;
		
	}

}
