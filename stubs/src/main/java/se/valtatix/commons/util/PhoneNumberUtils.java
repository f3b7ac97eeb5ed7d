/*
 * Stand-in for the maker's commons library (not the maker's code). Normalises phone numbers with
 * Swedish defaults, handing the parsing and formatting on to libphonenumber. A number that
 * libphonenumber accepts as valid, or that carries an international or trunk prefix and has a
 * possible length, becomes an E164 number with its region, international and national forms.
 * Anything else, such as an internal extension "201", stays as written (separators removed) and
 * keeps the default region.
 */
package se.valtatix.commons.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class PhoneNumberUtils
{
    private static final String DEFAULT_REGION = "SE";
    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private PhoneNumberUtils()
    {
    }

    /** A parsed number: its region, E.164 form (or the plain number), national form and type. */
    public static class ValtatixNumber
    {
        public enum ValtatixNumberType
        {
            /** Parsed as a public number; getNumber is its E.164 form. */
            E164,
            /** Not a public number (extension, service code, text); getNumber is the number as written. */
            UNKNOWN
        }

        private final String mCountryCode;
        private final String mNumber;
        private final String mNationalNumber;
        private final String mText;
        private final ValtatixNumberType mNumberType;
        private final PhoneNumber mParsed;

        /**
         * @param number free text such as "070-123 45 67", "+46701234567" or "201"; null counts as empty
         * @param defaultRegion ISO region for numbers without a country code; null means "SE"
         */
        public ValtatixNumber(String number, String defaultRegion)
        {
            String region = defaultRegion != null && !defaultRegion.isEmpty() ? defaultRegion.toUpperCase() : DEFAULT_REGION;
            mText = number != null ? number.trim() : "";
            String cleaned = mText.replaceAll("[\\s\\-()./]", "");
            PhoneNumber parsed = parse(cleaned, region);
            if (parsed != null)
            {
                String numberRegion = UTIL.getRegionCodeForNumber(parsed);
                mCountryCode = numberRegion != null && !"ZZ".equals(numberRegion) ? numberRegion : region;
                mNumber = UTIL.format(parsed, PhoneNumberFormat.E164);
                mNationalNumber = UTIL.format(parsed, PhoneNumberFormat.NATIONAL).replaceAll("[^\\d]", "");
                mNumberType = ValtatixNumberType.E164;
            }
            else
            {
                mCountryCode = region;
                mNumber = cleaned;
                mNationalNumber = null;
                mNumberType = ValtatixNumberType.UNKNOWN;
            }
            mParsed = parsed;
        }

        /** Null unless the text is a public number: valid, or prefixed ("+", "00", "0") with a possible length. */
        private static PhoneNumber parse(String cleaned, String region)
        {
            if (cleaned.isEmpty() || !cleaned.matches("\\+?\\d+"))
            {
                return null;
            }
            try
            {
                PhoneNumber parsed = UTIL.parse(cleaned, region);
                boolean prefixed = cleaned.startsWith("+") || cleaned.startsWith("0");
                if (UTIL.isValidNumber(parsed) || (prefixed && UTIL.isPossibleNumber(parsed)))
                {
                    return parsed;
                }
            }
            catch (NumberParseException e)
            {
                // not a public number
            }
            return null;
        }

        /** ISO region of the number, or the default region when it is not a public number. */
        public String getCountryCode()
        {
            return mCountryCode;
        }

        /** E.164 form ("+46701234567"), or the number as written without separators ("201"). */
        public String getNumber()
        {
            return mNumber;
        }

        /** National form with trunk prefix ("0701234567"), or null when not a public number. */
        public String getNationalNumber()
        {
            return mNationalNumber;
        }

        public ValtatixNumberType getNumberType()
        {
            return mNumberType;
        }

        /** Display form: national format for a viewer in the number's region, international otherwise. */
        public String getPresentation(String viewerRegion)
        {
            if (mParsed == null)
            {
                return mText;
            }
            boolean sameRegion = mCountryCode.equalsIgnoreCase(viewerRegion != null ? viewerRegion : DEFAULT_REGION);
            return UTIL.format(mParsed, sameRegion ? PhoneNumberFormat.NATIONAL : PhoneNumberFormat.INTERNATIONAL);
        }

        @Override
        public String toString()
        {
            return mNumber + " (" + mNumberType + ", " + mCountryCode + ")";
        }
    }

    /**
     * Parses a number as the PBX routes it ("0046…", "0…", "+…" or an extension) relative to the
     * user's region. A leading "00" always means an international number. Never null.
     */
    public static ValtatixNumber convertRoutingNumberToValtatixNumber(String routingNumber, String region)
    {
        String number = routingNumber != null ? routingNumber.trim() : "";
        if (number.startsWith("00"))
        {
            number = "+" + number.substring(2);
        }
        return new ValtatixNumber(number, region);
    }

    /** E.164 form of a routing number with region SE; the input itself when it is not a public number. */
    public static String convertToE164(String number)
    {
        if (number == null)
        {
            return null;
        }
        ValtatixNumber valtatixNumber = convertRoutingNumberToValtatixNumber(number, DEFAULT_REGION);
        return valtatixNumber.getNumberType() == ValtatixNumber.ValtatixNumberType.E164 ? valtatixNumber.getNumber() : number;
    }
}
