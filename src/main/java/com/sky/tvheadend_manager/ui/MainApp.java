package com.sky.tvheadend_manager.ui;

import com.google.gson.Gson;
import com.sky.tvheadend_manager.ChannelConfig;
import com.sky.tvheadend_manager.Settings;
import com.sky.tvheadend_manager.Tag;
import com.sky.tvheadend_manager.TvheadendInfos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * JavaFX entry point. Builds the main window, loads the channel view and applies the settings
 * saved in tvheadend.conf.
 */
public class MainApp extends Application 
{

	protected Stage primaryStage;
	private BorderPane rootLayout;
	private ChannelListViewController channelController;
	@Override
	public void start(Stage primaryStage) 
	{
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle("TvHeadEnd Manager");
        // Closing the main window exits the JavaFX platform, so any open dialogs close too.
        primaryStage.setOnCloseRequest(event -> {
            Platform.exit();
        });

		// The root layout must exist before showChannels places the channel view in its center.
		initRootLayout();
		
		showChannels();
		
		TvheadendInfos infos = TvheadendInfos.getInstance();
		
		// Relative to the working directory. This is the file PreferenceDialogController writes.
		File setting_file = new File("tvheadend.conf");
		if(setting_file.exists())
		{
			try {
				FileReader reader = new FileReader(setting_file, Charset.forName("UTF-8"));
				StringBuilder stB = new StringBuilder();
				char[] cbuf = new char[1024];
				Settings setting;
				int read;
				// Only the chars actually read are appended, so a short final read adds no stale
				// buffer contents.
				while((read = reader.read(cbuf))!= -1)
				{
					stB.append(cbuf, 0, read);
				}
				reader.close();
				// Folder and server are applied only after the channel view already exists.
				setting = new Gson().fromJson(stB.toString().trim(), Settings.class);
				infos.setTvheadendFolder(setting.getFolder());
				infos.setTvheadendServer(setting.getServer());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
	}
	
    public void initRootLayout() {
    	try {
    		// Load root layout from fxml file.
    		FXMLLoader loader = new FXMLLoader();
    		loader.setLocation(MainApp.class.getResource("RootLayout.fxml"));
    		this.rootLayout = loader.load();

    		// Show the scene containing the root layout.
    		RootLayoutController controller = loader.getController();
    		controller.setMainApp(this);
			Scene scene = new Scene(rootLayout);
			primaryStage.setScene(scene);
    		primaryStage.show();
    		// Shortcuts on the main scene: P plays the stream, DELETE removes the service from its
    		// tag, E edits the selection. Each one checks channelController because it is null if
    		// loading the channel view failed.
    		scene.addEventHandler(KeyEvent.KEY_PRESSED, (key) ->{
				if(key.getCode() == KeyCode.P)
				{
					if(this.channelController != null)
					{
						this.channelController.playStream();
					}
				}
				else if( key.getCode() == KeyCode.DELETE)
				{
					if(this.channelController != null)
					{
						this.channelController.removeServiceFromTag();
					}
				}
				else if( key.getCode() == KeyCode.E)
				{
					if(this.channelController != null)
					{
						this.channelController.editSelection();
					}
				}

			});

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showChannels() {
        try {
            // Load channels overview.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("ChannelsView.fxml"));
            AnchorPane channelsView = loader.load();

            // Set channels overview into the center of root layout.
            this.rootLayout.setCenter(channelsView);

            // Give the controller access to the main app.
            this.channelController = loader.getController();
            this.channelController.setMainApp(this);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * A null tag opens the dialog in create mode. Always returns false, whatever the user did.
	 */
	public boolean showTagEditDialog(Tag tag) 
	{
        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("TagEditDialog.fxml"));
            AnchorPane page = loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            if(tag != null)
            {
            	dialogStage.setTitle("Edit " + tag.toString());
            }
            else
            {
            	dialogStage.setTitle("Create New tag");
            }
            // WINDOW_MODAL with the primary stage as owner blocks input to the main window until
            // the dialog closes. Modality must be set before the stage is shown.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(this.primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set the tag into the controller.
            EditTagDialogController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            controller.setTag(tag);

            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();
        } catch (IOException e) {
            // Exception gets thrown if the fxml file could not be loaded
            e.printStackTrace();
        }
        return false;
	}

	public void showPreferenceDialog() {
        // Load the fxml file and create a new stage for the popup dialog.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(MainApp.class.getResource("preference.fxml"));
        AnchorPane page;
		try {
			page = loader.load();
	        // Create the dialog Stage.
	        Stage dialogStage = new Stage();
	        dialogStage.setTitle("Preference");
	        dialogStage.initModality(Modality.WINDOW_MODAL);
	        dialogStage.initOwner(this.primaryStage);
	        Scene scene = new Scene(page);
	        dialogStage.setScene(scene);
	
	        // Give the controller the stage, the main app and the current settings.
	        PreferenceDialogController controller = loader.getController();
	        // The main app must be set before the user presses Choose, because the directory
	        // chooser uses its primary stage as owner.
	        controller.setDialogStage(dialogStage);
	        controller.setMainApp(this);
	        controller.setInfos();
	
	        // Show the dialog and wait until the user closes it
	        dialogStage.showAndWait();
		        
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}

	/**
	 * Opens the channel editor for one or several selected configs and blocks until it closes.
	 */
	public void showEditChannel(ArrayList<ChannelConfig> chConfig) 
	{
        // Load the fxml file and create a new stage for the popup dialog.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(MainApp.class.getResource("EditChannel.fxml"));
        AnchorPane page;
		try {
			page = loader.load();
	        // Create the dialog Stage.
	        Stage dialogStage = new Stage();
	        dialogStage.setTitle("Edit");
	        dialogStage.initModality(Modality.WINDOW_MODAL);
	        dialogStage.initOwner(this.primaryStage);
	        Scene scene = new Scene(page);
	        dialogStage.setScene(scene);
	
	        // Set the channel configs into the controller.
	        EditChannelController controller = loader.getController();
	        controller.setMainApp(this);
	        // This is called after load, because it fills controls that FXML injects during
	        // loading.
	        controller.setChannelConfig(chConfig);
	
	        // Show the dialog and wait until the user closes it
	        dialogStage.showAndWait();
		        
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void main(String[] args) {
		launch(args);
	}
	
}
