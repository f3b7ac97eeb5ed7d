/*
 * Works around Java Web Start losing the signer information of the application's jars: the
 * launcher keeps the verified signers only through soft references, so under memory pressure a
 * class loaded later can fail with "signer information does not match". makeHardlinks runs once at
 * start-up; under Web Start it verifies every entry of the jar this class came from and keeps the
 * entries' code signers in a static list for the life of the JVM. Elsewhere it does nothing.
 */
package se.valtatix.tdp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JarSingersHardLinker {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarSingersHardLinker.class);

    /** The hard references; only ever added to. */
    private static final List<CodeSigner[]> HARD_LINKS = new ArrayList<CodeSigner[]>();

    private JarSingersHardLinker() {
    }

    public static synchronized void makeHardlinks() {
        if (!OSDetect.isRunningJavaWebStart()) {
            LOGGER.debug("Not running under Java Web Start, no signer hard links needed");
            return;
        }
        CodeSource codeSource = JarSingersHardLinker.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null || !"file".equals(codeSource.getLocation().getProtocol())) {
            LOGGER.info("Application jar is not a local file, no signer hard links made");
            return;
        }
        // Reading an entry to its end is what makes a JarFile verify it and fill in its signers.
        byte[] buffer = new byte[8192];
        try (JarFile jar = new JarFile(new File(codeSource.getLocation().toURI()), true)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // drain
                    }
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers != null) {
                    HARD_LINKS.add(signers);
                }
            }
            LOGGER.info("Made hard links to the signers of " + HARD_LINKS.size() + " jar entries");
        }
        catch (IOException | java.net.URISyntaxException | SecurityException e) {
            LOGGER.warn("Failed to make signer hard links", e);
        }
    }
}
