/*
 * Sends analytics hits to the Google Analytics collect endpoint as HTTPS POST requests. The
 * caller's thread opens and configures the connection, then the executor wrapper runs the body
 * write and the response check, so post returns without waiting on the network. Each hit starts
 * with a base query of protocol version, tracker id, client id and message type, and the
 * GoogleAnalyticsMessage appends its own parameters to it. Failures are only logged and never
 * thrown to the caller.
 */
package se.valtatix.deop;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.ExecutorWrapper;

public class GoogleAnalytics
{
    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleAnalytics.class);

    private static final String ENDPOINT = "https://www.google-analytics.com/collect";
    private static final String TRACKER_ID = "UA-XXXXXXXX-X";

    private static final String PROTOCOL_VERSION = "1";

    /**
     * Sent as the cid parameter in every hit posted through this instance.
     */
    private final String userID;
    private final ExecutorWrapper executorWrapper;

    public GoogleAnalytics(String userID, ExecutorWrapper executorWrapper)
    {
        this.userID = userID;
        this.executorWrapper = executorWrapper;
    }

    public void post(GoogleAnalyticsMessage message)
    {
        // Assigned only inside the try, and the catch returns, so the lambda below only ever
        // captures an opened connection.
        HttpsURLConnection connection;

        try
        {
            URL url = new URL(ENDPOINT);

            connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            // Must be set before getOutputStream is called in the task, or that call fails.
            connection.setDoOutput(true);
        }
        catch (IOException ioException)
        {
            LOGGER.warn("Failed to open connection to Google Analytics", ioException);
            return;
        }

        executorWrapper.execute(() -> {
            try(DataOutputStream writer = new DataOutputStream(connection.getOutputStream()))
            {
                // The message type is rendered through its toString as the t parameter.
                StringBuilder baseMessage = new StringBuilder()
                        .append("v=").append(PROTOCOL_VERSION)
                        .append("&tid=").append(TRACKER_ID)
                        .append("&cid=").append(userID)
                        .append("&t=").append(message.getMessageType());

                // For a NAVIGATION event with action "click" this yields
                // "v=1&tid=<tracker>&cid=<userID>&t=<type>&ec=Navigation&ea=click".
                String googleAnalyticsMessage = message.getMessagePayload(baseMessage.toString());

                LOGGER.debug("Sending ga event: " + message);
                writer.write(googleAnalyticsMessage.getBytes(StandardCharsets.UTF_8));
                writer.flush();

                // Reading the response code completes the request after the body is flushed; any
                // status other than 200 is logged and not retried.
                if (connection.getResponseCode() != 200)
                {
                    LOGGER.warn("Got response code '" + connection.getResponseCode() + "' when sending event: " + message);
                }
            }
            catch (IOException ioException)
            {
                LOGGER.warn("Failed to send event: " + message.toString(), ioException);
            }
        });
    }

}
