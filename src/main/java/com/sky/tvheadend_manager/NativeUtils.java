package com.sky.tvheadend_manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library packed in the jar (or the classpath) by copying it to a temporary file.
 */
public class NativeUtils {

	/**
	 * path is the absolute classpath path, e.g. "/libtvheadendparser.so". Throws IOException when
	 * there is no such resource.
	 */
	public static void loadLibraryFromJar(String path) throws IOException {
		try (InputStream in = NativeUtils.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IOException("library " + path + " not found");
			}
			File temp = File.createTempFile("lib", new File(path).getName());
			temp.deleteOnExit();
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(temp.getAbsolutePath());
		}
	}
}
