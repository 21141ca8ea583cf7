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
import java.util.List;
import java.util.stream.Stream;

/**
 * Helpers shared by the tests.
 */
public class UtilsUnitTest {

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

	public static String read(File folder, String path) {
		try {
			return Files.readString(new File(folder, path).toPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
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
