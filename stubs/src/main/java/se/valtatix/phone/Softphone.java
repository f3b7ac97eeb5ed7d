/*
 * Stand-in for the maker's softphone library (not the maker's code). A plain-Java softphone without
 * a SIP stack or sound card: its account registers with the in-process stand-in PBX (see PbxLink),
 * calls placed on it are dialled through that PBX and calls the PBX offers to the registered
 * extension ring here. Answer, hang-up, hold, mute and DTMF drive a small call state machine whose
 * changes reach the listeners on the phone's own event thread. No audio is captured or played:
 * media time is counted (one packet each way per 20 ms) and reported as call statistics,
 * voicemail "playback" lasts as long as the WAV file, and the audio devices are the mixers of the
 * JVM's sound system, or one default device when it lists none.
 */
package se.valtatix.phone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class Softphone
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Softphone.class);

    /** Driver of the devices taken from the JVM's sound system. */
    static final String DRIVER = "JavaSound";
    /** The device listed when the sound system lists none. */
    static final String DEFAULT_DEVICE_NAME = "Default";
    /** One RTP packet each way per 20 ms of media. */
    private static final long PACKET_MILLIS = 20;
    /** Packets one DTMF digit takes: events for 100 ms plus three end packets. */
    private static final int DTMF_PACKETS = 8;
    private static final long STATISTICS_INTERVAL_MILLIS = 5000;
    /** Time an INVITE takes to leave, so the caller can add its listeners before any reply. */
    private static final long SIGNALLING_DELAY_MILLIS = 20;
    private static final String DTMF_DIGITS = "0123456789*#ABCD";

    public enum Ringtone
    {
        STANDARD, STANDARD_SLOW, SCALE, RING, FANCY, DOVE
    }

    public enum SoftphoneCallDirection
    {
        INCOMING, OUTGOING
    }

    /** Why a call ended; NONE while it is still up. */
    public enum HangupCause
    {
        NONE, LOCAL, REMOTE, BUSY, FAILED
    }

    /** The call could not be started. */
    public static class CallFailureException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public CallFailureException(String message)
        {
            super(message);
        }
    }

    /** The call could not be started because a selected audio device is gone. */
    public static class CallFailureDeviceException extends CallFailureException
    {
        private static final long serialVersionUID = 1L;

        public CallFailureDeviceException(String message)
        {
            super(message);
        }
    }

    /** The call could not be started because the media subsystem is not running. */
    public static class CallFailureDriverException extends CallFailureException
    {
        private static final long serialVersionUID = 1L;

        public CallFailureDriverException(String message)
        {
            super(message);
        }
    }

    public interface SoftphoneAccountListener
    {
        /** A call rings on the account; answer it, send ringing or hang it up. */
        void onIncomingCall(SoftphoneCall call);
    }

    public static class SoftphoneAccountAdapter implements SoftphoneAccountListener
    {
        @Override
        public void onIncomingCall(SoftphoneCall call)
        {
        }
    }

    public interface SoftphoneCallListener
    {
        /** The far end of an outgoing call rings. */
        void onRinging(SoftphoneCall call);

        /** The call is connected and media flows. */
        void onCallConnected(SoftphoneCall call);

        /** The call ended; the reason is in getHangupCause, gotBusy and inviteError. */
        void onHangup(SoftphoneCall call);

        /** A sample of the call's media counters, every few seconds and once when it ends. */
        void onCallStatistics(SoftphoneCall call, MediaStatistics mediaStatistics);
    }

    public static class SoftphoneCallAdapter implements SoftphoneCallListener
    {
        @Override
        public void onRinging(SoftphoneCall call)
        {
        }

        @Override
        public void onCallConnected(SoftphoneCall call)
        {
        }

        @Override
        public void onHangup(SoftphoneCall call)
        {
        }

        @Override
        public void onCallStatistics(SoftphoneCall call, MediaStatistics mediaStatistics)
        {
        }
    }

    public interface SoftphonePlayerListener
    {
        /** Playback stopped; eof is true when it ran to the end of the file. */
        void onStop(SoftphonePlayer player, boolean eof);
    }

    /** One sample of a call's media counters. */
    public static class MediaStatistics
    {
        private final long mSampleTime;
        private final boolean mMediaActive;
        private final StreamStatistics[] mRx;
        private final StreamStatistics[] mTx;

        MediaStatistics(long sampleTime, boolean mediaActive, StreamStatistics[] rx, StreamStatistics[] tx)
        {
            mSampleTime = sampleTime;
            mMediaActive = mediaActive;
            mRx = rx;
            mTx = tx;
        }

        /** When the sample was taken, in milliseconds since the epoch. */
        public long getSampleTime()
        {
            return mSampleTime;
        }

        /** Whether media flowed when the sample was taken (not on hold, not ended). */
        public boolean getMediaActive()
        {
            return mMediaActive;
        }

        public int getNumStreams()
        {
            return mRx.length;
        }

        public StreamStatistics getRxStreamStatistics(int stream)
        {
            return mRx[stream];
        }

        public StreamStatistics getTxStreamStatistics(int stream)
        {
            return mTx[stream];
        }
    }

    private enum CallState
    {
        /** Outgoing, INVITE sent, no reply yet. */
        CALLING,
        /** Incoming, offered to the application. */
        INCOMING,
        /** Ringing: the far end of an outgoing call, or this phone for an incoming one. */
        EARLY,
        CONFIRMED,
        DISCONNECTED
    }

    private final Object mLock = new Object();
    private final List<SoftphoneAccount> mAccounts = new ArrayList<SoftphoneAccount>();
    private final List<SoftphoneCall> mCalls = new ArrayList<SoftphoneCall>();
    private final List<SoftphonePlayer> mPlayers = new ArrayList<SoftphonePlayer>();

    private ExecutorService mEvents;
    private ScheduledExecutorService mTimer;
    private boolean mStarted;
    private int mSipPort;
    private String mUserAgent;
    /** Calling code of the user's country, used to dial numbers in national form; 0 = unknown. */
    private int mCallingCode;
    private volatile boolean mScanAudioDevices;

    private List<AudioDevice> mDevices = new ArrayList<AudioDevice>();
    private AudioDevice mCaptureDevice;
    private AudioDevice mPlaybackDevice;
    private AudioDevice mSecondaryRingtoneDevice;

    private float mTxLevel = 1f;
    private float mRxLevel = 1f;
    private float mRingtoneLevel = 1f;
    private float mAppliedTxLevel = 1f;
    private float mAppliedRxLevel = 1f;
    private float mAppliedRingtoneLevel = 1f;

    private Ringtone mIncomingRingtone = Ringtone.STANDARD;
    private boolean mIncomingRingtoneMuted;
    private boolean mRinging;
    private Ringtone mSampleRingtone;

    public Softphone()
    {
    }

    /**
     * Starts the phone.
     *
     * @param sipPort local SIP port (0 = any)
     * @param userAgent user agent the phone presents
     * @param scanAudioDevices list the sound system's devices; false lists only the default device
     * @param countryCode ISO region of the user, so numbers of that country are dialled in
     *        national form; null or unknown dials numbers as given
     * @return false if the phone is already running or the port is not a port
     */
    public boolean setup(int sipPort, String userAgent, boolean scanAudioDevices, String countryCode)
    {
        if (sipPort < 0 || sipPort > 65535) {
            LOGGER.error("Invalid SIP port " + sipPort);
            return false;
        }
        int callingCode = countryCode == null || countryCode.isEmpty() ? 0
                : PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode.toUpperCase());
        List<AudioDevice> devices = scanDevices(scanAudioDevices);
        synchronized (mLock) {
            if (mStarted) {
                LOGGER.warn("Soft phone is already set up");
                return false;
            }
            mSipPort = sipPort;
            mUserAgent = userAgent;
            mCallingCode = callingCode;
            mScanAudioDevices = scanAudioDevices;
            mDevices = devices;
            mCaptureDevice = defaultDevice(true);
            mPlaybackDevice = defaultDevice(false);
            mEvents = Executors.newSingleThreadExecutor(daemonThreads("softphone-events"));
            mTimer = Executors.newSingleThreadScheduledExecutor(daemonThreads("softphone-timer"));
            mStarted = true;
        }
        LOGGER.info("Soft phone started on SIP port " + sipPort + " as '" + userAgent + "', devices " + devices);
        return true;
    }

    /** Ends all calls and playback, drops the accounts and stops the phone's threads. */
    public void stop()
    {
        if (!shutdownActivity())
            return;
        synchronized (mLock) {
            mStarted = false;
            mSampleRingtone = null;
            // Queued events, such as the hang-ups above, are still delivered.
            mEvents.shutdown();
            mTimer.shutdownNow();
        }
        LOGGER.info("Soft phone stopped");
    }

    /** Ends all calls and playback, drops the accounts and rescans the audio devices. */
    public void reset()
    {
        if (!shutdownActivity())
            return;
        List<AudioDevice> devices = scanDevices(mScanAudioDevices);
        synchronized (mLock) {
            mDevices = devices;
            mCaptureDevice = defaultDevice(true);
            mPlaybackDevice = defaultDevice(false);
            mSecondaryRingtoneDevice = null;
        }
        LOGGER.info("Soft phone reset");
    }

    /** Returns false when the phone is not running. */
    private boolean shutdownActivity()
    {
        List<SoftphoneCall> calls;
        List<SoftphonePlayer> players;
        List<SoftphoneAccount> accounts;
        synchronized (mLock) {
            if (!mStarted)
                return false;
            calls = new ArrayList<SoftphoneCall>(mCalls);
            players = new ArrayList<SoftphonePlayer>(mPlayers);
            accounts = new ArrayList<SoftphoneAccount>(mAccounts);
        }
        for (SoftphoneCall call : calls)
            call.hangup();
        for (SoftphonePlayer player : players)
            player.stopPlayback();
        for (SoftphoneAccount account : accounts)
            removeAccount(account);
        return true;
    }

    /** Forgets every account and call listener. */
    public void clearListeners()
    {
        synchronized (mLock) {
            for (SoftphoneAccount account : mAccounts)
                account.mListeners.clear();
            for (SoftphoneCall call : mCalls)
                call.mListeners.clear();
        }
    }

    /**
     * An account for the user (the extension's number) at the registrar. Returns null when the
     * phone is not running or no user is given.
     */
    public SoftphoneAccount createAccount(String registrar, String realm, String username, String password)
    {
        if (username == null || username.isEmpty())
            return null;
        synchronized (mLock) {
            if (!mStarted)
                return null;
            SoftphoneAccount account = new SoftphoneAccount(registrar, realm, username, password);
            mAccounts.add(account);
            return account;
        }
    }

    /** Unregisters and drops the account; its calls go on. */
    public void removeAccount(SoftphoneAccount account)
    {
        synchronized (mLock) {
            if (!mAccounts.remove(account))
                return;
            account.mRemoved = true;
            account.mRegistered = false;
            account.updatePbxRegistration();
        }
    }

    public Collection<SoftphoneAccount> getAccounts()
    {
        synchronized (mLock) {
            return new ArrayList<SoftphoneAccount>(mAccounts);
        }
    }

    /** The calls that have not ended. */
    public Collection<SoftphoneCall> getCalls()
    {
        synchronized (mLock) {
            return new ArrayList<SoftphoneCall>(mCalls);
        }
    }

    public List<AudioDevice> listAudioDevices()
    {
        synchronized (mLock) {
            return new ArrayList<AudioDevice>(mDevices);
        }
    }

    /**
     * Rescans the devices. With keepSelection the selected devices stay when still listed and fall
     * back to the defaults otherwise; without it they stay as they are, and calls fail while one is
     * gone.
     */
    public void reloadAudioDeviceList(boolean keepSelection)
    {
        List<AudioDevice> devices = scanDevices(mScanAudioDevices);
        synchronized (mLock) {
            mDevices = devices;
            if (keepSelection) {
                if (!devices.contains(mCaptureDevice))
                    mCaptureDevice = defaultDevice(true);
                if (!devices.contains(mPlaybackDevice))
                    mPlaybackDevice = defaultDevice(false);
                if (!devices.contains(mSecondaryRingtoneDevice))
                    mSecondaryRingtoneDevice = null;
            }
        }
    }

    public AudioDevice getCaptureDevice()
    {
        synchronized (mLock) {
            return mCaptureDevice;
        }
    }

    public AudioDevice getPlaybackDevice()
    {
        synchronized (mLock) {
            return mPlaybackDevice;
        }
    }

    public AudioDevice getDefaultCaptureDevice()
    {
        synchronized (mLock) {
            return defaultDevice(true);
        }
    }

    public AudioDevice getDefaultPlaybackDevice()
    {
        synchronized (mLock) {
            return defaultDevice(false);
        }
    }

    /**
     * Selects the devices calls use; null for both selects the defaults. Both must be listed, able
     * to record and play respectively, and of the same driver.
     */
    public boolean setAudioDevices(AudioDevice captureDevice, AudioDevice playbackDevice)
    {
        synchronized (mLock) {
            if (captureDevice == null && playbackDevice == null) {
                mCaptureDevice = defaultDevice(true);
                mPlaybackDevice = defaultDevice(false);
                return mCaptureDevice != null && mPlaybackDevice != null;
            }
            if (captureDevice == null || playbackDevice == null
                    || !mDevices.contains(captureDevice) || captureDevice.getInputCount() <= 0
                    || !mDevices.contains(playbackDevice) || playbackDevice.getOutputCount() <= 0
                    || !captureDevice.getDriver().equals(playbackDevice.getDriver()))
                return false;
            mCaptureDevice = captureDevice;
            mPlaybackDevice = playbackDevice;
            return true;
        }
    }

    /** A listed playback device that rings too; null rings on the playback device only. */
    public boolean setSecondaryRingtoneDevice(AudioDevice device)
    {
        synchronized (mLock) {
            if (device != null && (!mDevices.contains(device) || device.getOutputCount() <= 0))
                return false;
            mSecondaryRingtoneDevice = device;
            return true;
        }
    }

    /** Microphone level for the next applyAudioLevels, 0..4 with 1 = unchanged. */
    public void setTXLevel(float level)
    {
        synchronized (mLock) {
            mTxLevel = clampLevel(level);
        }
    }

    /** Speaker level for the next applyAudioLevels, 0..4 with 1 = unchanged. */
    public void setRXLevel(float level)
    {
        synchronized (mLock) {
            mRxLevel = clampLevel(level);
        }
    }

    /** Ringtone level for the next applyRingtoneLevel, 0..4 with 1 = unchanged. */
    public void setRingtoneLevel(float level)
    {
        synchronized (mLock) {
            mRingtoneLevel = clampLevel(level);
        }
    }

    public void applyAudioLevels()
    {
        synchronized (mLock) {
            mAppliedTxLevel = mTxLevel;
            mAppliedRxLevel = mRxLevel;
        }
    }

    public void applyRingtoneLevel()
    {
        synchronized (mLock) {
            mAppliedRingtoneLevel = mRingtoneLevel;
        }
    }

    private static float clampLevel(float level)
    {
        return Float.isNaN(level) ? 1f : Math.max(0f, Math.min(4f, level));
    }

    /** Silences the ringtone of incoming calls; the calls still ring. */
    public void muteIncomingRingtone(boolean mute)
    {
        synchronized (mLock) {
            mIncomingRingtoneMuted = mute;
            updateRingtone();
        }
    }

    public void setIncomingRingtone(Ringtone ringtone)
    {
        if (ringtone == null)
            return;
        synchronized (mLock) {
            mIncomingRingtone = ringtone;
        }
    }

    /** Starts a preview of the ringtone (null = the incoming ringtone) until it is stopped. */
    public void playIncomingRingtoneSample(Ringtone ringtone)
    {
        synchronized (mLock) {
            mSampleRingtone = ringtone != null ? ringtone : mIncomingRingtone;
            LOGGER.info("Ringtone sample " + mSampleRingtone + " playing at level " + mAppliedRingtoneLevel);
        }
    }

    public void stopIncomingRingtoneSample()
    {
        synchronized (mLock) {
            if (mSampleRingtone != null)
                LOGGER.info("Ringtone sample " + mSampleRingtone + " stopped");
            mSampleRingtone = null;
        }
    }

    /**
     * "Plays" a WAV file: the player runs for the length of the file and then reports the end.
     *
     * @throws IOException if the file cannot be read as audio or the phone is not running
     */
    public SoftphonePlayer playFile(File wav, SoftphonePlayerListener listener, float level) throws IOException
    {
        long millis = audioMillis(wav);
        SoftphonePlayer player;
        synchronized (mLock) {
            if (!mStarted)
                throw new IOException("The soft phone is not running");
            player = new SoftphonePlayer(wav, listener);
            mPlayers.add(player);
            final SoftphonePlayer started = player;
            player.mFuture = mTimer.schedule(() -> started.finish(true), millis, TimeUnit.MILLISECONDS);
        }
        LOGGER.info("Playing " + wav + " (" + millis + " ms) at level " + clampLevel(level));
        return player;
    }

    private static long audioMillis(File file) throws IOException
    {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat format = in.getFormat();
            long frames = in.getFrameLength();
            if (frames == AudioSystem.NOT_SPECIFIED || format.getFrameRate() <= 0)
                throw new IOException("Unknown length of " + file);
            return Math.round(frames * 1000.0 / format.getFrameRate());
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Not a playable audio file: " + file, e);
        }
    }

    /** Voicemail playback started by playFile. */
    public class SoftphonePlayer
    {
        private final File mFile;
        private final SoftphonePlayerListener mListener;
        private ScheduledFuture<?> mFuture;
        private boolean mPlaying = true;

        SoftphonePlayer(File file, SoftphonePlayerListener listener)
        {
            mFile = file;
            mListener = listener;
        }

        /** Stops playback before the end; no effect once it has stopped. */
        public void stopPlayback()
        {
            finish(false);
        }

        private void finish(boolean eof)
        {
            synchronized (mLock) {
                if (!mPlaying)
                    return;
                mPlaying = false;
                mPlayers.remove(this);
                if (!eof && mFuture != null)
                    mFuture.cancel(false);
            }
            LOGGER.info("Playback of " + mFile + (eof ? " finished" : " stopped"));
            if (mListener != null)
                dispatch(() -> mListener.onStop(this, eof));
        }
    }

    /** A SIP account of the phone, registered with the stand-in PBX. */
    public class SoftphoneAccount
    {
        private final String mRegistrar;
        private final String mRealm;
        private final String mUsername;
        private final String mPassword;
        private final PbxLink mLink = new PbxLink(this);
        private final List<SoftphoneAccountListener> mListeners = new CopyOnWriteArrayList<SoftphoneAccountListener>();
        /** The account's calls by PBX channel. */
        private final Map<String, SoftphoneCall> mChannels = new HashMap<String, SoftphoneCall>();
        /** Registered as the user asked (setRegister). */
        private boolean mRegistered;
        /** Registered at the PBX: as the user asked, or for the account's calls. */
        private boolean mPbxRegistered;
        private boolean mRemoved;

        SoftphoneAccount(String registrar, String realm, String username, String password)
        {
            mRegistrar = registrar;
            mRealm = realm;
            mUsername = username;
            mPassword = password;
        }

        public void addListener(SoftphoneAccountListener listener)
        {
            if (listener != null)
                mListeners.add(listener);
        }

        /**
         * Registers the account so its incoming calls ring here, or unregisters it. False if the
         * account is gone, the phone is not running, the password is wrong or the PBX knows no
         * such user.
         */
        public boolean setRegister(boolean register)
        {
            synchronized (mLock) {
                if (mRemoved || !mStarted)
                    return false;
                if (register) {
                    mRegistered = mLink.register(mUsername, mPassword);
                    mPbxRegistered |= mRegistered;
                    LOGGER.info("Registration of " + mUsername + "@" + mRealm + " at " + mRegistrar
                            + " from SIP port " + mSipPort + " (" + mUserAgent + ")"
                            + (mRegistered ? " succeeded" : " failed"));
                    return mRegistered;
                }
                mRegistered = false;
                updatePbxRegistration();
                return true;
            }
        }

        /**
         * Dials a number through the PBX. Numbers of the user's own country may be given in
         * international form.
         *
         * @throws CallFailureException when there is nothing to dial or the account is gone
         * @throws CallFailureDeviceException when a selected audio device is no longer listed
         * @throws CallFailureDriverException when the phone is not running
         */
        public SoftphoneCall makeCall(String number) throws CallFailureException
        {
            final String target = dialString(number);
            if (target.isEmpty())
                throw new CallFailureException("No number to call");
            final SoftphoneCall call;
            synchronized (mLock) {
                if (!mStarted)
                    throw new CallFailureDriverException("The soft phone is not running");
                if (mRemoved)
                    throw new CallFailureException("The account has been removed");
                String missing = missingDevice();
                if (missing != null)
                    throw new CallFailureDeviceException(missing);
                call = new SoftphoneCall(this, SoftphoneCallDirection.OUTGOING, number, false);
                mCalls.add(call);
                mTimer.schedule(() -> call.invite(target), SIGNALLING_DELAY_MILLIS, TimeUnit.MILLISECONDS);
            }
            LOGGER.info("Calling " + target + " from " + mUsername);
            return call;
        }

        /**
         * Under the lock. The PBX tells only the registered phone of an extension about its calls,
         * so the account stays registered there while it has calls, also when the user has not
         * registered it (calls offered then are refused in incoming).
         */
        private void updatePbxRegistration()
        {
            boolean needed = !mRemoved && (mRegistered || !mChannels.isEmpty());
            if (needed && !mPbxRegistered) {
                mPbxRegistered = mLink.register(mUsername, mPassword);
            } else if (!needed && mPbxRegistered) {
                mLink.unregister(mUsername);
                mPbxRegistered = false;
            }
        }

        /** PBX: a call rings on this account. */
        void incoming(String channel, String callerNumber, boolean autoAnswer)
        {
            final SoftphoneCall call;
            synchronized (mLock) {
                if (!mStarted || mRemoved || !mRegistered) {
                    // Temporarily Unavailable
                    mLink.hangup(channel, 480);
                    return;
                }
                call = new SoftphoneCall(this, SoftphoneCallDirection.INCOMING, callerNumber, autoAnswer);
                call.mChannel = channel;
                mChannels.put(channel, call);
                mCalls.add(call);
            }
            dispatch(() -> {
                for (SoftphoneAccountListener listener : mListeners)
                    listener.onIncomingCall(call);
            });
        }

        /** PBX: the far end of an outgoing call rings. */
        void remoteRinging(String channel)
        {
            synchronized (mLock) {
                SoftphoneCall call = mChannels.get(channel);
                if (call != null && call.mState == CallState.CALLING) {
                    call.mState = CallState.EARLY;
                    call.fire(listener -> listener.onRinging(call));
                }
            }
        }

        /** PBX: the channel is connected. */
        void connected(String channel)
        {
            synchronized (mLock) {
                SoftphoneCall call = mChannels.get(channel);
                if (call != null)
                    call.connect();
            }
        }

        /** PBX: the channel ended. */
        void ended(String channel, int sipCode)
        {
            synchronized (mLock) {
                SoftphoneCall call = mChannels.get(channel);
                if (call != null)
                    call.remoteHangup(sipCode);
            }
        }
    }

    /** One call of the phone. */
    public class SoftphoneCall
    {
        private final SoftphoneAccount mAccount;
        private final SoftphoneCallDirection mDirection;
        private final String mRemoteNumber;
        private final boolean mAutoAnswer;
        private final List<SoftphoneCallListener> mListeners = new CopyOnWriteArrayList<SoftphoneCallListener>();
        private String mChannel;
        private CallState mState;
        private boolean mAnswered;
        private boolean mHeld;
        private boolean mMuted;
        private boolean mGotBusy;
        private boolean mInviteError;
        private HangupCause mHangupCause = HangupCause.NONE;
        private long mConnectedAt;
        private long mEndedAt;
        private long mMediaMillis;
        private long mMediaSince = -1;
        private long mDtmfPackets;
        private ScheduledFuture<?> mStatistics;

        SoftphoneCall(SoftphoneAccount account, SoftphoneCallDirection direction, String remoteNumber, boolean autoAnswer)
        {
            mAccount = account;
            mDirection = direction;
            mRemoteNumber = remoteNumber;
            mAutoAnswer = autoAnswer;
            mState = direction == SoftphoneCallDirection.INCOMING ? CallState.INCOMING : CallState.CALLING;
        }

        public void addListener(SoftphoneCallListener listener)
        {
            if (listener != null)
                mListeners.add(listener);
        }

        /** Answers a call that rings here. */
        public boolean answer()
        {
            synchronized (mLock) {
                if (mDirection != SoftphoneCallDirection.INCOMING || mAnswered
                        || (mState != CallState.INCOMING && mState != CallState.EARLY))
                    return false;
                String missing = missingDevice();
                if (missing != null) {
                    LOGGER.warn("Cannot answer: " + missing);
                    return false;
                }
                if (!mAccount.mLink.answer(mChannel))
                    return false;
                mAnswered = true;
                updateRingtone();
                return true;
            }
        }

        /** Sends 180 Ringing for a call that rings here, and rings. */
        public void sendRinging()
        {
            synchronized (mLock) {
                if (mState != CallState.INCOMING)
                    return;
                mState = CallState.EARLY;
                mAccount.mLink.ringing(mChannel);
                updateRingtone();
            }
        }

        /** Ends the call: cancels, rejects (603) or hangs up as its state needs. */
        public boolean hangup()
        {
            return hangup(0);
        }

        /** Ends the call; a call that rings here unanswered is rejected with sipCode. */
        public boolean hangup(int sipCode)
        {
            synchronized (mLock) {
                if (mState == CallState.DISCONNECTED)
                    return false;
                if (mChannel != null) {
                    boolean ringingHere = mDirection == SoftphoneCallDirection.INCOMING
                            && mState != CallState.CONFIRMED && !mAnswered;
                    if (ringingHere)
                        mAccount.mLink.hangup(mChannel, sipCode > 0 ? sipCode : 603);
                    else
                        mAccount.mLink.hangup(mChannel);
                }
                end(HangupCause.LOCAL);
                return true;
            }
        }

        public boolean hold()
        {
            return setHold(true);
        }

        public boolean unhold()
        {
            return setHold(false);
        }

        private boolean setHold(boolean hold)
        {
            synchronized (mLock) {
                if (mState != CallState.CONFIRMED || mHeld == hold || !mAccount.mLink.hold(mChannel, hold))
                    return false;
                mHeld = hold;
                if (hold)
                    pauseMedia();
                else
                    mMediaSince = System.currentTimeMillis();
                return true;
            }
        }

        /** Silences the microphone; packets are still sent. */
        public boolean mute()
        {
            return setMute(true);
        }

        public boolean unmute()
        {
            return setMute(false);
        }

        private boolean setMute(boolean mute)
        {
            synchronized (mLock) {
                if (mState == CallState.DISCONNECTED)
                    return false;
                mMuted = mute;
                return true;
            }
        }

        public boolean isMuted()
        {
            synchronized (mLock) {
                return mMuted;
            }
        }

        /** Sends one DTMF digit (0-9, *, #, A-D) on a connected call that is not on hold. */
        public boolean sendDTMF(char digit)
        {
            char upper = Character.toUpperCase(digit);
            synchronized (mLock) {
                if (mState != CallState.CONFIRMED || mHeld || DTMF_DIGITS.indexOf(upper) < 0
                        || !mAccount.mLink.sendDtmf(mChannel, upper))
                    return false;
                mDtmfPackets += DTMF_PACKETS;
                return true;
            }
        }

        /** Whether the PBX asked this phone to answer the call by itself. */
        public boolean getAutoAnswer()
        {
            return mAutoAnswer;
        }

        /** True until the call has ended. */
        public boolean isActive()
        {
            synchronized (mLock) {
                return mState != CallState.DISCONNECTED;
            }
        }

        /** True while the call is connected. */
        public boolean hasMedia()
        {
            synchronized (mLock) {
                return mState == CallState.CONFIRMED;
            }
        }

        public SoftphoneCallDirection getDirection()
        {
            return mDirection;
        }

        /** The number dialled, or the caller's number. */
        public String getRemoteNumber()
        {
            return mRemoteNumber;
        }

        /** An outgoing call that ended because the far end was busy. */
        public boolean gotBusy()
        {
            synchronized (mLock) {
                return mGotBusy;
            }
        }

        /** An outgoing call that the PBX refused (for example an unknown number). */
        public boolean inviteError()
        {
            synchronized (mLock) {
                return mInviteError;
            }
        }

        /** Connected time in milliseconds; 0 for a call that never connected. */
        public long getDuration()
        {
            synchronized (mLock) {
                if (mConnectedAt == 0)
                    return 0;
                return (mEndedAt != 0 ? mEndedAt : System.currentTimeMillis()) - mConnectedAt;
            }
        }

        public HangupCause getHangupCause()
        {
            synchronized (mLock) {
                return mHangupCause;
            }
        }

        /**
         * Microphone and speaker level (0..256) of a connected call, null otherwise. Nothing is
         * captured or played, so both are silent.
         */
        public int[] getSignalLevels()
        {
            synchronized (mLock) {
                return mState == CallState.CONFIRMED ? new int[] {0, 0} : null;
            }
        }

        @Override
        public String toString()
        {
            synchronized (mLock) {
                return "SoftphoneCall[" + mDirection + " " + mRemoteNumber + ", " + mState
                        + (mChannel != null ? ", channel " + mChannel : "") + "]";
            }
        }

        /** Timer: the INVITE reaches the PBX. */
        private void invite(String target)
        {
            synchronized (mLock) {
                if (mState != CallState.CALLING)
                    return;
                // Under the lock, so the PBX's first reply waits until the channel is known.
                if (!mAccount.mPbxRegistered)
                    mAccount.mPbxRegistered = mAccount.mLink.register(mAccount.mUsername, mAccount.mPassword);
                String channel = mAccount.mLink.originate(mAccount.mUsername, mAccount.mPassword, target);
                if (channel == null) {
                    // Forbidden: wrong password, or no extension of this user to call from
                    remoteHangup(403);
                    return;
                }
                mChannel = channel;
                mAccount.mChannels.put(channel, this);
            }
        }

        private void connect()
        {
            if (mState == CallState.CONFIRMED || mState == CallState.DISCONNECTED)
                return;
            mState = CallState.CONFIRMED;
            mConnectedAt = System.currentTimeMillis();
            mMediaSince = mConnectedAt;
            updateRingtone();
            LOGGER.info(this + " connected: " + mCaptureDevice + " at level " + mAppliedTxLevel
                    + ", " + mPlaybackDevice + " at level " + mAppliedRxLevel);
            mStatistics = mTimer.scheduleAtFixedRate(this::sample, STATISTICS_INTERVAL_MILLIS,
                    STATISTICS_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            fire(listener -> listener.onCallConnected(this));
        }

        private void sample()
        {
            synchronized (mLock) {
                if (mState == CallState.CONFIRMED) {
                    final MediaStatistics statistics = statistics();
                    fire(listener -> listener.onCallStatistics(this, statistics));
                }
            }
        }

        private void remoteHangup(int sipCode)
        {
            if (mState == CallState.DISCONNECTED)
                return;
            HangupCause cause = HangupCause.REMOTE;
            if (mDirection == SoftphoneCallDirection.OUTGOING && mState != CallState.CONFIRMED) {
                if (sipCode == 486 || sipCode == 600) {
                    mGotBusy = true;
                    cause = HangupCause.BUSY;
                } else if (sipCode >= 400 && sipCode != 487) {
                    mInviteError = true;
                    cause = HangupCause.FAILED;
                }
            }
            LOGGER.info(this + " ended by the far end (" + sipCode + ")");
            end(cause);
        }

        /** Under the lock: the call is over; listeners get the last statistics and the hang-up. */
        private void end(HangupCause cause)
        {
            boolean hadMedia = mConnectedAt != 0;
            pauseMedia();
            mState = CallState.DISCONNECTED;
            mHangupCause = cause;
            mEndedAt = System.currentTimeMillis();
            if (mStatistics != null)
                mStatistics.cancel(false);
            mCalls.remove(this);
            if (mChannel != null)
                mAccount.mChannels.remove(mChannel);
            mAccount.updatePbxRegistration();
            updateRingtone();
            if (hadMedia) {
                final MediaStatistics statistics = statistics();
                fire(listener -> listener.onCallStatistics(this, statistics));
            }
            fire(listener -> listener.onHangup(this));
        }

        private void pauseMedia()
        {
            if (mMediaSince >= 0) {
                mMediaMillis += System.currentTimeMillis() - mMediaSince;
                mMediaSince = -1;
            }
        }

        /** Under the lock: the counters now; one audio stream once the call has connected. */
        private MediaStatistics statistics()
        {
            long now = System.currentTimeMillis();
            long packets = (mMediaMillis + (mMediaSince >= 0 ? now - mMediaSince : 0)) / PACKET_MILLIS;
            int streams = mConnectedAt != 0 ? 1 : 0;
            StreamStatistics[] rx = new StreamStatistics[streams];
            StreamStatistics[] tx = new StreamStatistics[streams];
            for (int i = 0; i < streams; i++) {
                // Loopback to an in-process PBX loses nothing.
                rx[i] = new StreamStatistics(packets, 0);
                tx[i] = new StreamStatistics(packets + mDtmfPackets, 0);
            }
            return new MediaStatistics(now, mMediaSince >= 0, rx, tx);
        }

        private void fire(final CallEvent event)
        {
            dispatch(() -> {
                for (SoftphoneCallListener listener : mListeners)
                    event.deliver(listener);
            });
        }
    }

    private interface CallEvent
    {
        void deliver(SoftphoneCallListener listener);
    }

    /** The number as the PBX dials it: own-country numbers in national form. */
    private String dialString(String number)
    {
        if (number == null)
            return "";
        String digits = number.replaceAll("[\\s()./-]", "");
        synchronized (mLock) {
            if (mCallingCode > 0) {
                String code = Integer.toString(mCallingCode);
                if (digits.startsWith("+" + code))
                    return "0" + digits.substring(code.length() + 1);
                if (digits.startsWith("00" + code))
                    return "0" + digits.substring(code.length() + 2);
            }
        }
        return digits;
    }

    /** Under the lock: why the selected devices cannot be used, or null. */
    private String missingDevice()
    {
        if (mCaptureDevice == null || !mDevices.contains(mCaptureDevice))
            return "Capture device " + mCaptureDevice + " is not available";
        if (mPlaybackDevice == null || !mDevices.contains(mPlaybackDevice))
            return "Playback device " + mPlaybackDevice + " is not available";
        return null;
    }

    /** Under the lock: rings while an incoming call waits here unanswered, unless muted. */
    private void updateRingtone()
    {
        boolean ringing = false;
        for (SoftphoneCall call : mCalls) {
            if (call.mDirection == SoftphoneCallDirection.INCOMING && call.mState == CallState.EARLY && !call.mAnswered)
                ringing = true;
        }
        ringing = ringing && !mIncomingRingtoneMuted;
        if (ringing != mRinging) {
            mRinging = ringing;
            LOGGER.info("Ringtone " + mIncomingRingtone + (ringing ? " ringing on " + mPlaybackDevice
                    + (mSecondaryRingtoneDevice != null ? " and " + mSecondaryRingtoneDevice : "")
                    + " at level " + mAppliedRingtoneLevel : " stopped"));
        }
    }

    /** Runs a listener call on the phone's event thread, never on the caller's. */
    private void dispatch(final Runnable event)
    {
        ExecutorService events;
        synchronized (mLock) {
            events = mEvents;
        }
        if (events == null)
            return;
        try {
            events.execute(() -> {
                try {
                    event.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Soft phone listener failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            LOGGER.debug("Soft phone stopped, event dropped");
        }
    }

    /** Under the lock: the first listed device that can record (or play), or null. */
    private AudioDevice defaultDevice(boolean capture)
    {
        for (AudioDevice device : mDevices) {
            if ((capture ? device.getInputCount() : device.getOutputCount()) > 0)
                return device;
        }
        return null;
    }

    /** The mixers of the sound system that can record or play, or one default device. */
    private static List<AudioDevice> scanDevices(boolean useSoundSystem)
    {
        List<AudioDevice> devices = new ArrayList<AudioDevice>();
        if (useSoundSystem) {
            try {
                for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                    Mixer mixer = AudioSystem.getMixer(info);
                    int inputs = channels(mixer.getTargetLineInfo(), TargetDataLine.class);
                    int outputs = channels(mixer.getSourceLineInfo(), SourceDataLine.class);
                    if (inputs > 0 || outputs > 0)
                        devices.add(new AudioDevice(info.getName(), DRIVER, inputs, outputs));
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Cannot list the sound system's devices", e);
            }
        }
        if (devices.isEmpty())
            devices.add(new AudioDevice(DEFAULT_DEVICE_NAME, DRIVER, 1, 2));
        return devices;
    }

    /** Most channels of any line of the given kind; an unspecified count counts as two. */
    private static int channels(Line.Info[] lines, Class<?> kind)
    {
        int channels = 0;
        for (Line.Info line : lines) {
            if (line instanceof DataLine.Info && kind.isAssignableFrom(line.getLineClass())) {
                for (AudioFormat format : ((DataLine.Info) line).getFormats()) {
                    int n = format.getChannels() == AudioSystem.NOT_SPECIFIED ? 2 : format.getChannels();
                    channels = Math.max(channels, n);
                }
            }
        }
        return channels;
    }

    private static ThreadFactory daemonThreads(final String name)
    {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
