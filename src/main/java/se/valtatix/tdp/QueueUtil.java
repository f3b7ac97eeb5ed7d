/*
 * Logs a queue member in to a queue or out of it through the internal API, and reports the outcome
 * only in the log. Both public methods call logInOrOut with a fixed flag. That method hands
 * ApplicationApiClient a runnable: run() sends the update, and onResult or onError writes a log
 * line. Nothing is returned to the caller and no error is thrown to it.
 */
package se.valtatix.tdp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;
import se.valtatix.api.internal.resource.QueuesResource;
import se.valtatix.tdp.net.ApplicationApiClient;

public class QueueUtil {
    private static final Logger LOG = LoggerFactory.getLogger(QueueUtil.class);

    public static void logIn(final QueueEntityKey queueKey, final QueueMemberEntityKey memberKey,
            ApplicationApiClient apiClient) {
        logInOrOut(apiClient, queueKey, memberKey, true);
    }

    public static void logOut(final QueueEntityKey queueKey, final QueueMemberEntityKey memberKey,
            ApplicationApiClient apiClient) {
        logInOrOut(apiClient, queueKey, memberKey, false);
    }

    /**
     * The logIn flag chooses both the value sent and the wording of the log messages.
     */
    private static void logInOrOut(ApplicationApiClient apiClient, final QueueEntityKey queueKey,
            final QueueMemberEntityKey memberKey, final boolean logIn) {
        apiClient
                .execute(new ApiClient.InternalApiRunnable<QueuesResource, QueueMemberDTO>() {

                    @Override
                    public QueueMemberDTO run(QueuesResource queuesResource) {

                        // The DTO carries only the member key and the new logged-in state, which
                        // is all the update sends.
                        QueueMemberDTO queueMember = new QueueMemberDTO();
                        queueMember.setKey(memberKey);
                        queueMember.setLoggedIn(logIn);
                        // The member key appears twice: once as the path key for the request and
                        // once inside the DTO.
                        return queuesResource.updateQueueMember(queueKey, memberKey, queueMember);
                    }

                    @Override
                    public void onResult(QueueMemberDTO member) {
                        // Reads the key from the returned DTO rather than from the key that was
                        // sent.
                        LOG.info("Queue member '" + member.getKey() + "' was successfully logged "
                                + (logIn ? "in to " : "out from ") + "queue "
                                + queueKey);
                    }

                    // On failure, a warning is logged with the key that was sent, and the
                    // exception itself is not logged.
                    public void onError(ApiClient.ApiClientException e) {
                        LOG.warn("Failed to log " + (logIn ? "in" : "out") + " queue member '"
                                + memberKey + "' " + (logIn ? "to" : "from") + " queue '"
                                + queueKey + "'");
                    }
                });

    }

}
