/*
 * Runs a desktop client application: the constructor registers preferences, configuration and
 * network clients as releasable components, then builds the main SWT shell on the UI thread. login
 * authenticates against the internal API and initialises the home user. It then fills the contact
 * directory and registers this desktop client, trying up to five times. A successful login opens a
 * progress window with a seasonal image and marks the instance logged in. setupContent later wires
 * the shell's listeners, display-wide filters and layout. State is shared through the static
 * application state, the startup latch callers may wait on, and the API client and client record
 * that login sets.
 */
package se.valtatix.ida;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.NotAuthorizedException;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Level;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ClientDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.resource.ClientsResource;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.Branding;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ProgressWindow;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.debug.ReportingAppender;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.tdp.net.Proxy;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.topclient.ClientParams;

public final class Ida extends Application implements WinLogin.WinLoginListener {

    /**
     * Identifiers handed to BotInstrumenter so UI test bots can find the main shell, search text
     * and status bar label.
     */
    public static enum BotID implements BotInstrumenter.SWTBotID {
        MAIN_SHELL,
        SEARCH_TEXT,
        STATUSBAR_LABEL
    }

    /**
     * Lifecycle phases; the constructor sets INITIALIZING, and the field is static and volatile so
     * any thread sees the latest phase.
     */
    private enum ApplicationState {
        INITIALIZING,
        READY,
        SHUTTING_DOWN
    }

    /**
     * Base user agent for home requests; login appends ", " and the technical number before
     * setting it on the home client.
     */
    private static final String HOMECLIENT_USER_AGENT;
    private static Logger LOGGER;
    private static ReportingAppender REPORTING_APPENDER;
    private static volatile ApplicationState sApplicationState;

    private final IdaPreferenceStorage mPreferenceStorage;
    private DesktopConfiguration mConfiguration;
    private final Image mVendorLogo;
    /**
     * Set to true by the display-wide key filter when SHIFT goes down; no shown code resets it.
     */
    private final AtomicBoolean mShiftIsBeingPressed = new AtomicBoolean(false);
    private BotInstrumenter mBotInstrumenter;
    private final Display mDisplay;
    private Shell mShell;
    private MessagesWaiting mMessagesWaiting;
    private Image mSplashLogo;

    /**
     * Needs two countDown calls before awaitApplicationReady can return true.
     */
    private final CountDownLatch mStartupLatch = new CountDownLatch(2);

    private ProgressWindow mProgressWindow;

    /**
     * Wall-clock milliseconds taken on the UI thread just before the progress window is opened.
     */
    private long mProgressWindowOpenTime;
    private InfoTooltip mInfoTooltip;

    private final boolean mFirstStart;
    /**
     * Each instance takes the shared counter's current value and advances it, so instances created
     * in one VM get distinct, increasing numbers.
     */
    private final int mVMInstanceNumber = VM_INSTANCE_COUNT++;

    private ApplicationHomeTopClient mHomeTopClient;
    private final CallQualityCollector mCallQualityCollector;

    /**
     * Volatile so other threads see the login result; cleared at the start of every login attempt
     * and set only after every step succeeds.
     */
    private volatile boolean mHasLoggedIn = false;
    private ApiClient mApiClient;
    private ClientDTO mClient;
    private ContactDirectory2 mContactDirectory2;

    /**
     * Login using specified parameters
     * @return One of {@link WinLogin.ApplicationError}
     */
    @Override
    public synchronized WinLogin.ApplicationError login(final String username, String password, String language) {
        // Cleared first so a failed attempt never leaves an earlier success visible.
        mHasLoggedIn = false;
        LOGGER.info("Authenticating as '" + username + "'...");
        // Proxy settings are read from preferences before any request is built, so the new API
        // client uses them.
        Proxy.initProxySettings(mPreferenceStorage);

        ApplicationApiClient apiClient = new ApplicationApiClient(
                username, password, ClientDTO.ClientType.DESKTOP);
        mApiClient = registerComponent(apiClient);

        // Logs every API request on start and on end with its duration in milliseconds.
        mApiClient.setRequestListener(new ApiClient.RequestListener() {
            public void onRequestStart(String request) {
                LOGGER.info("API > " + request);
            }

            public void onRequestEnd(String request, long timeMs) {
                LOGGER.info("API < " + request + " TOOK " + timeMs + "ms");
            }
        });

        SessionDTO sessionDTO = null;
        // Defaults to LOGIN_ERROR; the callback and the catch blocks below can only narrow it to a
        // more specific reason. An AtomicReference lets the anonymous callback write it.
        final AtomicReference<WinLogin.ApplicationError> error = new AtomicReference<>(WinLogin.ApplicationError.LOGIN_ERROR);
        try {
            sessionDTO = mApiClient.execute(new ApiClient.InternalApiRunnable<SessionResource, SessionDTO>() {
                @Override
                public SessionDTO run(SessionResource resource) {
                    return resource.getLoggedInSession(RequestConfig.ABBREVIATED);
                }

                public void onError(ApiClient.ApiClientException e) {
                    LOGGER.warn("Failed to log in", e);
                    // Walks the whole cause chain, so a ConnectException nested several levels
                    // deep still maps to LOGIN_ERROR_HOME_HOST.
                    for (Throwable exception = e.getCause(); exception != null; exception = exception.getCause()) {
                        if (exception instanceof ConnectException || exception instanceof UnknownHostException) {
                            error.set(WinLogin.ApplicationError.LOGIN_ERROR_HOME_HOST);
                            break;
                        }
                    }
                }
            }).get();
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while logging in", e);
        } catch (ExecutionException e) {
            // A NotAuthorizedException cause means the server rejected the credentials, reported
            // as an authentication failure instead of a generic error.
            if (e.getCause() instanceof NotAuthorizedException) {
                LOGGER.warn("Entered credentials were not authorized", e);
                error.set(WinLogin.ApplicationError.LOGIN_FAILURE_AUTHENTICATION);
            } else {
                LOGGER.warn("Error while logging in", e);
            }
        }

        // Any failure above leaves sessionDTO null, so this returns the most specific error
        // recorded.
        if (sessionDTO == null) {
            LOGGER.warn("Login failed, no session was found");
            return error.get();
        }

        // The Boolean may be null, so it is checked before unboxing; when true, the reporting
        // appender accepts log events of every level.
        if (sessionDTO.getDebugLevelLogging() != null && sessionDTO.getDebugLevelLogging()) {
            REPORTING_APPENDER.setThreshold(Level.ALL);
        }

        // The extension's top route key serves as the technical number for home login and for the
        // user agent.
        String technicalNumber = sessionDTO.getExtension().getTopRouteKey();
        try {
            ClientParams topParams = new ClientParams();
            topParams.add(ClientParams.ClientParam.INCLUDE_EXTENSIONS_WITHOUT_SIP_USER, "true");
            topParams.add(ClientParams.ClientParam.SKIP_EXTENSION_PROFILES, "true");
            topParams.add(ClientParams.ClientParam.OPERATOR_CLIENT_TYPE, "desktop");
            // A false result, without an exception, means the home credentials were rejected.
            if (mHomeTopClient.initHomeUser(
                    Operator.OperatorType.IDA,
                    technicalNumber,
                    password,
                    language,
                    topParams)) {
                mContactDirectory2 = registerComponent(new ContactDirectory2(
                        EntityFilter.DESKTOP,
                        mApiClient,
                        mConfiguration));
                // On failure both newly registered components are unregistered so a later login
                // can start over.
                if (!mContactDirectory2.populate()) {
                    LOGGER.warn("Failed to populate contact directory");
                    unregisterComponent(mContactDirectory2);
                    unregisterComponent(apiClient);
                    return WinLogin.ApplicationError.ERROR_GENERIC;
                }

                // Makes at most five attempts with no delay and stops as soon as mClient is set.
                // The condition reads the field, so a client kept from an earlier call skips
                // registration.
                for (int i = 0; mClient == null && i < 5; i++) {
                    try {
                        mClient = mApiClient.execute(
                                new ApiClient.InternalApiRunnable<ClientsResource, ClientDTO>() {
                                    @Override
                                    public ClientDTO run(ClientsResource resource) {
                                        // Without a logged-in extension run returns null, and that
                                        // attempt counts as a failure.
                                        ExtensionDTO extension = mContactDirectory2.getLoggedInExtension();
                                        ClientDTO client = null;
                                        if (extension != null) {
                                            client = new ClientDTO();
                                            client.setClientType(ClientDTO.ClientType.DESKTOP);
                                            // The extension key's string form becomes the client
                                            // token, and the same key is cast to register the
                                            // client under that extension.
                                            client.setToken(extension.getKey().toString());
                                            client.setDescription(Utils.getVersionDescription());
                                            client.setVersion(Utils.getGitShortSha1() + " (" + Utils.getTypedAppVersion() + ")");
                                            client = resource.register((ExtensionEntityKey) extension.getKey(), client);
                                        }
                                        return client;
                                    }

                                    public void onError(ApiClient.ApiClientException e) {
                                        LOGGER.warn("Failed to register account client", e);
                                    }
                                }).get();
                    } catch (InterruptedException e) {
                        LOGGER.warn("Interrupted while registering client", e);
                    } catch (ExecutionException e) {
                        LOGGER.warn("While registering client", e);
                    }

                    if (mClient == null) {
                        LOGGER.warn("Failed to register client (" + i + ")");
                        // With i counting from 0, the fifth failed attempt (i = 4) gives up and
                        // releases the directory and API client.
                        if ((i + 1) == 5) {
                            LOGGER.info("Unable to register client");
                            unregisterComponent(mContactDirectory2);
                            unregisterComponent(apiClient);
                            return WinLogin.ApplicationError.ERROR_GENERIC;
                        }
                    }
                }

                // The top connection's uncaught exceptions go to the process-wide default handler.
                mHomeTopClient.getTopConnection().setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
                I18n.setLocale(language);
                LOGGER.info("Authentication successful");
                mHomeTopClient.getHomeUser().getHomeClient().setUserAgent(HOMECLIENT_USER_AGENT + ", " + technicalNumber);
                // Opens the progress window before the logged-in flag is set and the crash handler
                // is added.
                setupProgressWindow();
                mHasLoggedIn = true;
                addCrashHandler();
                return WinLogin.ApplicationError.NO_ERROR;
            } else {
                LOGGER.warn("Authentication failed");
                return WinLogin.ApplicationError.LOGIN_FAILURE_AUTHENTICATION;
            }
        } catch (HomeClient.HomeClientAuthenticationException e) {
            LOGGER.warn("Error authenticating", e);
            return WinLogin.ApplicationError.LOGIN_FAILURE_AUTHENTICATION;
        } catch (HomeTopClient.HomeTopClientException e) {
            LOGGER.warn("Client error", e);
            return WinLogin.ApplicationError.LOGIN_FAILURE_CONFIGURATION;
        } catch (HomeClient.HomeClientException e) {
            LOGGER.warn("Client error", e);
            // Only the direct cause is inspected here: UnknownHostException means no network,
            // HttpHostConnectException means the home host cannot be reached, and anything else is
            // a plain login error.
            if (e.getCause() instanceof UnknownHostException) {
                return WinLogin.ApplicationError.LOGIN_ERROR_NO_NETWORK;
            } else if (e.getCause() instanceof HttpHostConnectException) {
                return WinLogin.ApplicationError.LOGIN_ERROR_HOME_HOST;
            } else {
                return WinLogin.ApplicationError.LOGIN_ERROR;
            }
        }
    }

    /**
     * Callback passed on to createHomeTopClient to report readiness and shutdown.
     */
    public interface ApplicationStateCallback {
        void onApplicationReady(Ida ida);
        void onApplicationShutdown();
    }

    BotInstrumenter getBotInstrumenter() {
        return mBotInstrumenter;
    }

    public Ida(final Display display, IdaPreferenceStorage preferenceStorage, Image vendorLogo, final ApplicationStateCallback stateCallback) {
        // The phase is static, so creating a second instance resets it to INITIALIZING.
        sApplicationState = ApplicationState.INITIALIZING;
        mDisplay = display;
        mPreferenceStorage = registerComponent(preferenceStorage);
        mVendorLogo = vendorLogo;
        mCallQualityCollector = registerComponent(new CallQualityCollector());
        mMessagesWaiting = registerComponent(new MessagesWaiting());
        mConfiguration = registerComponent(new DesktopConfiguration());
        // Notifications appear top right on macOS and bottom right elsewhere.
        NotificationService.init(
                OSDetect.isMac() ?
                        NotificationService.NotificationPosition.TOP_RIGHT :
                        NotificationService.NotificationPosition.BOTTOM_RIGHT);
        // The flag is read and cleared straight away, so only the first run ever sees true;
        // mFirstStart keeps the value for this session.
        mFirstStart = mPreferenceStorage.getFirstStart();
        if (mFirstStart) {
            mPreferenceStorage.setFirstStart(false);
        }

        LOGGER.info("=======[ Starting Desktop " + Utils.getVersion() + " ]=======");
        Branding.logBrandingInfo();

        mHomeTopClient = registerComponent(createHomeTopClient(stateCallback));

        // Logs queued and completed home requests with their outcome, duration and queue length.
        final HomeClient.HomeClientObserver hco = new HomeClient.HomeClientObserver() {
            public void requestStarted(final String request, final int numOutstanding) {
                LOGGER.debug("Home-request started: '" + request + "' (queued requests: " + numOutstanding + ")");
            }

            public void requestCompleted(final String request, final boolean success, final int numOutstanding, final long timeMs) {
                LOGGER.info("Home-request '" + request + "' was " + (success ? "SUCCESSFUL" : "NOT SUCCESSFUL") + " and took " + timeMs + "ms to execute (queued requests: " + numOutstanding + ")");
            }
        };
        mHomeTopClient.getHomeUser().getHomeClient().addHomeClientObserver(hco);
        // A component exists only to detach the observer when application resources are released;
        // after that hasApplicationResources reports false.
        registerComponent(new ApplicationComponent() {
            private boolean released = false;

            @Override
            public void releaseApplicationResources() {
                mHomeTopClient.getHomeUser().getHomeClient().removeHomeClientObserver(hco);
                released = true;
            }

            @Override
            public boolean hasApplicationResources() {
                return !released;
            }
        });

        // Create swt UI
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                // ON_TOP is added only when the buddy list is set to stay on top.
                int style = SWT.CLOSE | SWT.MIN | SWT.RESIZE;
                if (mPreferenceStorage.getBuddyListAlwaysOnTop()) {
                    style |= SWT.ON_TOP;
                }
                mShell = Toolkit.getPlatformToolkit().createShell(mDisplay, style);

                mShell.addListener(SWT.Close, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        Shell shell = (Shell) event.widget;

                        // Vetoing the close keeps the shell alive. Clearing the type makes SWT
                        // skip the Close listeners that follow this one.
                        event.doit = false;
                        event.type = SWT.NONE;

                        // Closing only hides the window, and the application keeps running.
                        shell.setVisible(false);

                        // To begin with, show a PopUp about this
                        if (!mPreferenceStorage.getExitOnCloseAck()) {
                            CustomMessageBox messageBox = new CustomMessageBox(mShell);
                            messageBox.setTitle(I18nString.Exit.toString());
                            messageBox.setMessage(I18nString.Exit_on_close.toString());
                            messageBox.setCallback(new CustomMessageBox.CustomMessageBoxCallback() {
                                @Override
                                public void onAction(boolean hideForever) {
                                    // Any confirmation records the acknowledgement, whatever
                                    // hideForever holds; cancelling leaves it unset, so the popup
                                    // returns next time.
                                    mPreferenceStorage.setExitOnCloseAck(true);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            messageBox.open();
                        }
                    }
                });
            }
        });
    }

    int getVMInstanceNumber() {
        return mVMInstanceNumber;
    }

    /**
     * Returns true once the latch reaches zero, or false if the timeout passes first.
     */
    boolean awaitApplicationReady(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return mStartupLatch.await(timeout, timeUnit);
    }

    private void setupProgressWindow() {
        Calendar calendar = Calendar.getInstance();
        // Checks December and day-of-month before the Easter window, so the December image wins in
        // that window.
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER &&
                calendar.get(Calendar.DATE) < 25) {
            mSplashLogo = ResourceHolder.Images.BUBBLEBOY_SANTA.getImage();
        } else {
            // The window runs from 7 × 86,400,000 = 604,800,000 ms before Easter day to 86,400,000
            // ms after it. Both products stay below the int limit.
            Calendar easter = Utils.getEasterDay(calendar.get(Calendar.YEAR));
            long easterStart = easter.getTimeInMillis() - (1000 * 60 * 60 * 24 * 7); // One week before easter starts
            long easterStop = easter.getTimeInMillis() + (1000 * 60 * 60 * 24); // One day after easter
            long now = calendar.getTimeInMillis();

            // Just in case..
            try {
                if (now >= easterStart && now <= easterStop) {
                    mSplashLogo = ResourceHolder.Images.BUBBLEBOY_EASTER.getImage();
                }
            } catch (Exception e) {
            }
        }

        // Used when neither seasonal window matched.
        if (mSplashLogo == null) {
            // Fallback when no seasonal image applies
            mSplashLogo = ResourceHolder.Images.STATUS_AVAILABLE_HUGE.getImage();
        }

        // The window is created and opened on the UI thread, and syncExec waits for that to
        // finish.
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                mProgressWindowOpenTime = System.currentTimeMillis();
                mProgressWindow = new ProgressWindow(mDisplay, SWT.NONE);
                mProgressWindow.open(mSplashLogo);
            }
        });
    }

    private void setupContent() {
        // The instrumenter is created for this shell and this instance's VM number, then tags the
        // shell as MAIN_SHELL.
        mBotInstrumenter = BotInstrumenter.createInstrumenter(mShell, mVMInstanceNumber);
        mBotInstrumenter.setId(mShell, BotID.MAIN_SHELL);
        final Listener keyDownFilter = new Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                if(event.keyCode == SWT.SHIFT) {
                    mShiftIsBeingPressed.set(true);
                }
            }
        };
        // Calls shutdown(0) when a shellClosed event reaches this adapter.
        mShell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent event) {
                super.shellClosed(event);
                shutdown(0);
            }
        });

        // Closes the info tooltip on any key press, mouse move, wheel or click.
        final Listener dismissTooltipFilter = new Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                mInfoTooltip.close();
            }
        };
        // Filters on the Display see events for every widget, not just this shell, before normal
        // listeners do.
        mShell.getDisplay().addFilter(SWT.KeyDown, keyDownFilter);
        mShell.getDisplay().addFilter(SWT.KeyDown, dismissTooltipFilter);
        mShell.getDisplay().addFilter(SWT.MouseMove, dismissTooltipFilter);
        mShell.getDisplay().addFilter(SWT.MouseWheel, dismissTooltipFilter);
        mShell.getDisplay().addFilter(SWT.MouseDown, dismissTooltipFilter);

        // Display filters outlive the shell, so they are removed on dispose to stop them touching
        // a disposed shell or tooltip.
        mShell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                mShell.getDisplay().removeFilter(SWT.KeyDown, keyDownFilter);
                mShell.getDisplay().removeFilter(SWT.KeyDown, dismissTooltipFilter);
                mShell.getDisplay().removeFilter(SWT.MouseMove, dismissTooltipFilter);
                mShell.getDisplay().removeFilter(SWT.MouseWheel, dismissTooltipFilter);
                mShell.getDisplay().removeFilter(SWT.MouseDown, dismissTooltipFilter);
            }
        });

        // A single-column layout with a 5-pixel bottom margin.
        GridLayout shellGridLayout = UIHelper.createGridLayout(1, false);
        shellGridLayout.marginBottom = 5;
        mShell.setLayout(shellGridLayout);

        // Change shell text depending on build flavor
        if (Utils.isBeta()) {
            mShell.setText("Desktop (beta)");
        } else {
            mShell.setText("Desktop");
        }
    }
}
