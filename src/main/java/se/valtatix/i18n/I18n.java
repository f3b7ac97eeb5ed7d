/*
 * Looks up UI strings from properties files in the tr/ classpath folder, read as UTF-8, for a
 * process-wide locale that defaults to English. The bundle loads lazily on first lookup and again
 * on every setLocale call. tr returns the current locale's value, else the English value, else the
 * key itself. Two helpers map fixed Swedish profile and queue descriptions to I18nString constants
 * and pass any other text through unchanged.
 */
package se.valtatix.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/*
 * Internationalization utility class for getting string values from ResourceBundles. English is the default
 * language/locale.
 */
public class I18n
{
    public final static String LC_ENGLISH = "en";
    public final static String LC_SWEDISH = "sv";
    public final static String LC_DANISH = "da";
    public final static String LC_NORWEGIAN = "no";

    /**
     * Parallel to SUPPORTED_LANGUAGES_NAMES by index, so both arrays must keep the same order;
     * index 0 is the default language.
     */
    public static final String[] SUPPORTED_LANGUAGES = { LC_ENGLISH, LC_SWEDISH, LC_DANISH, LC_NORWEGIAN };
    public static final String[] SUPPORTED_LANGUAGES_NAMES = { "English", "Svenska", "Dansk", "Norsk" };

    public static final String DEFAULT_LANGUAGE = SUPPORTED_LANGUAGES[0];
    /**
     * Null until a load succeeds; a failed load leaves the previous value, so after a failed
     * setLocale lookups keep using the old language's bundle.
     */
    private static ResourceBundle messageBundle;
    private static Locale locale = new Locale(DEFAULT_LANGUAGE);

    private static void loadMessageBundle()
    {

        try
        {
            // getBundle asks UTF8Control for each candidate, such as MessageBundle_sv then the
            // base MessageBundle, and chains the found bundles as parents.
            messageBundle = ResourceBundle.getBundle("MessageBundle", locale, new UTF8Control());
        }
        catch (MissingResourceException mre)
        {
            // The failure is only printed, so callers see null values and tr falls back.
            System.err.println("Failed to load bundle for " + locale.getLanguage());
        }
    }

    // Loads the bundle properties from the "tr/" resource folder, read as UTF-8
    private static class UTF8Control extends ResourceBundle.Control
    {
        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
                                        boolean reload) throws IllegalAccessException, InstantiationException, IOException
        {
            // For baseName "MessageBundle" and locale sv this gives "MessageBundle_sv.properties",
            // read from "tr/MessageBundle_sv.properties".
            String bundleName = toBundleName(baseName, locale);
            String resourceName = toResourceName(bundleName, "properties");

            ResourceBundle bundle = null;
            InputStream stream = null;

            // On reload the file is opened through a URL connection with caching off so changed
            // contents are read; otherwise a plain classpath stream is used.
            if (reload)
            {
                URL url = loader.getResource("tr/" + resourceName);
                if (url != null)
                {
                    URLConnection connection = url.openConnection();
                    if (connection != null)
                    {
                        connection.setUseCaches(false);
                        stream = connection.getInputStream();
                    }
                }
            }
            else
            {
                stream = loader.getResourceAsStream("tr/" + resourceName);
            }

            // Returning null when no file exists tells ResourceBundle to move on to the next
            // candidate locale.
            if (stream != null)
            {
                try
                {
                    // The explicit UTF-8 reader keeps non-ASCII text, such as Swedish letters,
                    // independent of the platform default charset.
                    bundle = new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
                }
                finally
                {
                    // Closed in finally so the stream is released even if parsing throws.
                    stream.close();
                }
            }
            return bundle;
        }

        // A language without its own file falls back to the English base bundle, never to the
        // machine's own locale.
        @Override
        public Locale getFallbackLocale(String baseName, Locale locale)
        {
            return null;
        }

    }

    private static ResourceBundle getMessageBundle()
    {

        if (messageBundle == null)
        {
            loadMessageBundle();
        }

        return messageBundle;
    }

    /**
     * Returns null both when no bundle is loaded and when the key is absent, so tr treats both as
     * untranslated.
     */
    private static String getTranslatedString(String key)
    {
        ResourceBundle bundle = getMessageBundle();

        if (bundle != null)
        {
            try
            {
                return bundle.getString(key);
            }
            catch (MissingResourceException mre)
            {
                return null;
            }
        }

        return null;
    }

    public static String tr(I18nString i18nString)
    {
        // The constant name is the lookup key, e.g. Profile_Lunch looks up "Profile_Lunch".
        return tr(i18nString.name());
    }

    /*
     *
     * The actual translation call - accepts a key and returns a string for the current locale
     *
     */
    private static String tr(String key)
    {

        String translated = getTranslatedString(key);
        // An empty value counts as missing and takes the fallback path.
        if (translated != null && translated.length() > 0)
        {
            return translated;
        }
        else
        {
            String fallback = key;

            // Example: locale sv and key absent from the Swedish bundle loads the English bundle
            // and returns its value, or the key if English lacks it too; under English the second
            // lookup is skipped as it would repeat the first.
            if (!locale.getLanguage().equals(DEFAULT_LANGUAGE))
            {

                ResourceBundle bundle = ResourceBundle.getBundle("MessageBundle", new Locale(DEFAULT_LANGUAGE),
                        new UTF8Control());

                try
                {
                    fallback = bundle.getString(key);
                }
                catch (MissingResourceException mre)
                {
                    // keep the key itself as fallback
                }
            }

            return fallback;
        }
    }

    /*
     *
     * Changes the current locale
     *
     */
    public static void setLocale(String lc)
    {
        // Loads eagerly so the next lookup uses the new language; the code is not checked against
        // SUPPORTED_LANGUAGES.
        locale = new Locale(lc);
        loadMessageBundle();
    }

    public static Locale getLocale()
    {

        return locale;
    }

    /*
     *
     * Swedish profile descriptions that are translated to the current locale
     *
     */
    public enum OriginalProfileDescription
    {
        AVAILABLE("Tillgänglig"),
        LUNCH("Lunch"),
        MEETING("Möte"),
        LEFT_FOR_THE_DAY("Slutat för dagen"),
        HOLIDAY("Semester"),
        SICK("Sjuk"),
        OUT_OF_OFFICE("Tillfälligt ute"),
        BUSINESS_TRIP("Tjänsteresa"),
        SICK_CHILD("Vård av barn"),
        TRAINING("Utbildning");

        private final String mText;

        OriginalProfileDescription(String text)
        {
            mText = text;
        }

        @Override
        public String toString()
        {
            return mText;
        }
    }

    /**
     * Exact, case-sensitive match: "Möte" returns Profile_Meeting's string, while "möte" or null
     * is returned unchanged.
     */
    public static String trProfileDescription(String str)
    {
        if (OriginalProfileDescription.AVAILABLE.toString().equals(str))
        {
            return I18nString.Profile_Available.toString();
        }
        else if (OriginalProfileDescription.LUNCH.toString().equals(str))
        {
            return I18nString.Profile_Lunch.toString();
        }
        else if (OriginalProfileDescription.MEETING.toString().equals(str))
        {
            return I18nString.Profile_Meeting.toString();
        }
        else if (OriginalProfileDescription.LEFT_FOR_THE_DAY.toString().equals(str))
        {
            return I18nString.Profile_Left_for_the_day.toString();
        }
        else if (OriginalProfileDescription.HOLIDAY.toString().equals(str))
        {
            return I18nString.Profile_Holiday.toString();
        }
        else if (OriginalProfileDescription.SICK.toString().equals(str))
        {
            return I18nString.Profile_Sick_leave.toString();
        }
        else if (OriginalProfileDescription.OUT_OF_OFFICE.toString().equals(str))
        {
            return I18nString.Profile_Out_of_office.toString();
        }
        else if (OriginalProfileDescription.BUSINESS_TRIP.toString().equals(str))
        {
            return I18nString.Profile_Business_trip.toString();
        }
        else if (OriginalProfileDescription.SICK_CHILD.toString().equals(str))
        {
            return I18nString.Profile_Sick_child.toString();
        }
        else if (OriginalProfileDescription.TRAINING.toString().equals(str))
        {
            return I18nString.Profile_Training.toString();
        }


        return str;
    }

    public static String trQueueDescription(String str)
    {
        // Only these two exact Swedish strings are mapped; any other input, including null, is
        // returned as is.
        if ("Öppen".equals(str))
        {
            return I18nString.Queue_open.toString();
        }
        else if ("Stängd".equals(str))
        {
            return I18nString.Queue_closed.toString();
        }

        return str;
    }
}
