/*
 * Keeps a local cache of the logged-in user's personal voice mailbox and the shared voice
 * mailboxes, filled by two asynchronous API fetches. updateMailboxes starts both fetches only when
 * no update cycle is running, and each fetch's callback swaps in its map under a shared lock.
 * UpdateStatus counts the two completions so that onUpdatedVoicemails goes out once per cycle.
 * getMailboxes merges both maps into a read-only snapshot, with the personal box first. Audio
 * download and removal pick the extension or voicemail resource from the key stored on each
 * message, and an optional MWI push subscription raises new-message events and refreshes on shared
 * notices.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.ForbiddenException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.EntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.resource.VoicemailsResource;
import se.valtatix.api.internal.tpn.MWINotice;
import se.valtatix.api.internal.tpn.MWISharedNotice;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.proxy.PushProxy;
import se.valtatix.tdp.utils.DirectFuture;

public class Voicemail implements Application.ApplicationComponent
{
    private static final Logger LOG = LoggerFactory.getLogger(Voicemail.class);
    private static final String MY_VOICE_MAIL = I18nString.My_voice_mail.toString();

    /**
     * PERSONAL and SHARED record which fetch has finished; INFO only asks whether the cycle is
     * idle and changes no state.
     */
    private enum UpdateRange
    {
        PERSONAL, SHARED, INFO;
    }

    /**
     * Tracks one update cycle, which is busy from init until both ranges are recorded or reset is
     * called. Callers also synchronize on this instance, so a check followed by init, or a
     * completion followed by reset, happens as one step.
     */
    private class UpdateStatus
    {
        private boolean mPersonalMailboxUpdated = false;
        private boolean mSharedMailboxesUpdated = false;
        private boolean mBusy = false;

        /**
         * Must run before the fetches start, so that a completion left over from an earlier cycle
         * cannot count toward this one.
         */
        public synchronized void init()
        {
            mPersonalMailboxUpdated = false;
            mSharedMailboxesUpdated = false;
            mBusy = true;
        }

        /**
         * Clears only the busy flag, so a later updateMailboxes can start a new cycle even while
         * the other fetch of this cycle is still running.
         */
        public synchronized void reset()
        {
            mBusy = false;
        }

        /**
         * Returns true when no cycle is busy after recording the range. After init, PERSONAL
         * returns false, and a later SHARED sets both flags, clears busy and returns true, in
         * either order. Once reset has run, any later completion returns true at once.
         */
        public synchronized boolean updateCompleted(UpdateRange updateRange)
        {
            switch (updateRange)
            {
                case PERSONAL:
                    mPersonalMailboxUpdated = true;
                    break;
                case SHARED:
                    mSharedMailboxesUpdated = true;
                    break;
                case INFO:
                    return !mBusy;
                default:
            }

            if (mPersonalMailboxUpdated && mSharedMailboxesUpdated)
            {
                mBusy = false;
            }
            return !mBusy;
        }
    }

    /**
     * Listeners receive these through the event bus proxy, not by direct calls from this class.
     */
    public static interface VoiceMessageCallback
    {
        /**
         * Notify that a new voice message has arrived
         * @param silent true if we should not notify the user about the arrived message, false otherwise
         * @param callerId the callerId associated with the message or {@code null} if not present
         */
        @EventBus.Callback
        void onNewVoiceMessage(boolean silent, String callerId);

        @EventBus.Callback
        void onUpdatedVoicemails();

        @EventBus.Callback
        void onFetchVoicemailError();
    }

    /**
     * Newest first: the operands are swapped, so a later date sorts earlier.
     */
    private static final Comparator<VoiceMessage> MESSAGE_COMPARATOR = new Comparator<VoiceMessage>()
    {
        @Override
        public int compare(VoiceMessage vm1, VoiceMessage vm2)
        {
            return vm2.getReceivedDate().compareTo(vm1.getReceivedDate()); // Sort descending order
        }
    };

    /**
     * Pairs a message DTO with the key of the mailbox that owns it. The key's concrete type
     * decides which resource serves audio and removal for the message.
     */
    public static final class VoiceMessage
    {
        private final EntityKey mKey;
        private final VoiceMessageDTO mData;

        public VoiceMessage(EntityKey key, VoiceMessageDTO data)
        {
            mKey = key;
            mData = data;
        }

        public String getUniqueId()
        {
            return mData.getUniqueId();
        }

        public Date getReceivedDate()
        {
            // Builds a new Date from the millisecond value, so callers cannot change the DTO's
            // date through the result.
            return new Date(mData.getReceivedDate().getTime());
        }

        public int getDurationInSeconds()
        {
            return mData.getDurationInSeconds();
        }
        
        public VoiceMessageDTO.VoiceMessageState getState()
        {
            return mData.getVoiceMessageState();
        }

        public String getNumber()
        {
            return mData.getNumber();
        }
        
        public boolean isUnknown()
        {
            // Case-insensitive substring match on the number; a null number gives false.
            return mData.getNumber() != null && mData.getNumber().toLowerCase().contains("unknown");
        }

        private EntityKey getKey()
        {
            return mKey;
        }
    }


    private final Application mApplication;
    private final ApiClient mApiClient;

    /**
     * Guards the update cycle and also serves as the monitor for check-then-act sequences on it.
     */
    private final UpdateStatus mUpdateStatus = new UpdateStatus();
    /**
     * Guards both mailbox maps during replacement and during the merge in getMailboxes.
     */
    private final Object mVoicemailLock = new Object();
    /**
     * Makes startPushSubscription act only on its first call. It stays true after the listener is
     * released, so a later call does not subscribe again.
     */
    private AtomicBoolean mPushSubscriptionStarted = new AtomicBoolean(false);

    /**
     * Holds at most one entry, keyed by the localized "my voice mail" name.
     */
    private Map<String, List<VoiceMessage>> mPersonalMailbox = new HashMap<>();
    /**
     * Insertion order keeps the shared mailboxes in the order the API returned them when
     * getMailboxes lists them.
     */
    private Map<String, List<VoiceMessage>> mSharedMailboxes = new LinkedHashMap<>();

    /**
     * Starts the first fetch cycle right away, so callbacks may arrive after the constructor
     * returns and can fire on another thread.
     */
    public Voicemail(Application application, ApiClient apiClient)
    {
        mApplication = application;
        mApiClient = apiClient;

        updateMailboxes();
    }

    /**
     * Starts fetching the voice mailboxes if no other request is in progress. When the voice mail is
     * available in "addPersonalContent" and "addSharedContent" the {@link VoiceMessageCallback#onUpdatedVoicemails()} call is
     * sent to interested parties.
     */
    public void updateMailboxes()
    {
        boolean update = false;
        // Checking idleness and calling init under one monitor means that only one of several
        // concurrent callers starts the fetches.
        synchronized (mUpdateStatus)
        {
            if (mUpdateStatus.updateCompleted(UpdateRange.INFO))
            {
                mUpdateStatus.init();
                update = true;
            }
        }
        if (update)
        {
            LOG.info("Starting asynch update of voice mailboxes");
            // The two fetches run independently, and their order does not matter because
            // completion is recorded per range.
            getVoicemails();
            getVoiceMessages();
        }
    }

    /**
     * Get mailboxes into a map where the key is the visible name of the mailbox
     *
     * @return Mailboxes
     */
    public Map<String, List<VoiceMessage>> getMailboxes()
    {
        // Personal entries go in first. Shared keys never equal the personal name
        // (generateSharedMapKey ensures this), so putAll cannot overwrite it. The message lists
        // are not copied, but later updates put new lists into the maps instead of changing the
        // old ones.
        Map<String, List<VoiceMessage>> mailboxes = new LinkedHashMap<>();
        synchronized (mVoicemailLock)
        {
            mailboxes.putAll(mPersonalMailbox);
            mailboxes.putAll(mSharedMailboxes);
        }
        return Collections.unmodifiableMap(mailboxes);
    }

    /**
     * Get audio file for voice message
     *
     * @param voiceMessage The voice message to get the audio for
     */
    public Future<byte[]> getVoiceMessageAudio(VoiceMessage voiceMessage)
    {
        // Default result, returned unchanged when the message is null or its key is neither an
        // extension key nor a voicemail key.
        Future<byte[]> audio = new DirectFuture<byte[]>(null);
        if (voiceMessage == null)
            return audio;

        EntityKey key = voiceMessage.getKey();
        if (key instanceof ExtensionEntityKey)
        {
            audio = getAudioFile((ExtensionEntityKey) key, voiceMessage.getUniqueId());
        }
        else if (key instanceof VoicemailEntityKey)
        {
            audio = getAudioFile((VoicemailEntityKey) key, voiceMessage.getUniqueId());
        }
        return audio;
    }

    /**
     * Remove voice message.
     *
     * @param voiceMessage The voice message to remove
     */
    public void removeVoiceMessage(VoiceMessage voiceMessage)
    {
        // Removal is remote only: the cached maps keep the message until a later updateMailboxes
        // replaces them.
        if (voiceMessage != null)
        {
            final EntityKey key = voiceMessage.getKey();
            if (key instanceof ExtensionEntityKey)
            {
                removeMessage((ExtensionEntityKey)key, voiceMessage.getUniqueId());
            }
            else if (key instanceof VoicemailEntityKey)
            {
                removeMessage((VoicemailEntityKey)key, voiceMessage.getUniqueId());
            }
        }
    }

    /**
     * MWIPushListener is triggered whenever there is a change in the user's voice box.
     * Get voicemails triggers a refetch of data, which we want to avoid if another refetch is already in progress
     */
    public void startPushSubscription()
    {
        // getAndSet checks and marks the flag atomically, so concurrent callers subscribe at most
        // once.
        if (mPushSubscriptionStarted.getAndSet(true))
        {
            return; // Already subscribed
        }

        PushProxy.MWIPushListener pushListener = new PushProxy.MWIPushListener()
        {
            @Override
            public void onPush(MWINotice notice)
            {
                Voicemail.LOG.info(String.format("Received MWI push notice: silent=%b, lastCallerId=%s", notice.isSilent(), notice.getLastCallerId()));
                VoiceMessageCallback notify = mApplication.getEventBus().getProxy(VoiceMessageCallback.class);
                // Every notice raises the new-message event, but only shared notices start a
                // refresh here.
                notify.onNewVoiceMessage(notice.isSilent(), notice.getLastCallerId());
                if (notice instanceof MWISharedNotice)
                {
                    updateMailboxes();
                }
            }
        };
        mApplication.getEventBus().subscribe(PushProxy.MWIPushListener.class, pushListener);
        // Registers a component whose release unsubscribes the listener, which ties the
        // subscription's lifetime to the application's resource release.
        mApplication.registerComponent(new Application.ApplicationComponent()
        {
            private boolean mReleased = false;

            @Override
            public void releaseApplicationResources()
            {
                mApplication.getEventBus().unsubscribe(PushProxy.MWIPushListener.class, pushListener);
                mReleased = true;
            }

            @Override
            public boolean hasApplicationResources()
            {
                return !mReleased;
            }
        });
    }

    /**
     * Add personal content from the logged in user into {@link Voicemail#mPersonalMailbox}
     *
     * @param voiceMessages List of VoiceMessageDTO
     */
    private void addPersonalContent(List<VoiceMessageDTO> voiceMessages)
    {
        // A null list leaves the old personal content in place, while an empty list replaces it
        // with an empty mailbox.
        if (voiceMessages != null)
        {
            String mailbox = MY_VOICE_MAIL;
            // Messages take the logged-in extension's key, so audio and removal for them go
            // through the extension resource when that key is an ExtensionEntityKey.
            EntityKey key = mApplication.getComponent(ContactDirectory2.class).getLoggedInExtension().getKey();
            List<VoiceMessage> messages = new ArrayList<VoiceMessage>();
            for (VoiceMessageDTO voiceMessage : voiceMessages)
            {
                messages.add(new VoiceMessage(key, voiceMessage));
            }
            // The list is built and sorted outside the lock, and only the swap is locked, which
            // keeps the lock short.
            Collections.sort(messages, MESSAGE_COMPARATOR);
            synchronized (mVoicemailLock)
            {
                mPersonalMailbox.clear();
                mPersonalMailbox.put(mailbox, messages);
            }
        }
    }

    /**
     * Add shared mailboxes in {@link Voicemail#mSharedMailboxes}
     *
     * @param voicemails List of VoicemailDTO
     */
    private void addSharedContent(List<VoicemailDTO> voicemails)
    {
        if (voicemails != null)
        {
            // The whole rebuild happens under the lock, so getMailboxes never sees a half-filled
            // shared map.
            synchronized (mVoicemailLock)
            {
                mSharedMailboxes.clear();
                for (VoicemailDTO voicemail : voicemails)
                {
                    // Names come from the contact's first name and are made unique. For example,
                    // two boxes named "Sales" become "Sales" and "Sales_".
                    String mailbox = generateSharedMapKey(mSharedMailboxes.keySet(), voicemail.getContact().getFirstName());
                    List<VoiceMessage> messages = new ArrayList<VoiceMessage>();
                    for (VoiceMessageDTO voiceMessage : voicemail.getVoiceMessages())
                    {
                        messages.add(new VoiceMessage(voicemail.getKey(), voiceMessage));
                    }
                    Collections.sort(messages, MESSAGE_COMPARATOR);
                    mSharedMailboxes.put(mailbox, messages);
                }
            }
        }
    }

    /**
     * Wraps the process of calling the API to get the audio file for the voice message.
     *
     * @param key The entity key for the extension
     * @param uniqueId The unique id for the voice message on the extension
     * @return  Future with the response data
     */
    private Future<byte[]> getAudioFile(final ExtensionEntityKey key, final String uniqueId)
    {
        // Errors are only logged here, and what the returned future then holds depends on
        // ApiClient.
        return mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, byte[]>()
        {
            @Override
            public byte[] run(ExtensionsResource resource)
            {
                return resource.getVoiceMessageAudio(key, uniqueId);
            }

            public void onError(ApiClient.ApiClientException e)
            {
                LOG.warn("Failed to get voice audio message from extension resource", e);
            }
        });
    }

    /**
     * Wraps the process of calling the API to get the audio file for the voice message.
     *
     * @param key The entity key for the voicemail
     * @param uniqueId The unique id for the voice message on the voicemail
     * @return  Future with the response data
     */
    private Future<byte[]> getAudioFile(final VoicemailEntityKey key, final String uniqueId)
    {
        return mApiClient.execute(new ApiClient.InternalApiRunnable<VoicemailsResource, byte[]>()
        {
            @Override
            public byte[] run(VoicemailsResource resource)
            {
                return resource.getVoiceMessageAudio(key, uniqueId);
            }

            public void onError(ApiClient.ApiClientException e)
            {
                LOG.warn("Failed to get voice audio message from voicemail resource", e);
            }
        });
    }

    /**
     * Wraps the process of calling the API to remove the voice message from the logged in extension.
     *
     * @param key The entity key for the extension
     * @param uniqueId The unique id for the voice message
     */
    private void removeMessage(final ExtensionEntityKey key, final String uniqueId)
    {
        // The returned future is dropped, so callers get no result or failure signal from the
        // removal.
        mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, Void>()
        {
            @Override
            public Void run(ExtensionsResource resource)
            {
                resource.removeVoiceMessage(key, uniqueId);
                return null;
            }

            public void onError(ApiClient.ApiClientException e)
            {
                LOG.warn("Failed to remove voice message from extension resource", e);
            }
        });
    }

    /**
     * Wraps the process of calling the API to remove the voice message from a shared mailbox voicemail.
     *
     * @param key The entity key for the voicemail
     * @param uniqueId The unique id for the voice message
     */
    private void removeMessage(final VoicemailEntityKey key, final String uniqueId)
    {
        mApiClient.execute(new ApiClient.InternalApiRunnable<VoicemailsResource, Void>()
        {
            @Override
            public Void run(VoicemailsResource resource)
            {
                resource.removeVoiceMessage(key, uniqueId);
                return null;
            }

            public void onError(ApiClient.ApiClientException e)
            {
                LOG.warn("Failed to remove voice message from voicemail resource", e);
            }
        });

    }

    /**
     * Wraps the process of calling the API to get all the available voicemails.
     */
    private void getVoicemails()
    {
        mApiClient.execute(new ApiClient.InternalApiRunnable<VoicemailsResource, List<VoicemailDTO>>()
        {
            @Override
            public List<VoicemailDTO> run(VoicemailsResource resource)
            {
                return resource.getVoicemails(RequestConfig.EVERYTHING, EntityFilter.DESKTOP);
            }

            @Override
            public void onResult(List<VoicemailDTO> voicemails)
            {
                addSharedContent(voicemails);
                // Records SHARED without a reset, so listeners are notified only if the personal
                // fetch has also finished.
                onFetchMailboxComplete(UpdateRange.SHARED, false);
            }

            public void onError(ApiClient.ApiClientException e)
            {
                LOG.warn("Failed to get voice mailboxes from voicemail resource", e);
                // The error is reported first, and then completion with a reset clears busy, so a
                // new cycle can be started.
                onFetchMailboxError(e.getCause());
                onFetchMailboxComplete(UpdateRange.SHARED, true);
            }
        });
    }

    /**
     * Wraps the process of calling the API to get all the available voice messages for the logged in user.
     */
    private void getVoiceMessages()
    {
        mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, List<VoiceMessageDTO>>()
        {
            @Override
            public List<VoiceMessageDTO> run(ExtensionsResource resource)
            {
                // The logged-in extension's key is cast to ExtensionEntityKey, which the
                // extensions resource requires.
                return resource.getVoiceMessages((ExtensionEntityKey) mApplication.getComponent(ContactDirectory2.class).getLoggedInExtension().getKey(), RequestConfig.ABBREVIATED);
            }

            @Override
            public void onResult(List<VoiceMessageDTO> voiceMessages)
            {
                addPersonalContent(voiceMessages);
                onFetchMailboxComplete(UpdateRange.PERSONAL, false);
            }

            public void onError(ApiClient.ApiClientException e)
            {
                LOG.warn("Failed to get voice mailbox from extension resource", e);
                onFetchMailboxError(e.getCause());
                onFetchMailboxComplete(UpdateRange.PERSONAL, true);
            }
        });
    }

    /**
     * Is called when some mailbox is updated.
     * UpdateStatus keeps track of which mailbox update is finished. When both mailboxes are done, all listeners are notified.
     *
     * @param updateRange Which mailbox which is done
     * @param reset Something went wrong and we want to reset the update
     */
    private void onFetchMailboxComplete(UpdateRange updateRange, boolean reset)
    {
        // If the personal fetch fails, updateCompleted(PERSONAL) returns false while the cycle is
        // busy, and the reset then clears busy. A later SHARED completion, whether it succeeds or
        // fails, then returns true and still triggers onUpdatedVoicemails.
        boolean updateComplete = false;

        // Recording the completion and resetting under one monitor keeps updateMailboxes from
        // seeing the state in between.
        synchronized (mUpdateStatus)
        {
            if (mUpdateStatus.updateCompleted(updateRange))
            {
                updateComplete = true;
            }
            if (reset)
            {
                mUpdateStatus.reset();
            }
        }

        if (updateComplete)
        {
            // Raised outside the monitor, so listeners that call back into updateMailboxes cannot
            // block on it.
            mApplication.getEventBus().getProxy(VoiceMessageCallback.class).onUpdatedVoicemails();
        }
    }

    /**
     * Called when fetching a mailbox has failed; listeners are notified unless the cause was a 403 Forbidden response
     *
     * @param throwable Cause of the failure, may be null
     */
    private void onFetchMailboxError(Throwable throwable)
    {
        // A null cause is still reported; only a ForbiddenException cause is kept from listeners.
        if (throwable != null)
        {
            if (!(throwable instanceof ForbiddenException))
            {
                mApplication.getEventBus().getProxy(VoiceMessageCallback.class).onFetchVoicemailError();
            }
        }
        else
        {
            mApplication.getEventBus().getProxy(VoiceMessageCallback.class).onFetchVoicemailError();
        }
    }

    /**
     * Generates a key for shared mailbox map, based on mailbox name
     *
     * @param keys  Keys in the shared mailbox map
     * @param key   Name of this new mailbox
     * @return      new key
     */
    private static String generateSharedMapKey(Set<String> keys, String key)
    {
        // Appends underscores until the name is unused and differs from the personal mailbox name.
        // For example, with keys {"A", "A_"}, the name "A" becomes "A__".
        if (keys.contains(key) || key.equals(MY_VOICE_MAIL))
        {
            return generateSharedMapKey(keys, key.concat("_"));
        }
        return key;
    }

    @Override
    public void releaseApplicationResources()
    {
        // Empties both caches, so hasApplicationResources reports false until a later fetch fills
        // a map again.
        synchronized (mVoicemailLock)
        {
            mPersonalMailbox.clear();
            mSharedMailboxes.clear();
        }
    }

    @Override
    public boolean hasApplicationResources()
    {
        // The personal map holds an entry even when its list is empty, so any successful personal
        // fetch makes this true.
        return !mPersonalMailbox.isEmpty() || !mSharedMailboxes.isEmpty();
    }
}
