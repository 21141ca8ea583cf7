/*
 * Drives the JavaFX program through TestFX as a user would. setUp copies the test data, writes
 * tvheadend.conf naming that copy and the local server address, and starts MainApp; tearDown
 * closes the stages and the app and stops any server processes. Each test clicks, types or drags
 * on the main window and its dialogs. It then checks either the shown table and tag list, or the
 * channel config files on disk read through configsOnDisk.
 */
package com.sky.tvheadend_manager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.sky.tvheadend_manager.UtilsUnitTest.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sky.tvheadend_manager.ChannelConfig;
import com.sky.tvheadend_manager.ChannelsManager;
import com.sky.tvheadend_manager.Muxes;
import com.sky.tvheadend_manager.Tag;
import com.sky.tvheadend_manager.TvheadendInfos;
import com.sky.tvheadend_manager.UtilsUnitTest;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The desktop program's jobs, driven through MainApp and its views as a user does, each on a new
 * copy of the test data.
 */
public class MainAppTest extends FxRobot {

	File folder;
	Application app;
	List<Process> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		folder = UtilsUnitTest.freshFolder();
		// Written in the working directory before setupApplication, so the program starting next
		// points at this copy and this server.
		Files.writeString(Path.of("tvheadend.conf"), "{\"folder\": \"" + folder + "\", \"server\": \"127.0.0.1\"}");
		FxToolkit.registerPrimaryStage();
		app = FxToolkit.setupApplication(MainApp.class);
		// Lets queued FX events run so the window is built before any lookup.
		WaitForAsyncUtils.waitForFxEvents();
	}

	@After
	public void tearDown() throws Exception {
		FxToolkit.cleanupStages();
		FxToolkit.cleanupApplication(app);
		// Server processes started by testPlay are stopped here so none outlives its test.
		for (Process p : started) {
			p.destroy();
			p.waitFor();
		}
	}

	private TableView<Muxes.ServiceInfo> table() {
		return lookup("#tabChannels").query();
	}

	private List<String> names() {
		// Sorting makes the assertions independent of the table's row order.
		return table().getItems().stream().map(Muxes.ServiceInfo::getSvcname).sorted().collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private ListView<String> tagList() {
		TitledPane pane = lookup("#tagsList").query();
		// The tag ListView sits as the first child of the pane's VBox, while the networks pane
		// holds its ListView directly.
		return (ListView<String>) ((VBox) pane.getContent()).getChildren().get(0);
	}

	private ChannelConfig config(String uuid) {
		return configsOnDisk(folder).get(uuid);
	}

	/** The channel config on disk that lists the service, or null. */
	private ChannelConfig configOf(String servUUID) {
		// Used for services such as TF1 whose config file name the test does not know.
		return configsOnDisk(folder).values().stream().filter(c -> c.getServices().contains(servUUID)).findAny().orElse(null);
	}

	private DialogPane dialogPane() {
		return lookup(".dialog-pane").queryAs(DialogPane.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testMainWindow() {
		ListView<String> networks = (ListView<String>) lookup("#networksList").queryAs(TitledPane.class).getContent();
		assertEquals(List.of(NETWORK), networks.getItems());
		assertEquals(List.of("BBOX", "SDTV"), tagList().getItems().sorted());
		assertEquals(List.of("Action HD", "BEIN SPORTS  3 HD", "CINE+ CLUB", "SFR SPORT 4K", "TF1"), names());

		TableView<Muxes.ServiceInfo> table = table();
		int row = table.getItems().indexOf(TvheadendInfos.getInstance().findServiceInfos(SERV_SFR));
		// Reads every column's value on SFR's row, including the number, the frequency divided by
		// 1000 (11362000 shows as 11362) and the tag names, each followed by ";".
		List<Object> cells = table.getColumns().stream().map(c -> c.getCellData(row)).collect(Collectors.toList());
		assertEquals(List.of("1", "SFR SPORT 4K", "DVB-S2", "11362", "SDTV;"), cells);
		assertNotNull(lookup("new").query());
		assertNotNull(lookup("delete").query());
	}

	@Test
	public void testPreferenceDialog() throws Exception {
		// The second copy lacks the SDTV tag file; the singleton is pointed back at folder on the
		// FX thread, so the dialog opens on the first copy.
		File other = UtilsUnitTest.freshFolder();
		new File(other, "channel/tag/" + TAG_SDTV).delete();
		interact(() -> TvheadendInfos.getInstance().setTvheadendFolder(folder.getPath()));

		clickOn("File").clickOn("Preference");
		TextField folderField = lookup("#folder_tv").query();
		assertEquals(folder.getPath(), folderField.getText());
		assertNotNull(lookup("Choose").query());
		interact(() -> folderField.setText(other.getPath()));
		clickOn("Validate");
		WaitForAsyncUtils.waitForFxEvents();

		JsonObject conf = new Gson().fromJson(Files.readString(Path.of("tvheadend.conf")), JsonObject.class);
		assertEquals(other.getPath(), conf.get("folder").getAsString());
		assertEquals("http://127.0.0.1", conf.get("server").getAsString());
		assertEquals(List.of("BBOX"), tagList().getItems());
	}

	@Test
	public void testChooseTagThenNetwork() {
		clickOn("BBOX");
		// Choosing a tag narrows the table to that tag's services.
		assertEquals(List.of("BEIN SPORTS  3 HD"), names());

		// A channel that joins the chosen tag shows at once.
		interact(() -> ChannelsManager.addChannel("CINE+ CLUB", "BBOX", null));
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(List.of("BEIN SPORTS  3 HD", "CINE+ CLUB"), names());

		// A reload keeps the tag's channels.
		interact(TvheadendInfos.getInstance()::populateInfo);
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(List.of("BEIN SPORTS  3 HD", "CINE+ CLUB"), names());

		// Choosing the network shows all five services again.
		clickOn(NETWORK);
		assertEquals(5, names().size());
	}

	@Test
	public void testFilters() {
		clickOn("#nameFilter").write("t");
		assertEquals(5, names().size());
		write("f");
		assertEquals(List.of("TF1"), names());
		// Erasing the two typed characters clears the name filter and brings back all five rows.
		eraseText(2);
		assertEquals(5, names().size());

		// The provider id is typed as hex text; erasing its 6 characters clears that filter.
		clickOn("#providerFiler").write("0xa823");
		assertEquals(List.of("CINE+ CLUB"), names());
		eraseText(6);

		// The checkbox narrows the rows to Action HD and TF1, and a second click restores all
		// five.
		clickOn("#checkBoxUnencrypted");
		assertEquals(List.of("Action HD", "TF1"), names());
		clickOn("#checkBoxUnencrypted");
		assertEquals(5, names().size());
	}

	@Test
	public void testServiceInfoDialog() {
		// Double-clicking a row opens a dialog whose expandable content is the service as
		// formatted JSON, including its mux frequency and its tag data.
		doubleClickOn("SFR SPORT 4K");
		DialogPane pane = dialogPane();
		assertEquals("service uuid " + SERV_SFR, pane.getHeaderText());
		String json = ((TextArea) from(pane.getExpandableContent()).lookup(".text-area").query()).getText();
		assertTrue(json.contains("\"svcname\": \"SFR SPORT 4K\""));
		assertTrue(json.contains("\"frequency\": 11362000"));
		assertTrue(json.contains("\"name\": \"SDTV\""));
		clickOn("OK");
	}

	@Test
	public void testContextMenuAdd() throws Exception {
		// The context menu's Add opens a tag chooser; choosing BBOX gives TF1, which had no
		// config, a config whose only tag is BBOX.
		rightClickOn("TF1").clickOn("Add");
		doubleClickOn(from(dialogPane()).lookup("BBOX").<Node>query());
		clickOn("OK");

		assertEquals(List.of(TAG_BBOX), configOf(SERV_TF1).getTags());
	}

	@Test
	public void testRemoveServiceFromTag() throws Exception {
		// Delete on a service in the BBOX view, confirmed with OK, removes BBOX from BEIN's
		// config, which empties the view.
		clickOn("BBOX").clickOn("BEIN SPORTS  3 HD").type(KeyCode.DELETE);
		clickOn("OK");
		WaitForAsyncUtils.waitForFxEvents();

		assertTrue(config(CONF_BEIN).getTags().isEmpty());
		assertTrue(names().isEmpty());
	}

	@Test
	public void testEditChannel() throws Exception {
		// Key E opens the editor for the selected row; with one row the number and name are filled
		// in, and saving leaves the tags unchanged.
		clickOn("SDTV").clickOn("SFR SPORT 4K").type(KeyCode.E);
		TextField number = lookup("#numberChannel").query();
		assertEquals("1", number.getText());
		assertEquals("SFR SPORT 4K", lookup("#nameChannel").queryAs(TextField.class).getText());
		doubleClickOn(number).write("42").clickOn("#save");
		assertEquals(42, config(CONF_SFR).getNumber());
		assertEquals(List.of(TAG_SDTV), config(CONF_SFR).getTags());
		// The tag's view shows the new number.
		assertTrue(from(table()).lookup("42").tryQuery().isPresent());

		// Several channels: only the number.
		clickOn(NETWORK).clickOn("SFR SPORT 4K").press(KeyCode.CONTROL).clickOn("BEIN SPORTS  3 HD").release(KeyCode.CONTROL).type(KeyCode.E);
		// With two rows selected only the number is edited; both configs receive it and BEIN keeps
		// its BBOX tag.
		clickOn("#numberChannel").write("7").clickOn("#save");
		assertEquals(7, config(CONF_SFR).getNumber());
		assertEquals(7, config(CONF_BEIN).getNumber());
		assertEquals(List.of(TAG_BBOX), config(CONF_BEIN).getTags());
	}

	@Test(timeout = 60000)
	public void testPlay() throws Exception {
		// startServer returns after the server's first output line, so each later line is a
		// request it received.
		BufferedReader server = UtilsUnitTest.startServer(folder, started);
		TvheadendInfos infos = TvheadendInfos.getInstance();
		interact(infos::populateInfo);
		// Waits for the server channel list before pressing P, since playing goes through the
		// row's channel config.
		while (infos.getServerChannels().size() < 2) {
			Thread.sleep(50);
		}

		// TF1 has no channel config: nothing is started.
		clickOn("TF1").type(KeyCode.P);
		// The next server line must be SFR's play request with its config uuid and service list,
		// so any line caused by the TF1 press would fail the check.
		clickOn("SFR SPORT 4K").type(KeyCode.P);
		assertEquals("play " + CONF_SFR + " [\"" + SERV_SFR + "\"]", server.readLine());
	}

	@Test
	public void testNewTag() {
		// Saving with an empty name shows an error dialog and creates no tag.
		clickOn("new").clickOn("Save");
		assertEquals("Name invalid", dialogPane().getContentText());
		clickOn("OK");

		// A valid name adds the tag to the list and writes a tag file named by its uuid.
		clickOn("#name").write("NEWTAG").clickOn("Save");
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(tagList().getItems().contains("NEWTAG"));
		Tag tag = TvheadendInfos.getInstance().getTagByName("NEWTAG");
		assertTrue(new File(folder, "channel/tag/" + tag.getTagUUID()).exists());
	}

	@Test
	public void testDeleteTag() throws Exception {
		// Deleting BBOX after confirming removes its tag file, drops it from the list and clears
		// it from BEIN's config.
		clickOn("BBOX").clickOn("delete").clickOn("OK");
		WaitForAsyncUtils.waitForFxEvents();

		assertFalse(new File(folder, "channel/tag/" + TAG_BBOX).exists());
		assertEquals(List.of("SDTV"), tagList().getItems());
		assertTrue(config(CONF_BEIN).getTags().isEmpty());
	}

	@Test
	public void testTagDialogFields() {
		// Double-clicking a tag opens its dialog, filled with the tag's name, index and enabled
		// state.
		doubleClickOn("BBOX");
		assertEquals("BBOX", lookup("#name").queryAs(TextField.class).getText());
		assertEquals("2", lookup("#index").queryAs(TextField.class).getText());
		assertTrue(lookup("#enabled").queryAs(CheckBox.class).isSelected());
		clickOn("Save");
	}

	@Test
	public void testDragServicesToTag() throws Exception {
		clickOn("TF1").press(KeyCode.CONTROL).clickOn("SFR SPORT 4K").release(KeyCode.CONTROL);
		// Dragging one of two selected rows onto BBOX tags both: BBOX is appended after SDTV for
		// SFR, and TF1 gets a new config with BBOX only.
		drag("SFR SPORT 4K", MouseButton.PRIMARY).dropTo("BBOX");
		moveBy(2, 2);
		WaitForAsyncUtils.waitForFxEvents();

		assertEquals(List.of(TAG_SDTV, TAG_BBOX), config(CONF_SFR).getTags());
		assertEquals(List.of(TAG_BBOX), configOf(SERV_TF1).getTags());
	}
}
