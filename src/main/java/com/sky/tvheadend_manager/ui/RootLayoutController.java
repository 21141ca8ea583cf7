package com.sky.tvheadend_manager.ui;

import javafx.fxml.FXML;

/**
 * Controller of the root layout and its menu bar.
 */
public class RootLayoutController {

	private MainApp mainApp;

	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * File menu, Preference item.
	 */
	@FXML
	private void handlePreference() {
		this.mainApp.showPreferenceDialog();
	}
}
