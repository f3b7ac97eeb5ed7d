/*
 * Builds an event hit for GoogleAnalytics, with category and action required at construction and
 * label and value optional, set afterwards. getMessagePayload appends these as ec, ea, el and ev
 * parameters to the base query that GoogleAnalytics supplies, leaving out unset optional ones.
 * getMessageType reports EVENT, which GoogleAnalytics sends as the t parameter.
 */
package se.valtatix.deop;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GoogleAnalyticsEvent implements GoogleAnalyticsMessage
{
    private static final String EVENT_CATEGORY = "ec";
    private static final String EVENT_ACTION = "ea";
    private static final String EVENT_LABEL = "el";
    private static final String EVENT_VALUE = "ev";

    private Category category;
    private String action;
    private String label;
    private String value;

    public GoogleAnalyticsEvent(Category eventCategory, String eventAction)
    {
        // Rejecting null here ensures the ec and ea parameters never carry the text "null".
        if (eventCategory == null || eventAction == null)
        {
            throw new IllegalArgumentException("Arguments 'category' and 'action' are required");
        }
        this.category = eventCategory;
        this.action = eventAction;
    }

    public void setLabel(String eventLabel)
    {
        this.label = eventLabel;
    }

    public void setValue(String eventValue)
    {
        this.value = eventValue;
    }

    @Override
    public String getMessagePayload(String baseMessage)
    {
        // Example: category NAVIGATION, action "click", label "menu", value unset gives base +
        // "&ec=Navigation&ea=click&el=menu".
        StringBuilder parameters = new StringBuilder()
                .append(baseMessage)
                .append("&").append(EVENT_CATEGORY).append("=").append(encode(category.toString()))
                .append("&").append(EVENT_ACTION).append("=").append(encode(action));

        // Only null means unset; an empty label still adds "&el=".
        if (label != null)
        {
            parameters.append("&").append(EVENT_LABEL).append("=").append(encode(label));
        }

        if (value != null)
        {
            parameters.append("&").append(EVENT_VALUE).append("=").append(encode(value));
        }

        return parameters.toString();
    }

    private static String encode(String text)
    {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Override
    public MessageType getMessageType()
    {
        return MessageType.EVENT;
    }

    @Override
    public String toString()
    {
        // Multi-line text used in GoogleAnalytics log lines; unset optional fields print as null.
        return "{" +
                "\ncategory: " + category +
                "\naction: " + action +
                "\nlabel: " + label +
                "\nvalue: " + value +
                "\n}";
    }

    public enum Category
    {
        NAVIGATION("Navigation");

        private final String category;

        Category(String category)
        {
            this.category = category;
        }

        /**
         * This display text, not the constant name, is what appears in the ec parameter.
         */
        @Override
        public String toString()
        {
            return category;
        }
    }
}
