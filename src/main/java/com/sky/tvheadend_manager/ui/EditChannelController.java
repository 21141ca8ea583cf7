/*
 * Controller for the channel edit dialog. initialize fills the tag picker with every tag name from
 * TvheadendInfos and wires the save button. setChannelConfig must be called before save is
 * pressed. With one channel, the number, name and current tags are shown, and on save the number
 * and tags are written back. With several channels, only the typed number is applied and the tag
 * picker is hidden. Each config is handed to ChannelsManager.addChannel, then the window closes.
 */
package com.sky.tvheadend_manager.ui;

import com.sky.tvheadend_manager.ChannelConfig;
import com.sky.tvheadend_manager.ChannelsManager;
import com.sky.tvheadend_manager.Muxes;
import com.sky.tvheadend_manager.Tag;
import com.sky.tvheadend_manager.TvheadendInfos;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.controlsfx.control.ListSelectionView;

public class EditChannelController {

    @FXML
    private ListSelectionView<String> tagSelected;
    @FXML
    private TextField numberChannel;
    @FXML
    private Button save;
    @FXML
    private TextField nameChannel;
	/**
	 * Stays null until setChannelConfig runs; the save handler reads it.
	 */
	private ArrayList<ChannelConfig> chConfigs;
	private MainApp mainApp;
    
    @FXML
    private void initialize() {
    	TvheadendInfos infos = TvheadendInfos.getInstance();
    	ObservableList<String> tagsObs = FXCollections.observableArrayList();
    	for(Tag tag:infos.getTagList().values())
    	{
    		tagsObs.add(tag.getName());
    	}
    	this.tagSelected.getSourceItems().addAll(tagsObs);
    	
        	save.setOnAction(event -> {
        	
        		// Throws NumberFormatException on empty or non-numeric text. In multi-channel mode
        		// the field starts empty with only a prompt, so a number must be typed first.
        		int number = Integer.parseInt(this.numberChannel.getText());
        		if(chConfigs.size() == 1)
        		{
        			ChannelConfig ch_conf = chConfigs.get(0);
        			ch_conf.setNumber(number);
        			// The channel's tag list is cleared in place and rebuilt from the chosen
        			// names, each mapped to its UUID. Names that getTagByName cannot resolve are
        			// dropped.
        			ArrayList<String> chTag = ch_conf.getTags();
        			chTag.clear();
        			for(String name:tagSelected.getTargetItems())
        			{
        				Tag tag = infos.getTagByName(name);
        				if(tag != null)
        					chTag.add(tag.getTagUUID());
        			}
        			ChannelsManager.addChannel(ch_conf);
        		}
        		else
        		{
        			// Tags are left as they were. Every selected channel gets the same number:
        			// three channels saved with 5 typed all get 5.
        			for(ChannelConfig ch_conf:chConfigs)
        			{
            			ch_conf.setNumber(number);
            			ChannelsManager.addChannel(ch_conf);
        			}
        		}
        	
        		Stage stage = (Stage)save.getScene().getWindow();
        		stage.close();
        	}); 

    }
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
		
	}
	/**
	 * Call after the FXML load so the injected fields exist. The channel name comes only from the
	 * first service UUID, so a config with no services fails on get(0).
	 */
	public void setChannelConfig(ArrayList<ChannelConfig> channelConfig) {
		this.chConfigs = channelConfig;
		if(chConfigs.size() == 1)
		{
			ChannelConfig ch_conf = channelConfig.get(0);
			this.numberChannel.setText(String.valueOf(ch_conf.getNumber()));
			TvheadendInfos infos = TvheadendInfos.getInstance();
			String servUUID = ch_conf.getServices().get(0);
			Muxes.ServiceInfo serv = infos.findServiceInfos(servUUID);
			if(serv != null)
				this.nameChannel.setText(serv.getSvcname());
			
			for(String tagUUID:ch_conf.getTags())
			{
				Tag tag = infos.getTag(tagUUID);
				if(tag!= null)
				{
					// Each tag is moved from the source list to the target list, so it does not
					// show on both sides.
					String tagName = infos.findTagName(tag.getTagUUID());
					tagSelected.getSourceItems().remove(tagName);
		    		tagSelected.getTargetItems().add(tagName);
				}
			}
		}
		else
		{
			this.numberChannel.setPromptText("multiple");
			this.nameChannel.setPromptText("multiples");
			// setManaged(false) also takes the hidden picker out of the layout, so it leaves no
			// empty space.
			tagSelected.setVisible(false);
			tagSelected.setManaged(false);
		}
		
	}

}
