/*
 * Backs the channel table screen: fills a multi-select table of services from the TvheadendInfos
 * singleton, grouped either by network or by tag, and lets the user filter, tag, edit and play
 * them. The controller registers one change listener on that singleton. Its callbacks rebuild the
 * tag and network side lists and refill the table. Selecting a network or tag switches tabMode,
 * which decides how the next mux change refills the table. The name, provider-id and unencrypted
 * filters swap the table's items for a filtered list and later restore noFilterChannel. Each
 * refill is wrapped in saveSorting/restoreSorting so the user's sort column survives. Dragging
 * rows onto the tag list stages their UUIDs in dragedServices; they are added to a tag when the
 * pointer enters a tag cell.
 */
package com.sky.tvheadend_manager.ui;

import com.sky.tvheadend_manager.ChannelConfig;
import com.sky.tvheadend_manager.ChannelsManager;
import com.sky.tvheadend_manager.Muxes;
import com.sky.tvheadend_manager.OSValidator;
import com.sky.tvheadend_manager.Tag;
import com.sky.tvheadend_manager.TvheadenInfosChangeListener;
import com.sky.tvheadend_manager.TvheadendFormatter;
import com.sky.tvheadend_manager.TvheadendInfos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.ListSelectionView;

/**
 * The controller for the channel list view.
 */
public class ChannelListViewController { 
	/**
	 * Its content is replaced by the VBox from updateTagTab. Other methods find the tag ListView
	 * as that VBox's first child.
	 */
	@FXML
	private TitledPane tagsList;
	
	/**
	 * Its content is replaced with a fresh ListView each time the network list changes.
	 */
	@FXML
	private TitledPane networksList;

	@FXML
	private TableView<Muxes.ServiceInfo> tabChannels;

	@FXML
	private TableColumn<Muxes.ServiceInfo, String> chNumberColumn, chNameColumn, chSysColumn, chFreqColumn, chTagsColumn;
	
	@FXML
	private TextField nameFilter, providerFiler;
	
	@FXML
	private CheckBox checkBoxUnencrypted;

	// Reference to the main application.
	private MainApp mainApp;
	
	/**
	 * The last unfiltered list shown in the table. Every filter falls back to it when cleared.
	 * Until a network, tag or mux refill has run it stays null.
	 */
	private ObservableList<Muxes.ServiceInfo> noFilterChannel;
	/**
	 * Service UUIDs taken from the last drop on the tag list. They stay here until the pointer
	 * enters a tag cell, which adds them to that tag and empties the list.
	 */
	private ArrayList<String> dragedServices = new ArrayList<String>();
	
	/**
	 * tabMode holds one of these two values. It starts in network mode and is switched by
	 * showTagChannels and showNetworksChannels.
	 */
	private static final String TAG_MODE = "tag";
	private static final String NETWORK_MODE = "net";
	private String tabMode = NETWORK_MODE;
	/**
	 * Name of the tag last shown. Mux and channel-config changes reuse it to refresh the table
	 * while in tag mode.
	 */
	private String currentTag;
	
	/**
	 * The first column of the table's sort order and its direction, as captured by saveSorting.
	 * Once captured they persist, so restoreSorting keeps reapplying them after later refills.
	 */
	private  TableColumn<Muxes.ServiceInfo, String> sortcolumn;
	private TableColumn.SortType sortType;
	
	/**
	 * True while the table shows a filtered list rather than noFilterChannel. filterByName only
	 * reverts to the unfiltered list when this is set.
	 */
	private boolean filter = false;

    /**
     * The constructor.
     * The constructor is called before the initialize() method.
     * 
     */
    public ChannelListViewController() {
    }

    /**
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.
     */
    @FXML
    private void initialize() {
    	// The singleton is captured as final so the listener and handler lambdas below can read
    	// it.
    	final TvheadendInfos infos = TvheadendInfos.getInstance();
    	
    	// The same menu is attached to the table and is also shown by hand on a secondary click in
    	// the click handler below.
    	ContextMenu contextMenu = new ContextMenu();
    	MenuItem ctx_edit = new MenuItem("Edit");
    	ctx_edit.setOnAction((ActionEvent event) -> { editSelection(); });
    	
    	MenuItem ctx_add = new MenuItem("Add");
    	ctx_add.setOnAction((ActionEvent event) -> { showTagSelectionDialog(); });
    	
    	MenuItem ctx_remove = new MenuItem("Remove");
    	ctx_remove.setOnAction((ActionEvent event) -> { removeServiceFromTag(); });
    	
    	MenuItem ctx_play = new MenuItem("Play");
    	ctx_play.setOnAction((ActionEvent event) -> { playStream(); });
    	
    	contextMenu.getItems().addAll(ctx_edit, ctx_add, ctx_remove,ctx_play);
    	
    	tabChannels.setContextMenu(contextMenu);
    	
        tabChannels.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Starting a drag puts the UUIDs of all selected rows on the dragboard as one
        // space-separated string. For example, rows with UUIDs a1 and b2 give "a1 b2", which the
        // tag list's drop handler splits back apart.
        tabChannels.setOnDragDetected(new EventHandler <MouseEvent>() {
            public void handle(MouseEvent event) {
                /* drag was detected, start a copy drag-and-drop gesture*/
            	System.out.println("drag detected ");
                Dragboard db = tabChannels.startDragAndDrop(TransferMode.COPY);
                
                /* put a string on dragboard */
                ClipboardContent content = new ClipboardContent();
                ArrayList<String> uuids = new ArrayList<String>();
                for(Muxes.ServiceInfo serv : tabChannels.getSelectionModel().getSelectedItems())
                	uuids.add(serv.getServiceUUID());
                content.putString(String.join(" ", uuids));
                db.setContent(content);
                
                event.consume();
            }
        });

    	// A primary double-click opens the JSON detail dialog for the selected row. A single
    	// click, or a double-click with no row selected, does nothing.
    	tabChannels.setOnMouseClicked(new EventHandler<MouseEvent>() {
    		@Override public void handle(MouseEvent mouseEvent) {
    			if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
    				if(mouseEvent.getClickCount() == 2 && tabChannels.getSelectionModel().getSelectedItem() != null){
    					showServiceInfoDialog(tabChannels.getSelectionModel().getSelectedItem());
    				}
    			}
    			else if(mouseEvent.getButton().equals(MouseButton.SECONDARY)){
    				contextMenu.show(tabChannels, mouseEvent.getScreenX(), mouseEvent.getScreenY());
    			}
    		}
    	});
        
        // The tag, network and mux callbacks post their work with Platform.runLater because they
        // touch scene nodes. onChannelConfigChanged calls showTagChannels directly on whichever
        // thread delivers the notification.
        infos.addTvheadendInfoChangedListener(new TvheadenInfosChangeListener() {
			public void onTagChanged() 
			{
				Platform.runLater(new Runnable() {
		        	public void run() {
		        		// A new ListView is built on every tag change and replaces the previous
		        		// one, so all handlers are attached again each time.
		        		ListView<String> listTag = new ListView<String>();
		        		ObservableList<String> data = FXCollections.observableArrayList();
		        		for(Tag tag : infos.getTagList().values())
		        			data.add(tag.toString());
		        		listTag.setItems(data);
		        		// Selecting a tag switches the table into tag mode for that tag.
		        		listTag.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> showTagChannels(newValue));
		        		listTag.setOnMouseClicked(event -> handleTagClick(event));
		        		listTag.setCellFactory((ListView<String> listView) -> {
		        		    ListCell<String> cell = new ListCell<String>(){
		    		            // Only non-null items set text. An emptied cell keeps whatever
		    		            // text it last had.
		    		            @Override protected void updateItem(String tagName, boolean b) {
		    		                super.updateItem(tagName, b);
		    		                if (tagName != null) {
		    		                    setText(tagName);
		    		                }
		    		            }
		    		        };

		        		    // Entering a cell completes a staged drop. Each UUID held in
		        		    // dragedServices is added to this cell's tag in UUID mode, and the
		        		    // list is then cleared. Entering a cell with nothing staged only
		        		    // clears an already empty list.
		        		    cell.setOnMouseEntered(new EventHandler<MouseEvent>() {
		        		        @Override public void handle(MouseEvent event) {
		        		        	String tagName = cell.getItem();
		        		        	if(tagName != null && !tagName.isEmpty()){
		        		        		for(String str : dragedServices){
		        		        			System.out.println(str);
		        		        			ChannelsManager.addChannel(str, tagName, ChannelsManager.UUID_MODE);
		        		        		}
		        		        	}
		        		        	dragedServices.clear();
		        		        }
		        		    });
		        		    return cell;
		        		});
		        		
		        		// The aqua background highlights the list while a drag is over it. The
		        		// exit handler clears it.
		        		listTag.setOnDragEntered(event -> {
		        			listTag.setStyle("-fx-background-color: aqua;");
		        		});

		        		listTag.setOnDragExited(event -> {
		        			listTag.setStyle("");
		        		});
		        		listTag.setOnDragOver(event -> {
		                    /* data is dragged over the target */
		                    /* accept it only if it has a string data */
		        			Dragboard db = event.getDragboard();
	                        if (db.hasString()) {
	                            /* allow for both copying and moving, whatever user chooses */
	                            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
	                        }
	                        
	                        event.consume();
		                });
		        		
		        		// A drop only stages the UUIDs. No tag is assigned until the mouse-entered
		        		// handler of a cell runs. Splitting on a single space reverses the join
		        		// done at drag start.
		        		listTag.setOnDragDropped(event -> {
		        		        /* data dropped */
		        		        /* if there is a string data on dragboard, read it and use it */
		        		        Dragboard db = event.getDragboard();
		        		        boolean success = false;
		        		        if (db.hasString()) {
		        		        	Collections.addAll(dragedServices, db.getString().split(" "));
		        		        	System.out.println( "Dropped: " + db.getString());
		        		            success = true;
		        		        }
		        		        /* let the source know whether the string was successfully 
		        		         * transferred and used */
		        		        event.setDropCompleted(success);
		        		        
		        		        event.consume();
		        		});
		        		// Wraps the new list together with the new and delete buttons and installs
		        		// it in the tags pane.
		        		updateTagTab(listTag);
		        	}

		        	// On a primary double-click, the tag with the list's selected name is looked
		        	// up and the edit dialog is opened for it.
		        	private void handleTagClick(MouseEvent mouseEvent) {
		        		if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
		        			if(mouseEvent.getClickCount() == 2){
		        				TvheadendInfos infos = TvheadendInfos.getInstance();
		        				Tag tag = infos.getTagByName(((ListView<String>)mouseEvent.getSource()).getSelectionModel().getSelectedItem());
		        				ChannelListViewController.this.mainApp.showTagEditDialog(tag);
		        			}
		        		}
		        	}
		        });
			}

			public void onNetworksChanged() 
			{
				Platform.runLater(new Runnable() {
		        	public void run() {
		        		ListView<String> listNetworks = new ListView<String>();
		        		ObservableList<String> dataNetw = FXCollections.observableArrayList();
		        		for(String netw : infos.getNetworksList())
		        			dataNetw.add(netw);
		        		listNetworks.setItems(dataNetw);
		        		// The network list is rebuilt and swapped in on each change. Selecting a
		        		// network shows its services through showNetworksChannels.
		        		ChannelListViewController.this.networksList.setContent(listNetworks);
		        		listNetworks.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> showNetworksChannels(newValue));
		        	}
		        });
			}
			
			public void onMuxesChanged() 
			{
				Platform.runLater(new Runnable() {
		        	public void run() {
		        		// In network mode the table gets the services of every mux of every
		        		// network. Networks with no mux list are skipped. The result also becomes
		        		// the new unfiltered list.
		        		ObservableList<Muxes.ServiceInfo> channelsData = FXCollections.observableArrayList();
		        		// Only network mode rebuilds the table from the muxes. In tag mode the
		        		// current tag's rows are read again.
		        		switch (tabMode) {
		        			case NETWORK_MODE:
				        		for(String netw : infos.getNetworksList()){
				        			List<Muxes> muxes = infos.getMuxesList(netw);
				        			if(muxes != null){
					        			for(Muxes mux : muxes){
					        				for(Muxes.ServiceInfo serv : mux.getConfig().getService().getServiceInfo())
					        					channelsData.add(serv);
					        			}
				        			}
				        		}
		        				break;

							default:
								showTagChannels(currentTag);
								return;
		        		}
		        		
		        		updateChannelTab(channelsData);
		        		noFilterChannel = channelsData;
		        	}
		        });
			}

			@Override
			public void onChannelConfigChanged() 
			{
				switch (tabMode) {
				case TAG_MODE:
					showTagChannels(currentTag);
					break;

				default:
					break;
				}
			}
        });
    	
    	// Each keystroke in either field re-runs its filter against the new text.
    	nameFilter.textProperty().addListener((observable, oldValue, newValue) -> filterByName(newValue));
    	providerFiler.textProperty().addListener((observable, oldValue, newValue) -> filterByProvId(newValue));
    	// Checking the box replaces the table with the unencrypted services and marks the table as
    	// filtered. Unchecking restores noFilterChannel without saving or restoring sorting.
    	checkBoxUnencrypted.setOnAction((ActionEvent event) -> {
    		if(checkBoxUnencrypted.selectedProperty().get() == true){
    			saveSorting();
    			ArrayList<Muxes.ServiceInfo> servList = infos.getListUnencrypted();
    			ObservableList<Muxes.ServiceInfo> channelsData = FXCollections.observableArrayList();
    			channelsData.addAll(servList);
    			updateChannelTab(channelsData);
    			filter = true;
    			restoreSorting();
    		}
    		else{
    			updateChannelTab(noFilterChannel);
    			filter = false;
    		}
    	});
    }

    /**
     * Is called by the main application to give a reference back to itself.
     * 
     * @param mainApp
     */
    public void setMainApp(MainApp mainApp) {
        this.mainApp = mainApp;
    }

    /**
     * Installs the list as the table's items and sets every column's value factory again. The
     * values are looked up in TvheadendInfos when cells render, so refresh() forces them to be
     * recomputed.
     */
    private void updateChannelTab(ObservableList<Muxes.ServiceInfo> channelsData){
        tabChannels.setItems(channelsData);

    	chNumberColumn.setCellValueFactory(cellData -> getChannelNumber(cellData.getValue()));
    	chNameColumn.setCellValueFactory(cellData -> getChannelName(cellData.getValue()));

        chSysColumn.setCellValueFactory(cellData ->getChannelSys(cellData.getValue()) );
        
        chFreqColumn.setCellValueFactory(cellData -> getChannelFreq(cellData.getValue()));
        
        chTagsColumn.setCellValueFactory((TableColumn.CellDataFeatures<Muxes.ServiceInfo, String> cellData) -> getChannelTags(cellData.getValue()));
        // The tags column renders through TextAreaTableCell.
        chTagsColumn.setCellFactory(TextAreaTableCell.forTableColumn());
        tabChannels.refresh();
    }
    
    /**
     * Builds the layout VBox [listTag, HBox[new, delete]]. The delete button and
     * removeServiceFromTag both depend on the list being the VBox's first child.
     */
    private void updateTagTab(ListView<String> listTag)
    {
    	VBox vBox = new VBox(2);
    	HBox hBox = new HBox(2);
    	Button btn_createTag = new Button("new");
    	// Passing null to showTagEditDialog is how the new button asks for a fresh tag.
    	btn_createTag.addEventHandler(ActionEvent.ACTION, event -> this.mainApp.showTagEditDialog(null));
    	Button btn_deleteTag = new Button("delete");
    	btn_deleteTag.addEventHandler(ActionEvent.ACTION, event -> deleteTag(((ListView<String>)((VBox)tagsList.getContent()).getChildren().get(0)).getSelectionModel().getSelectedItem()));
    	hBox.getChildren().addAll(btn_createTag, btn_deleteTag);
    	
    	vBox.getChildren().addAll(listTag, hBox);
    	tagsList.setContent(vBox);
    }
    
    /**
     * Records the tag and mode before refilling, so later mux or channel-config changes refresh
     * this same tag.
     */
    private void showTagChannels(String tagStr)
    {
    	currentTag = tagStr;
    	tabMode = TAG_MODE;
    	saveSorting();
    	updateChannelView(tagStr);
    	restoreSorting();
    }
    
    private void showNetworksChannels(String netw)
    {
    	tabMode = NETWORK_MODE;
    	TvheadendInfos infos = TvheadendInfos.getInstance();
    	// The mode switches to network even for a null or empty name, or a network with no mux
    	// list, but the table is then left unchanged.
    	if(netw == null || netw.isEmpty() || infos.getMuxesList(netw) == null)
    		return;
    	
    	saveSorting();
		ObservableList<Muxes.ServiceInfo> channelsData = FXCollections.observableArrayList();
    	// Gathers the services of every mux on the chosen network. The list becomes both the table
    	// content and the new unfiltered list.
    	for(Muxes mux : infos.getMuxesList(netw)){
			for(Muxes.ServiceInfo serv : mux.getConfig().getService().getServiceInfo())
				channelsData.add(serv);
		}
		updateChannelTab(channelsData);
		noFilterChannel = channelsData;
		restoreSorting();
    }

    
    /**
     * Shows the service name and UUID. The full JSON form of the service is placed in a read-only,
     * wrapping text area inside the expandable section of an information alert.
     */
    private void showServiceInfoDialog(Muxes.ServiceInfo serv){
    	Alert alert = new Alert(AlertType.INFORMATION);
    	alert.setTitle(serv.getSvcname());
    	alert.setHeaderText("service uuid " + serv.getServiceUUID());

    	TextArea textArea = new TextArea(TvheadendFormatter.serviceInfoToJson(serv));
    	textArea.setEditable(false);
    	textArea.setWrapText(true);

    	textArea.setMaxWidth(Double.MAX_VALUE);
    	textArea.setMaxHeight(Double.MAX_VALUE);
    	GridPane.setVgrow(textArea, Priority.ALWAYS);
    	GridPane.setHgrow(textArea, Priority.ALWAYS);

    	GridPane expContent = new GridPane();
    	expContent.setMaxWidth(Double.MAX_VALUE);

    	// Set expandable content into the dialog pane.
    	expContent.add(textArea, 0, 1);
    	// The grid lets the text area grow to fill the expanded section.
    	alert.getDialogPane().setExpandableContent(expContent);

    	alert.showAndWait();
    } 
    
    /**
     * Lets the user move tag names from all known tags into a target list. On OK, each selected
     * table row is added to each chosen tag.
     */
    private void showTagSelectionDialog()
    {
    	Dialog<ArrayList<String>> dialog = new Dialog<>();
    	dialog.setTitle("Select Tag");

    	ButtonType btn_ok = ButtonType.OK;
    	ButtonType btn_cancel = ButtonType.CANCEL;
    	dialog.getDialogPane().getButtonTypes().addAll(btn_ok, btn_cancel);
    	
    	TvheadendInfos infos = TvheadendInfos.getInstance();
    	ObservableList<String> tagsObs = FXCollections.observableArrayList();
    	for(Tag tag : infos.getTagList().values()){
    		tagsObs.add(tag.getName());
    	}
    	final ListSelectionView<String> lSelection = new ListSelectionView<>();
    	lSelection.getSourceItems().addAll(tagsObs);
        
    	dialog.getDialogPane().setContent(lSelection);

    	// OK returns the target list, possibly empty. Any other button returns null, which leaves
    	// the Optional from showAndWait empty and skips the assignment.
    	dialog.setResultConverter(dialogButton -> {
    	    if (dialogButton == btn_ok) {
    	    	ArrayList<String> tags = new ArrayList<String>();
    	    	for(String str : lSelection.getTargetItems()){
    	    		tags.add(str);
    	    	}
    	        return tags;
    	    }
    	    return null;
    	});
    	
    	Optional<ArrayList<String>> ret = dialog.showAndWait();
    	ret.ifPresent(tags -> {
    	   // Works from a copy of the selection, so changes to the table selection during the loop
    	   // do not affect it. For example, two tags and three rows give six addChannel calls.
    	   ObservableList<Muxes.ServiceInfo> selected_ch = tabChannels.getSelectionModel().getSelectedItems();
    	   ArrayList<Muxes.ServiceInfo> servs = new ArrayList<Muxes.ServiceInfo>();
    	   for(Muxes.ServiceInfo serv : selected_ch)
    	   		servs.add(serv);
    	   
    	   for(String tagName : tags){
    		   for(Muxes.ServiceInfo serv : servs)
    		   		ChannelsManager.addChannel(serv.getServiceUUID(), tagName, ChannelsManager.UUID_MODE);
    	   }
    		
    	});

    }
    
    /**
     * Deletes the selected services from the tag selected in the tag list, after confirmation. It
     * returns early, printing a message, when no tag is selected.
     */
    public void removeServiceFromTag(){
    	ObservableList<Muxes.ServiceInfo> servs_obs = tabChannels.getSelectionModel().getSelectedItems();
    	
    	ArrayList<Muxes.ServiceInfo> servs = new ArrayList<Muxes.ServiceInfo>();
    	for(Muxes.ServiceInfo serv : servs_obs)
    		servs.add(serv);
    	
    	// Expects the tags pane to already hold the VBox built by updateTagTab.
    	String tagName = ((ListView<String>)((VBox)tagsList.getContent()).getChildren().get(0)).getSelectionModel().getSelectedItem();
    	if(tagName == null){
    		System.out.println("no tag selected ");
    		return;
    	}
    	Alert alert = new Alert(AlertType.CONFIRMATION);
    	alert.setTitle("Delete Service");

    	// The confirmation text lists the services through the list's string form.
    	TextArea textArea = new TextArea("Delete " + servs + " from " + tagName + " ?");
    	textArea.setEditable(false);
    	textArea.setWrapText(true);

    	textArea.setMaxWidth(Double.MAX_VALUE);
    	textArea.setMaxHeight(Double.MAX_VALUE);
    	GridPane.setVgrow(textArea, Priority.ALWAYS);
    	GridPane.setHgrow(textArea, Priority.ALWAYS);

    	GridPane expContent = new GridPane();
    	expContent.setMaxWidth(Double.MAX_VALUE);

    	expContent.add(textArea, 0, 1);

    	alert.getDialogPane().setExpandableContent(expContent);
    	
    	Optional<ButtonType> result = alert.showAndWait();
    	// Each selected service is deleted from the tag one at a time, identified by its UUID.
    	if(result.get() == ButtonType.OK)
    	{
    		for(Muxes.ServiceInfo serv : servs)
    			ChannelsManager.delete(ChannelsManager.DEL_MODE_SERVICE, serv.getServiceUUID(), tagName);
    	}
    }
    
    /**
     * Shows the number of the channel config linked to the service's UUID. A service with no
     * config gets an empty property, and a null row gets null.
     */
    private StringProperty getChannelNumber(Muxes.ServiceInfo serv)
    {
    	if(serv != null){
    		TvheadendInfos infos = TvheadendInfos.getInstance();
    		ChannelConfig chConfig = infos.findChannel(serv.getServiceUUID());
    		if(chConfig != null ){
    			return new SimpleStringProperty(String.valueOf(chConfig.getNumber()));
    		}
    		return new SimpleStringProperty();
    	}
    	return null;
    }
    
    private StringProperty getChannelName(Muxes.ServiceInfo serv)
    {
    	if(serv != null){
    		return new SimpleStringProperty(serv.getSvcname());
    	}
    	return null;
    }
    
    /**
     * Looks up the mux carrying the service and displays its frequency divided by 1000. A service
     * with no known mux shows an empty cell.
     */
    private StringProperty getChannelFreq(Muxes.ServiceInfo serv)
    {
    	if(serv != null){
    		TvheadendInfos infos = TvheadendInfos.getInstance();
    		Muxes mux = infos.getMux(serv.getServiceUUID());
    		if(mux != null){
    			return new SimpleStringProperty(String.valueOf(mux.getConfig().getFrequency()/1000));
    		}
    		return new SimpleStringProperty();
    	}
    	return null;
    }
    
    /**
     * Shows the delivery system of the service's mux, or an empty cell when no mux is found.
     */
    private StringProperty getChannelSys(Muxes.ServiceInfo serv)
    {
    	if(serv != null){
    		TvheadendInfos infos = TvheadendInfos.getInstance();
    		Muxes mux = infos.getMux(serv.getServiceUUID());
    		if(mux != null){
    			return new SimpleStringProperty(mux.getConfig().getDelSys());
    		}
    		return new SimpleStringProperty();
    	}
    	return null;
    }
    
    /**
     * Scans every channel config. For each config that lists this service's UUID, it collects the
     * config's tags, skipping UUIDs with no known tag. Two configs that share a tag therefore list
     * it twice.
     */
    private StringProperty getChannelTags(Muxes.ServiceInfo serv)
    {
		if(serv != null){
			ArrayList<Tag> tags = new ArrayList<Tag>(); 
			TvheadendInfos infos = TvheadendInfos.getInstance();
			for(ChannelConfig ch_config : infos.getChannelConfigList().values()){
				for(String servUUID : ch_config.getServices()){
					if(serv.getServiceUUID().equals(servUUID)){
						for(String tagUUID : ch_config.getTags()){
			        		Tag tag = infos.getTag(tagUUID);
			        		if(tag != null)
			        			tags.add(tag);
			        	}
					}
				}
			}
			// Each name is followed by a semicolon. Tags "News" and "HD" give "News;HD;", and no
			// tags give an empty string.
			StringBuilder strB = new StringBuilder();
			for(Tag tag : tags){
				strB.append(tag.getName() + ";");
			}
			return new SimpleStringProperty(strB.toString());
		}
		// Unlike the other value factories, a null row gets an empty property rather than null.
		return new SimpleStringProperty();
    }
    
    /**
     * Filtering starts at two characters and matches case-insensitively by substring. For example,
     * "ar" matches "Arte". A shorter text restores the unfiltered list only when a filter is
     * active.
     */
    private void filterByName(String nameFilter){
    	if(nameFilter != null && nameFilter.length()>1){
    		saveSorting();
    		ObservableList<Muxes.ServiceInfo> channelsData = FXCollections.observableArrayList();
    		// With the unencrypted box checked, the name filter searches the unencrypted services
    		// instead of the current unfiltered list.
    		if(checkBoxUnencrypted.selectedProperty().get() == true){
    			TvheadendInfos infos = TvheadendInfos.getInstance();
    			for(Muxes.ServiceInfo serv : infos.getListUnencrypted()){
    				String name = serv.getSvcname();
    				if(name != null && name.toLowerCase().contains(nameFilter.toLowerCase()))
    					channelsData.add(serv);
    			}
    		}
    		else{
    			for(Muxes.ServiceInfo serv : noFilterChannel){
    				String name = serv.getSvcname();
    				if(name != null && name.toLowerCase().contains(nameFilter.toLowerCase()))
    					channelsData.add(serv);
    			}
    		}
    		updateChannelTab(channelsData);
    		filter = true;
    	}
    	else if(filter){
    		// Clearing the name filter also drops any unencrypted-only view, because it restores
    		// noFilterChannel.
    		updateChannelTab(noFilterChannel);
    		filter = false;
    	}
    	restoreSorting();
    }
    
    /**
     * Integer.decode accepts decimal, 0x/# hexadecimal and leading-zero octal. For example, "0x10"
     * and "16" both select provider id 16. Any text that fails to parse, including an empty field,
     * restores the unfiltered list.
     */
    private void filterByProvId(String provID){
    	try
    	{
    		saveSorting();
    		int id = Integer.decode(provID);
    		ObservableList<Muxes.ServiceInfo> channelsData = FXCollections.observableArrayList();
			TvheadendInfos infos = TvheadendInfos.getInstance();
			ArrayList<Muxes.ServiceInfo> servList = infos.findChannelsWithProviderId(id);
			channelsData.addAll(servList);
			updateChannelTab(channelsData);
    		filter = true;
    	}
    	catch (NumberFormatException ex){
    		updateChannelTab(noFilterChannel);
    		filter = false;
    	}
    	restoreSorting();
    }
    
    /**
     * Asks for confirmation and, on OK, deletes the tag by name through ChannelsManager in tag
     * mode.
     */
    private void deleteTag(String tagName)
    {
    	Alert alert = new Alert(AlertType.CONFIRMATION);
    	alert.setTitle("Delete Tag");
    	alert.setHeaderText("Delete " + tagName + " ?");
    	Optional<ButtonType> result = alert.showAndWait();
    	if(result.get() == ButtonType.OK)
    		ChannelsManager.delete(ChannelsManager.DEL_MODE_TAG, tagName, null);
    }
    
    
    /**
     * Reconciles the rows already shown with the tag's channel configs in place, instead of
     * rebuilding the list. If no tag has that name, nothing changes.
     */
    private void updateChannelView(String tagStr)
    {
    	TvheadendInfos infos = TvheadendInfos.getInstance();
    	ObservableList<Muxes.ServiceInfo> ch_showed = tabChannels.getItems();
    	Tag tag = infos.getTagByName(tagStr);
    	
    	if(tag != null)
    	{
    		List<ChannelConfig> ch_configs = infos.getChannelsTagList(tag.getName());
    		// the index only advances when the current row is kept
    		for(int i=0; i < ch_showed.size(); ){
    			// Example: rows [A, B, C] against a tag holding A and D. A is kept and taken out
    			// of ch_configs. B's config is not in the tag, so it is removed. C has no config,
    			// so it is removed. D is then appended below.
    			ChannelConfig c = infos.findChannel(ch_showed.get(i).getServiceUUID());
    			if(c != null){
    				if(!ch_configs.contains(c)){
    					ch_showed.remove(i);
    				}
    				else{
    					ch_configs.remove(c);
    					i++;
    				}
    			}
    			else
    				ch_showed.remove(i);
    		}
    		
    		// Configs left over have no row yet. Each is shown through its first service, and
    		// configs with no services are skipped.
    		for(ChannelConfig ch_config : ch_configs){
    			if(ch_config.getServices().size() > 0)
    				ch_showed.add(infos.findServiceInfos(ch_config.getServices().get(0)));
    		}
    		updateChannelTab(ch_showed);
    		// The reconciled list becomes the unfiltered list that filters return to.
    		noFilterChannel = ch_showed;
    	}
    }
    
    /**
     * Records only the primary sort column. Secondary columns in the sort order are not kept.
     */
    private void saveSorting(){
    	if(tabChannels.getSortOrder().size() > 0){
    		sortcolumn = (TableColumn<Muxes.ServiceInfo, String>) tabChannels.getSortOrder().get(0);
    		sortType = sortcolumn.getSortType();
    	}
    }
    
    /**
     * Replacing the items resets the table's sort order, so the saved column is added back with
     * its direction and kept sortable.
     */
    private void restoreSorting(){
    	if(sortcolumn != null){
    		tabChannels.getSortOrder().add(sortcolumn);
    		sortcolumn.setSortType(sortType);
    		sortcolumn.setSortable(true);
    	}
    }
    
    /**
     * Launches a VLC process on the selected row's channel stream. It returns silently when
     * nothing is selected, VLC is not found, or the row has no matching server channel.
     */
    public void playStream()
    {
    	Muxes.ServiceInfo serv = tabChannels.getSelectionModel().getSelectedItem();
    	if(serv != null){
    		try {
    			String path_vlc_bin = null;
    			if(OSValidator.isUnix()){
    				// On Unix, whereis prints lines such as "vlc: /usr/bin/vlc /usr/share/vlc".
    				// The text after the colon is split on spaces, and a path under /usr/bin is
    				// taken.
    				Process process = new ProcessBuilder("whereis", "vlc").start();
        			InputStream is = process.getInputStream();
        			InputStreamReader isr = new InputStreamReader(is);
        			BufferedReader br = new BufferedReader(isr);
        			String line;
        			//ficher normalement
        			//vlc: path1 chemin/path2
        			//ou
        			//vlc:
        			while ((line = br.readLine()) != null) {
        				// A bare "vlc:" line has no part after the colon, so the check below skips
        				// it.
        				String[] parts = line.split(":");
        				String resp = parts.length > 1 ? parts[1] : null;
        				if(resp != null && resp.length() > 0){
        					for(String path : resp.split(" ")){
        						if(path.startsWith("/usr/bin")){
        							path_vlc_bin = path;
            						break;
        						}
        					}
        				}
        			}
        			br.close();
    			}
    			else if(OSValidator.isWindows()){
    				// On Windows only the two standard install folders are checked, with the
    				// 32-bit folder tried first. Other systems leave the path null.
    				String path = "C:\\Program Files (x86)\\VideoLAN\\vlc.exe";
    				if(new File(path).exists())
    					path_vlc_bin = path;
    				else{
    					path = "C:\\Program Files\\VideoLAN\\vlc.exe";
    					if(new File(path).exists())
    						path_vlc_bin = path;
    				}
    			}
    			if(path_vlc_bin == null)
    				return;
    			
    			TvheadendInfos infos = TvheadendInfos.getInstance();
    			// Maps the service to its channel config, then to the server-side channel with the
    			// same config UUID. That channel's UUID forms the stream path.
    			ChannelConfig ch_config = infos.findChannel(serv.getServiceUUID());
    			if(ch_config != null){
    				ChannelConfig serverCh = infos.getServerChannels().get(ch_config.getConfigUUID());
    				if(serverCh != null){
    					String uuid = serverCh.getUUID();
    					if(uuid != null){
    						// The player is started with the stream URL on port 9981 and is not
    						// waited on.
    						new ProcessBuilder(path_vlc_bin, infos.getTvheadendServer() + ":9981/play/stream/channel/" + uuid).start();
    					}
    				}
    			}
    			
    		} catch (IOException e) {
    			// I/O failures from running whereis or starting VLC are only printed.
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Collects the channel configs behind the selected rows, skipping rows with no config, and
     * opens the channel editor with them. An empty list is passed when no selected row has a
     * config.
     */
    public void editSelection(){
    	TvheadendInfos infos = TvheadendInfos.getInstance();
    	ObservableList<Muxes.ServiceInfo> selected_serv = tabChannels.getSelectionModel().getSelectedItems();
    	
    	ArrayList<Muxes.ServiceInfo> servs = new ArrayList<Muxes.ServiceInfo>();
    	ArrayList<ChannelConfig> ch_configs = new ArrayList<ChannelConfig>();
    	for(Muxes.ServiceInfo serv : selected_serv)
    		servs.add(serv);
    	
    	for(Muxes.ServiceInfo serv : servs){
    		ChannelConfig ch_conf = infos.findChannel(serv.getServiceUUID());
    		if(ch_conf != null)
    			ch_configs.add(ch_conf);
    	}
    	mainApp.showEditChannel(ch_configs);
    }
}
