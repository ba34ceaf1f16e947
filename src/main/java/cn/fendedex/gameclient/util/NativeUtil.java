package cn.fendedex.gameclient.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

public class NativeUtil {
	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** The last access time in seconds since the epoch, or 0 when it cannot be read. */
	public static long lastAccessTime(String path) {
		try {
			return Files.readAttributes(Paths.get(path), BasicFileAttributes.class)
					.lastAccessTime().toMillis() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}
}
