/*
 * Answers questions about the running platform from system properties: OS family by substring
 * match on the lower-cased os.name, data model bitwidth, ARM architecture, and whether the Java
 * Web Start API can be loaded. ComparableVersion turns dotted version strings into integer lists
 * and orders them numerically, treating missing trailing parts as zero. OSVersions maps Windows
 * releases to their internal version numbers so checkOsVersionGE can compare them against
 * os.version.
 */
package se.valtatix.tdp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;

import se.valtatix.commons.util.StringUtils;

public final class OSDetect {
    private final static String OS_NAME = System.getProperty("os.name").toLowerCase();

    public static enum OSVersions {
        OS_WINDOWS_2000("5.0"),
        OS_WINDOWS_XP("5.1"),
        OS_WINDOWS_XP_64BIT("5.2"),
        OS_WINDOWS_VISTA("6.0"),
        OS_WINDOWS_7("6.1"),
        OS_WINDOWS_8("6.2"),
        OS_WINDOWS_8_1("6.3"),
        OS_WINDOWS_10("10.0");
        
        /**
         * Parsed once per constant when the enum is initialised.
         */
        ComparableVersion mVersion;
        
        OSVersions(String version) {
            mVersion = new ComparableVersion(version);
        }
        
        public ComparableVersion getVersion() {
            return mVersion;
        }
    }

    public static boolean isWindows() {
        return OS_NAME.contains("win");
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }

    /**
     * Matches both "nix" and "nux" so that names such as "linux" and other Unix-like names count.
     */
    public static boolean isUnix() {
        return OS_NAME.contains("nix") || OS_NAME.contains("nux");
    }

    // Get bitwidth of OS
    public final static String getBitwidth() {
        // Falls back to the IBM VM property when the first one is absent; returns null if neither
        // is set.
        String prop = System.getProperty("sun.arch.data.model");
        if (prop == null)
            prop = System.getProperty("com.ibm.vm.bitmode");
        return prop;
    }

    // Checks if application is running in Java Web Start (JNLP)
    public static boolean isRunningJavaWebStart() {
        boolean webStartMode;

        try {
            // Only whether the class can be loaded is tested, so any runtime with the JNLP API on
            // its classpath reports true.
            Class.forName("javax.jnlp.ServiceManager");
            webStartMode = true;
        } catch (ClassNotFoundException ex) {
            webStartMode = false;
        }

        return webStartMode;
    }
    
    // Checks if we are running on an ARM platform
    public static boolean platformIsArm() {
        // Exact, case-sensitive match, so values such as "aarch64" or "armv7" give false.
        return "arm".equals(System.getProperty("os.arch"));
    }
    

    public static class ComparableVersion implements
            Comparable<ComparableVersion> {
        private ArrayList<Integer> version = new ArrayList<Integer>();
        private static Comparator<Integer> versionIntegerComparator = new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                // A missing part against zero returns 0 and against any other number orders first,
                // so 1.1 equals 1.1.0 but 1.1 is less than 1.1.1; both being null never reaches
                // here because compareTo returns first.
                if (x == null && y != 0)
                    return -1;
                if (y == null && x != 0)
                    return 1;
                if (x != null && y != null)
                    return x.compareTo(y);
                else
                    return 0;
            }
        };

        /**
         * Each dot-separated part must parse as an integer, otherwise Integer.valueOf throws
         * NumberFormatException; "6.1" becomes [6, 1].
         */
        public ComparableVersion(String version) {
            for (String subVersion : version.split("\\.")) {
                this.version.add(Integer.valueOf(subVersion));
            }
        }

        @Override
        public int compareTo(ComparableVersion other) {
            // different length versions should be treated as equals
            // 1.1 equals 1.1.0
            ArrayDeque<Integer> xs = new ArrayDeque<Integer>(version);
            ArrayDeque<Integer> ys = new ArrayDeque<Integer>(other.version);

            // Compares part by part from the front, for example 10.0 against 6.3 stops at 10
            // against 6 and is greater; equal-length equal lists end with both deques empty and
            // return 0.
            while (true) {
                if (xs.isEmpty() && ys.isEmpty())
                    return 0;

                Integer x = xs.isEmpty() ? null : xs.pop();
                Integer y = ys.isEmpty() ? null : ys.pop();

                int result = versionIntegerComparator.compare(x, y);

                if (result != 0)
                    return result;
            }

        }

        @Override
        public String toString() {
            return StringUtils.join(version, '.');
        }
    }

    // Checks that the version of the OS is of at least the version given in the parameter
    public static boolean checkOsVersionGE(OSVersions minVersion) {
        ComparableVersion runningOn = new ComparableVersion(System.getProperty("os.version"));
        // The minimum compared against the running version must be zero or less, so on os.version
        // "6.2" a minimum of OS_WINDOWS_7 (6.1) gives true and OS_WINDOWS_8_1 (6.3) gives false.
        return minVersion.getVersion().compareTo(runningOn) <= 0;
    }
}
