/*
 * Masks displayed extensions and surnames when demo mode is on; demo mode is read once, at class
 * load, from the system property desktop.demomode. Outside demo mode, both helpers return their
 * input unchanged, with the last name falling back to the default value when null.
 */
package se.valtatix.tdp;

public class DemoUtils {
    public static String getDemoExtension(final String extension) {
        String retval = extension;
        // In demo mode an extension longer than four characters keeps everything after its fourth
        // character behind the fixed "0394" prefix, e.g. "12345678" becomes "03945678"; shorter or
        // null values pass through.
        if(DEMO_MODE) {
            if (extension != null) {
                if(extension.length() > 4)
                retval = "0394" + extension.substring(4);
            }
        }

        return retval;
    }
    public static boolean isDemoMode() {
        return DEMO_MODE;

    }
    public static String getDemoLastname(String firstname, String lastname, final String defaultValue) {
        String retval = lastname;
        if (DEMO_MODE) {
            int i = 0;
            // The surname is chosen from the sum of both names' hash codes modulo
            // DEMO_NAMES.length, so the same name pair always maps to the same surname.
            i += (firstname != null ? firstname.hashCode() : 0);
            i += (lastname != null ? lastname.hashCode() : 0);
            if (i != 0) {
                retval = DEMO_NAMES[Math.abs(i) % DEMO_NAMES.length];
            } else {
            	// A zero sum, for instance when both names are null, yields defaultValue instead
            	// of a picked name.
            	retval = defaultValue;
            }
        } else {
            retval = (lastname != null ? lastname : defaultValue);
        }

        return retval;
    }

    private static final String[] DEMO_NAMES = {
            "",
            "Johansson",
            "Andersson",
            "Karlsson",
            "Nilsson",
            "Eriksson",
            "Larsson",
            "Olsson",
            "Persson",
            "Svensson",
            "Pettersson",
            "Gustafsson",
            "Jonsson",
            "Jansson",
            "Hansson",
            "Jönsson",
            "Petersson",
            "Bengtsson",
            "Carlsson",
            "Gustavsson",
            "Magnusson",
            "Olofsson",
            "Lindberg",
            "Lindström",
            "Jakobsson",
            "Lindgren",
            "Axelsson",
            "Lundberg",
            "Bergström",
            "Lundgren",
            "Fredriksson",
            "Mattsson",
            "Berglund",
            "Berg",
            "Henriksson",
            "Håkansson",
            "Sandberg",
            "Danielsson",
            "Lindqvist",
            "Fransson",
            "Sjöberg",
            "Forsberg",
            "Johnsson",
            "Engström",
            "Samuelsson",
            "Lundin",
            "Eklund",
            "Lind",
            "Mårtensson",
            "Holm",
            "Lundqvist",
            "Nyström",
            "Holmberg",
            "Isaksson",
            "Bergman",
            "Söderberg",
            "Nordström",
            "Nyberg",
            "Eliasson",
            "Lundström",
            "Björk",
            "Arvidsson",
            "Gunnarsson",
            "Ström",
            "Berggren",
            "Månsson",
            "Wallin",
            "Hermansson",
            "Nordin",
            "Björklund",
            "Jonasson",
            "Andreasson",
            "Sundberg",
            "Hedlund",
            "Sandström",
            "Ekström",
            "Holmgren",
            "Sjögren",
            "Åberg",
            "Abrahamsson",
            "Öberg",
            "Göransson",
            "Hellström",
            "Martinsson",
            "Strömberg",
            "Blom",
            "Dahlberg"};

    /**
     * Only the exact value "true" enables demo mode; "TRUE" or any other value leaves it off.
     */
    private static final boolean DEMO_MODE = "true".equals(System.getProperty("desktop.demomode", "false"));
}
