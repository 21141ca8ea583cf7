/*
 * Checks the command-line commands, each test on a new copy of the test data. The Main loop runs
 * in a child JVM that is fed through its stdin. The other tests call CmdParser through
 * UtilsUnitTest.run, which captures System.out, and then read the channel configs back from disk.
 * freshFolder repoints the shared TvheadendInfos singleton, so tests that write config files
 * themselves call populateInfo before they rely on them.
 */
package com.sky.tvheadend_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sky.tvheadend_manager.UtilsUnitTest.*;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The command line's commands, through CmdParser as Main calls it, each on a new copy of the
 * test data.
 */
public class CmdParserTest {

	File folder;

	@Before
	public void setUp() {
		// freshFolder also waits until the singleton has loaded everything, so each test starts
		// from the same loaded state.
		folder = UtilsUnitTest.freshFolder();
	}

	/** The loop of Main, with list networks as its command. */
	@Test(timeout = 60000)
	public void testMainLoop() throws Exception {
		// Starts Main in a new JVM with this JVM's java binary and classpath; stderr is discarded
		// so only prompts and results reach the stream read below.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Main.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		InputStream in = p.getInputStream();
		OutputStream stdin = p.getOutputStream();
		StringBuilder out = new StringBuilder();
		readUntil(in, out, "cmd ?:", 1);
		stdin.write("list networks\n".getBytes(StandardCharsets.UTF_8));
		stdin.flush();
		// A count of 2 waits for the second prompt, which appears only after list networks has
		// printed its output.
		readUntil(in, out, "cmd ?:", 2);
		stdin.write("quit\n".getBytes(StandardCharsets.UTF_8));
		stdin.flush();
		assertEquals(0, p.waitFor());
		assertTrue(out.toString(), out.toString().contains(NETWORK));

		// Lines piped at once all run, and the end of input ends the loop.
		p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Main.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		p.getOutputStream().write("list networks\nlist tags\n".getBytes(StandardCharsets.UTF_8));
		// Closing stdin gives the loop end of input, which must end the process with exit code 0.
		p.getOutputStream().close();
		String piped = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertTrue(piped, piped.contains(NETWORK) && piped.contains("SDTV"));
	}

	private static void readUntil(InputStream in, StringBuilder out, String text, int count) throws Exception {
		// Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces;
		// with count 2 the loop stops right after the second "cmd ?:". Pattern.quote makes the "?"
		// literal.
		while (out.toString().split(java.util.regex.Pattern.quote(text), -1).length <= count) {
			int c = in.read();
			if (c < 0) {
				// Output that ends before the prompt fails with everything read so far, instead of
				// blocking until the timeout.
				throw new AssertionError("end of output: " + out);
			}
			// Each byte is cast to a char, which is enough for matching ASCII prompts.
			out.append((char) c);
		}
	}

	@Test
	public void testAddChannelByName() {
		// An unknown service name and a missing tag argument each print a message; the valid
		// command afterwards creates a config holding only TF1 and SDTV.
		assertTrue(UtilsUnitTest.run("add channel NOPE SDTV").contains("no service matching"));
		assertTrue(UtilsUnitTest.run("add channel TF1").contains("missing channel parameter"));

		UtilsUnitTest.run("add channel TF1 SDTV");

		// The new config is found by its content because the test does not know its file name.
		ChannelConfig created = configsOnDisk(folder).values().stream().filter(c -> c.services.contains(SERV_TF1)).findAny().orElse(null);
		assertEquals(List.of(SERV_TF1), created.services);
		assertEquals(List.of(TAG_SDTV), created.tags);
	}

	@Test
	public void testAddChannelByUuidToExistingConfig() {
		// With the uuid flag the first argument is a service uuid; SFR already has a config, so
		// BBOX is appended to its tags and the count of configs stays at two.
		UtilsUnitTest.run("add channel " + SERV_SFR + " BBOX uuid");

		Map<String, ChannelConfig> configs = configsOnDisk(folder);
		assertEquals(2, configs.size());
		assertEquals(List.of(TAG_SDTV, TAG_BBOX), configs.get(CONF_SFR).tags);
	}

	@Test
	public void testDeleteTag() {
		// Deleting SDTV removes its tag file and its id from CONF_SFR's tags, and it no longer
		// appears in the tag list.
		UtilsUnitTest.run("del tag SDTV");

		assertFalse(new File(folder, "channel/tag/" + TAG_SDTV).exists());
		assertTrue(configsOnDisk(folder).get(CONF_SFR).tags.isEmpty());
		assertFalse(UtilsUnitTest.run("list tags").contains("SDTV"));
	}

	@Test
	public void testListChConfigModes() {
		// In name mode each line shows the service name followed by its uuid in brackets.
		assertTrue(UtilsUnitTest.run("list ch_config name").contains("SFR SPORT 4K [" + SERV_SFR + "]"));

		String clair = UtilsUnitTest.run("list ch_config clair");
		assertTrue(clair.contains("\"svcname\":\"TF1\""));
		assertFalse(clair.contains("SFR SPORT 4K"));

		String provid = UtilsUnitTest.run("list ch_config provid 0xa823");
		assertTrue(provid.contains("\"svcname\":\"CINE+ CLUB\""));
		assertFalse(provid.contains("BEIN"));
	}

	@Test
	public void testCheck() {
		assertEquals("No error", UtilsUnitTest.run("check").trim());

		// A config repeating TF1 and SDTV, naming a missing tag, and sharing SFR SPORT 4K.
		String missing = "00000000000000000000000000000bad";
		ChannelConfig bad = new ChannelConfig();
		bad.services.addAll(List.of(SERV_TF1, SERV_TF1, SERV_SFR));
		bad.tags.addAll(List.of(TAG_SDTV, TAG_SDTV, missing));
		Utils.writeJsonToFile(new Gson().toJson(bad), folder + "/channel/config/bad");
		// The singleton sees the file written above only after populateInfo reloads from disk.
		TvheadendInfos.getInstance().populateInfo();

		String report = UtilsUnitTest.run("check");
		assertTrue(report.contains("multiple service " + SERV_TF1 + " exist on bad"));
		assertTrue(report.contains("multiple tag " + TAG_SDTV + " exist on bad"));
		assertTrue(report.contains(SERV_SFR + " exist on " + CONF_SFR + " and bad"));
		assertTrue(report.contains("Tag with UUID " + missing + " is missing [bad]"));
		// Plain check only reports, so the bad config is still on disk.
		assertEquals(3, configsOnDisk(folder).size());

		// One report, of the fix alone.
		assertFalse(UtilsUnitTest.run("check channel fix").contains("No error"));
		// The merged config is still known without a reload.
		assertTrue(UtilsUnitTest.run("list ch_config name").contains("SFR SPORT 4K"));

		// The fix merges the two configs that share SFR: SFR and TF1 once each, SDTV once, and the
		// missing tag dropped, leaving two files.
		Map<String, ChannelConfig> configs = configsOnDisk(folder);
		assertEquals(2, configs.size());
		ChannelConfig merged = configs.values().stream().filter(c -> c.services.contains(SERV_SFR)).findAny().orElse(null);
		assertEquals(2, merged.services.size());
		assertTrue(merged.services.contains(SERV_TF1));
		assertEquals(List.of(TAG_SDTV), merged.tags);
		// Reloads from disk so the second check judges the fixed files; it must report no error.
		TvheadendInfos.getInstance().populateInfo();
		assertEquals("No error", UtilsUnitTest.run("check channel").trim());
	}
}
