/*
 * Static file helpers: one deletes leftover native-library and instance files from the JVM temp
 * directory by name pattern, the other deletes a file or a whole directory tree. Deletion failures
 * are logged as warnings, never thrown.
 */
package se.valtatix.tdp;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SystemUtil {

	private SystemUtil() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemUtil.class);

	private static final String NATIVE_HOOK_LIB_REGEX = "^(lib)?JNativeHook-.+\\.(so|dylib|dll)$"; //$NON-NLS-1$

	/**
	 * Removes previously unpacked native libraries and instance files from the temp directory.
	 */
	public static void cleanupOldInstanceFilesLegacy() {
		final File tempdir = new File(System.getProperty("java.io.tmpdir"));
		final FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(final File pathname) {
				final String name = pathname.getName();
				return name.matches("^[0-9]+_(lib)?pjsua_jni\\.(dll|so|jnilib|dylib)$")
						|| name.matches("^(lib)?hidapi-jni-[0-9]+.\\.(dll|so|jnilib|dylib)$")
						|| name.matches("^desktop_.*\\.tvx(\\.[0-9]+)?$")
						|| name.matches("^tvx(media|screencapture).*\\.lib$")
						|| name.matches(NATIVE_HOOK_LIB_REGEX);
			}
		};
		// Only the top level of the temp directory is scanned; listFiles returns null if the
		// directory is missing or unreadable, which skips cleanup.
		final File[] files = tempdir.listFiles(filter);
		if (files != null) {
			for (final File file : files) {
				if (file.delete()) {
					LOGGER.info("Cleaned up previously unpacked file: " + file.getName());
				}
				else {
					LOGGER.warn("Failed to clean up file: " + file.getName());
				}
			}
		}
	}

	/**
	 * Remove a directory.
	 */
	public static void removeDirectory(final File dir) {
		if (dir.isDirectory()) {
			final File[] files = dir.listFiles();
			if (files != null) {
				for (final File file : files) {
					// Children go first because File.delete fails on a non-empty directory; a
					// child that cannot be deleted leaves its parent in place too, with both
					// failures logged.
					removeDirectory(file);
				}
			}
			delete(dir);
		}
		else {
			delete(dir);
		}
	}

	private static void delete(final File file) {
		if (!file.delete()) {
			LOGGER.warn("Failed to remove " + file.getAbsolutePath());
		}
	}
}
