/*
 * Stand-in for the maker's softphone library (not the maker's code): loads native libraries for the
 * project. A library is taken from a given directory, or extracted from the classpath into the
 * library directory of the application (system property "tvx.lib.tmpdir", else java.io.tmpdir), or
 * found on java.library.path; when none of these has it, the load fails with UnsatisfiedLinkError.
 */
package se.valtatix.phone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Library
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Library.class);

    /** Names and paths already loaded by this JVM, so a second request is not loaded again. */
    private static final Set<String> LOADED = new HashSet<String>();

    private Library()
    {
    }

    /** The address width of the running JVM: 32 or 64. */
    public static int bitWidth()
    {
        String model = System.getProperty("sun.arch.data.model");
        if ("32".equals(model) || "64".equals(model))
            return Integer.parseInt(model);
        return System.getProperty("os.arch", "").contains("64") ? 64 : 32;
    }

    /**
     * Loads a native library, trying in turn: the platform file name of libName (with "-version"
     * when a version is given) in directory; the classpath resource classpathResource, copied into
     * the library directory first; libName on java.library.path.
     *
     * @throws UnsatisfiedLinkError when the library is found nowhere or cannot be linked
     */
    public static synchronized void loadLibrary(String directory, String libName, String version,
            String classpathResource)
    {
        if (libName == null)
            throw new UnsatisfiedLinkError("No library name given");
        String name = version != null ? libName + "-" + version : libName;

        if (directory != null) {
            File file = new File(directory, System.mapLibraryName(name));
            if (file.isFile()) {
                load(file);
                return;
            }
        }

        if (classpathResource != null) {
            URL url = Library.class.getClassLoader().getResource(classpathResource);
            if (url != null) {
                load(extract(url, classpathResource));
                return;
            }
        }

        if (LOADED.add(name)) {
            try {
                System.loadLibrary(name);
                LOGGER.info("Loaded native library " + name + " from java.library.path");
            } catch (UnsatisfiedLinkError e) {
                LOADED.remove(name);
                throw e;
            }
        }
    }

    private static void load(File file)
    {
        String path = file.getAbsolutePath();
        if (LOADED.add(path)) {
            try {
                System.load(path);
                LOGGER.info("Loaded native library " + path);
            } catch (UnsatisfiedLinkError e) {
                LOADED.remove(path);
                throw e;
            }
        }
    }

    /**
     * Copies the resource into the library directory under its own file name. A file of the same
     * size already there is reused, since another process may have it loaded.
     */
    private static File extract(URL url, String resource)
    {
        String dir = System.getProperty("tvx.lib.tmpdir", System.getProperty("java.io.tmpdir"));
        File target = new File(dir, new File(resource).getName());
        try {
            URLConnection connection = url.openConnection();
            long size = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) {
                if (target.isFile() && size >= 0 && target.length() == size)
                    return target;
                Files.createDirectories(target.getParentFile().toPath());
                File tmp = File.createTempFile(target.getName(), ".part", target.getParentFile());
                try {
                    Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(tmp.toPath());
                }
            }
            return target;
        } catch (IOException e) {
            UnsatisfiedLinkError error = new UnsatisfiedLinkError("Cannot extract " + resource + " to " + dir);
            error.initCause(e);
            throw error;
        }
    }
}
