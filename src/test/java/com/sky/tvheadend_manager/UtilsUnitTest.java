package com.sky.tvheadend_manager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Helpers shared by the tests.
 */
public class UtilsUnitTest {

	// The ids in files/tvheadend_test.
	public static final String NETWORK = "4e130385cf891e457db39cb2ce0ff0de";
	public static final String TAG_SDTV = "6d1f5b2e0a7c4c1e9f3b8a2d4e6f7a01";
	public static final String TAG_BBOX = "a3c9e1f4b7d24f0a8c6e2b1d9f3a5c02";
	public static final String SERV_SFR = "0b7e2c4d6f8a4b1c9d3e5f7a1b2c3d01";
	public static final String SERV_TF1 = "e8949898269dd03083d3198176284e5b";
	public static final String SERV_ACTION = "5c2a8e1f3b6d4a7c9e0f2b4d6a8c1e03";
	public static final String SERV_CINE = "2d4f6b8a0c1e3a5c7e9f1b3d5f7a9c05";
	public static final String CONF_SFR = "7a1c3e5f9b2d4f6a8c0e1a3b5d7f9e11";
	public static final String CONF_BEIN = "3b5d7f9a1c2e4a6c8e0f2b4d6f8a0c12";

	/**
	 * Waits until the TvheadendInfos singleton has loaded tags, configs, networks and muxes.
	 */
	public static void waitPopulate() {
		TvheadendInfos infos = TvheadendInfos.getInstance();
		while (!(infos.tagsListPopulated && infos.chConfigListPopulated && infos.networksListPopulated && infos.mapMuxesListPopulated)) {
			Thread.onSpinWait();
		}
	}

	public static void clearConsoleFile(String name) {
		try {
			Files.write(new File(name).toPath(), new byte[0]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The line at index, or null past the end of the file.
	 */
	public static String readLineFile(File file, int index) {
		List<String> lines = readLines(file);
		return index < lines.size() ? lines.get(index) : null;
	}

	public static boolean findAllOutput(String text, File file) {
		return String.join("\n", readLines(file)).contains(text);
	}

	private static List<String> readLines(File file) {
		System.out.flush();
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Points the singleton at a new copy of the tracked test data and returns that copy.
	 */
	public static File freshFolder() {
		try {
			Path from = new File(System.getProperty("basedir"), "files/tvheadend_test").toPath();
			Path to = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "tvheadend");
			try (Stream<Path> paths = Files.walk(from)) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					if (!p.equals(from)) {
						Files.copy(p, to.resolve(from.relativize(p).toString()));
					}
				}
			}
			TvheadendInfos.getInstance().setTvheadendFolder(to.toString());
			waitPopulate();
			return to.toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the commands through CmdParser and returns what they printed.
	 */
	public static String run(String... cmds) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			for (String cmd : cmds) {
				CmdParser.parseCmds(cmd);
			}
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/** The channel configs on disk, by file name. */
	public static Map<String, ChannelConfig> configsOnDisk(File folder) {
		Map<String, ChannelConfig> ret = new HashMap<>();
		for (String name : new File(folder, "channel/config").list()) {
			ret.put(name, Utils.parseJson(new File(folder, "channel/config/" + name), ChannelConfig.class, false));
		}
		return ret;
	}

	/**
	 * Starts the tvheadend server stand-in on folder and returns its output once it listens.
	 */
	public static BufferedReader startServer(File folder, List<Process> started) throws IOException {
		Process p = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/tvheadend_server.py", folder.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		started.add(p);
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		out.readLine();
		return out;
	}
}
