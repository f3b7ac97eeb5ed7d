/*
 * Holds the application's settings in one shared store: built-in defaults, settings loaded in
 * bulk, values set at runtime, and parsed command-line arguments kept separately. Lookups by short
 * key are prefixed with "tt." internally, while language text keys are built as
 * locale.<locale>.<key> before that prefix is added. Settings marked neither local nor locked are
 * written back through HomeUser when their value changes. Images are resolved from setting-named
 * files under a branded theme directory and cached by descriptor.
 */
package se.valtatix.tdp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Setting;
import se.valtatix.i18n.I18nString;

public final class Options {
    private static volatile Options instanceOfMe;
    private final static Logger LOG = Logger.getLogger(Options.class);
    private static String lang_prefix = "locale";
    private static String default_locale = "sv";
    private static String app_prefix = "tt";

    private static class OptionSetting {
        private final String name;
        private String value;
        private final boolean locked;
        private final boolean local;
        
        public OptionSetting(String name, String value, boolean locked, boolean local) {
            this.name = name;
            this.value = value;
            this.locked = locked;
            this.local = local;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isLocal() {
            return local;
        }      
    }
    /**
     * Keyed by full name including the "tt." prefix; shared by all instances because the maps are
     * static.
     */
    private static ConcurrentHashMap<String, OptionSetting> options = new ConcurrentHashMap<String, OptionSetting>();
    private static ConcurrentHashMap<String, String> arguments = new ConcurrentHashMap<String, String>();
    private static Map<String, Image> imageBuffer;

    private static final Logger LOGGER = Logger.getLogger(Options.class);

    // Create instance and define image buffer
    private Options() {
        String[][] root_settings = { 
                { "tt.os_type", System.getProperty("os.name").toLowerCase() },
                { "tt.voice_mail_nbr", "133" },
                { "tt.icon.application", "toptray.png" },
                { "tt.icon.shell_symbol", "statusremsan_xp32.png" },
                { "tt.icon.statusbar_win", "statusremsan_xp32.png" },
                { "tt.icon.statusbar_osx", "statusremsan_osx32.png" },
                { "tt.locale.sv.wl.title", I18nString.Sign_on.toString() },
                { "tt.locale.sv.wl.welcome_msg", I18nString.Welcome_Sign_on.toString() },
                { "tt.locale.sv.wl.username", I18nString.Username.toString() },
                { "tt.locale.sv.wl.password", I18nString.Password.toString() },
                { "tt.locale.sv.wl.login", I18nString.Sign_on.toString() },
                { "tt.locale.sv.wl.logging_in", I18nString.Signing_on.toString()+ "..." },
                { "tt.locale.sv.wl.login_error", I18nString.Failed_to_sign_on.toString() },
                { "tt.locale.sv.wl.wrong_lp", I18nString.Wrong_usernamepassword.toString() },
                { "tt.locale.sv.wl.exit", I18nString.Quit.toString() } };

        for (String[] set : root_settings) {
            options.put(set[0], new OptionSetting(set[0], set[1] , false, true));
        }
        imageBuffer = new HashMap<String, Image>();
    }
    // Get Options instance
    public static Options getInstance() {
        if (instanceOfMe == null) {
            instanceOfMe = new Options();
        }
        return instanceOfMe;
    }

    // Command line parsing
    public void parseCommandLineArgs(String[] args) {
        try {
            for (String s : args) {
                // Splits on the first "=" only, and strips leading dashes from the key, so
                // "--server=a=b" stores key "server" with value "a=b"; an argument with no "="
                // is not stored, and parsing continues with the next argument.
                String[] key_value = s.split("=", 2);
                if (key_value.length < 2) {
                    continue;
                }
                String key = key_value[0].replaceFirst("-*", "");
                arguments.put(key, key_value[1]);
                LOGGER.debug("Command line argument: " + key + "=" + key_value[1]);
            }
        } catch (ArrayIndexOutOfBoundsException aiiobe) {
            LOGGER.error("When trying to parse command line arguments", aiiobe);
        }
    }

    // Gets argument for corresponding key
    public String getCommandLineArgument(String key) {
        return arguments.get(key);
    }

    // Gets argument for key and allows falling back on options
    public String getCommandLineArgumentOrOption(String key) {
        String r = null;
        if (arguments.containsKey(key)) {
            r = arguments.get(key);
        } else {
            r = getOption(key);
        }

        return r;
    }

    // Gets options for key and allows falling back on arguments
    public String getOptionOrCommandLineArgument(String key) {
        String r = getOption(key);
        if (r == null && arguments.containsKey(key)) {
            r = arguments.get(key);
        }

        return r;
    }

    // Adds options
    public void addOptions(List<Setting> settings) {
        for (Setting s : settings) {
            if (options.containsKey(s.getName())) {
                LOG.debug("Already have " + s.getName() + ", replacing...");
            }
            // Stored under the name exactly as given, without adding the prefix, so getOption
            // finds it only when that name already starts with "tt."; a repeated name replaces the
            // old entry, and local is always false.
            options.put(s.getName(),new OptionSetting(s.getName(), s.getValue(), s.isLocked(), false));
        }
    }

    // Gets options, no fall-back string
    public String getOption(String key) {
        return getOption(key, null);
    }

    // Gets options, with fall-back string
    public String getOption(String key, String orElse) {
        // The key is prefixed here, so getOption("icon.application") reads "tt.icon.application";
        // an option whose stored value is null also returns null rather than orElse.
        if (hasOption(key)) {
            String value = options.get(app_prefix + "." + key).getValue();
            LOG.debug("Returning lang string \"" + value + "\" for key " + key);
            return value;
        }
        LOG.debug("Falling back on default '" + orElse + "' for " + key);
        return orElse;
    }

    // Getbooleans
    public boolean getOptionBool(String key) {
        String value = getOption(key, null);
        // Only the exact strings "true" and "1" count; "TRUE", "yes" or a missing option give
        // false.
        if (value != null && (value.equals("true") || value.equals("1"))) {
            return true;
        }

        return false;
    }

    // Sets booleans
    public void setOption(HomeUser homeUser, String name, boolean value) throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        setOption(homeUser, name, String.valueOf(value));
    }

    // Sets strings
    public void setOption(HomeUser homeUser, String name, String value) throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        setOption(homeUser, name, value, false);
    }

    // Sets strings; the local flag only applies when the option is created
    public void setOption(HomeUser homeUser, String name, String value, boolean local) throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        // A missing option is created and always counts as changed; for an existing one, changed
        // is true only when the value actually differs, compared null-safely.
        OptionSetting s = options.get(app_prefix + "." + name);
        boolean changed = false;
        if ((s != null)) {
            changed = !se.valtatix.topclient.Utils.nullsafeEquals(s.getValue(), value);
        }

        if (s == null) {
            s = new OptionSetting(app_prefix + "." + name, value, false, local);
            options.put(app_prefix + "." + name, s);
            changed = true;
        } else {
            s.setValue(value);
        }
        // Local and locked settings are still updated in memory but are never saved through
        // homeUser, and an unchanged value causes no call.
        if (!s.isLocal() && !s.isLocked() && changed) {
            Setting setting = new Setting(s.getName(), s.getValue());
            homeUser.saveSetting(setting);
        }
    }

    // Get language text
    public String getText(String key, String orElse) {
        // With the default locale "sv" and key "wl.title" this reads "tt.locale.sv.wl.title".
        String completeKey = lang_prefix + "." + getLocale() + "." + key;
        return getOption(completeKey, orElse);
    }

    // Get language text without fall-back string
    public String getText(String key) {
        return getText(key, null);
    }

    // Get language text
    public String getLocaleText(String locale, String key) {
        return getOption(lang_prefix + "." + locale + "." + key);
    }

    // Get user language settings
    public String getLocale() {
        // Falls back to "sv" when no current_locale has been set or loaded.
        if (hasOption("current_locale")) {
            return getOption("current_locale");
        } else {
            return default_locale;
        }
    }

    // Sets user language settings
    public void setLocale(HomeUser homeUser, String locale) throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        setOption(homeUser, "current_locale", locale);
    }

    // Checks if instance has specific option
    public boolean hasOption(String key) {
        return options.containsKey(app_prefix + "." + key);
    }

    // Gets an image from resources
    public Image getImage(String imgName) {
        // The cache is keyed by descriptor, not file name, so two descriptors naming the same file
        // load two separate images.
        String img_name = imgName;
        if (imageBuffer.containsKey(img_name)) {
            return imageBuffer.get(img_name);
        }

        String dirName = getImageDir();
        String fileName = getFileName(imgName);
        // The descriptor resolves to a file name through the options, for example
        // "icon.application" to "toptray.png"; an unknown descriptor yields "delete.png".
        InputStream image_stream = getClass().getResourceAsStream(dirName + fileName);

        // Fall back on original theme if we cannot get it from the custom directory
        if (image_stream == null) {
            // When the default theme also lacks the file the stream stays null and is passed on to
            // the Image constructor as is.
            image_stream = getClass().getResourceAsStream("/themes/default/icons/" + fileName);
        }

        try {
            imageBuffer.put(img_name, new Image(Display.getDefault(), image_stream));
        } finally {
            if (image_stream != null) {
                try {
                    image_stream.close();
                } catch (IOException e) {
                    LOG.debug("Could not close image stream for " + img_name, e);
                }
            }
        }
        return imageBuffer.get(img_name);
    }

    // Gets image dir
    private String getImageDir() {
        // Slashes are removed so the branding value becomes a single directory name under
        // /themes/, for example "acme/x" gives "/themes/acmex/icons/".
        String main_directory = getOption("branding.main_directory", "default").replaceAll("/", "");
        return "/themes/" + main_directory + "/icons/";
    }

    // Gets the file name configured for an image descriptor
    private String getFileName(String descriptor) {
        return getOption(descriptor, "delete.png");
    }
}
