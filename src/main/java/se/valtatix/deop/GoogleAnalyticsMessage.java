/*
 * A hit that GoogleAnalytics can post: its type, sent as the t parameter, and its payload, the
 * base query with the hit's own parameters appended.
 */
package se.valtatix.deop;

public interface GoogleAnalyticsMessage
{
    MessageType getMessageType();

    /** The base query ("v=1&tid=…&cid=…&t=…") followed by this hit's parameters. */
    String getMessagePayload(String baseQuery);

    enum MessageType
    {
        EVENT("event");

        private final String type;

        MessageType(String type)
        {
            this.type = type;
        }

        /** The Measurement Protocol hit type. */
        @Override
        public String toString()
        {
            return type;
        }
    }
}
