/*
 * The sign-on window both programs show before their main window. run is called from the
 * program's launcher thread: it builds and opens the shell on the UI thread and blocks until the
 * window is gone. Each attempt calls the listener off the UI thread, so the network work of a
 * login never blocks the display; the window shows "signing on" meanwhile and then either the
 * error the listener returned or, on success, stores the credentials and closes. Error is the
 * operator program's exit and restart bitmask; ApplicationError is the outcome of a login.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.gui.settings.PreLoginSettingsWindow;

public final class WinLogin {

    private static final Logger LOGGER = LoggerFactory.getLogger(WinLogin.class);

    /**
     * Called once per attempt, on a background thread; NO_ERROR means the session is up.
     */
    public interface WinLoginListener {
        ApplicationError login(String username, String password, String language);
    }

    /**
     * The outcome of a login attempt, and the error a program hands to the next login window.
     * Each error names the text shown to the user: a wl.* key of Options, which Options seeds for
     * this window, falling back to the I18nString, or the I18nString alone.
     */
    public enum ApplicationError {
        NO_ERROR(null, null),
        ERROR_GENERIC(null, I18nString.An_error_occured),
        ERROR_HOME_AUTHENTICATION_REVOKED(null, I18nString.Your_credentials_changed_and_you_were_signed_out),
        ERROR_MONITORING_EXTENSION(null, I18nString.Your_extension_does_not_belong_to_the_group_being_monitored),
        ERROR_TOP_CONNECTION_REFUSED(null, I18nString.Failed_to_connect_to_server__Try_again_later),
        ERROR_TOP_HOST_NOT_FOUND(null, I18nString.Server_not_found),
        LOGIN_ERROR("wl.login_error", I18nString.Failed_to_sign_on),
        LOGIN_ERROR_HOME_HOST(null, I18nString.Failed_to_connect_to_server),
        LOGIN_ERROR_NO_NETWORK(null, I18nString.Network_connection_missing),
        LOGIN_FAILURE_AUTHENTICATION("wl.wrong_lp", I18nString.Wrong_usernamepassword),
        LOGIN_FAILURE_CONFIGURATION(null, I18nString.Your_extension_does_not_have_the_required_service),
        LOGIN_FAILURE_NO_REGISTERED_TERMINAL(null, I18nString.No_registered_terminal);

        private final String mTextKey;
        private final I18nString mText;

        ApplicationError(String textKey, I18nString text) {
            mTextKey = textKey;
            mText = text;
        }

        /**
         * The text shown in the window, or null for NO_ERROR.
         */
        String getMessage() {
            if (mText == null) {
                return null;
            }
            return mTextKey == null ? mText.toString() : getText(mTextKey, mText);
        }
    }

    /**
     * Reasons the operator program shuts down. Each has its own bit so that several can be OR-ed
     * into one exit code; NONE is 0. An error with a login error is shown in the next login
     * window. RESTART comes before the errors, because Lisa shows the last match in this order.
     */
    public enum Error {
        NONE(0, "No errors", null),
        RESTART(1, "Restart requested", null),
        UPDATE_MSI(64, "Exit to install an application update", null),
        MONITORED_EXTENSION_ERROR(8, "Own extension is not in the monitored group", ApplicationError.ERROR_MONITORING_EXTENSION),
        AUTH_REVOKED_ERROR(16, "Authentication was revoked", ApplicationError.ERROR_HOME_AUTHENTICATION_REVOKED);

        private final int mBit;
        private final String mMsg;
        private final ApplicationError mLoginError;

        Error(int bit, String msg, ApplicationError loginError) {
            mBit = bit;
            mMsg = msg;
            mLoginError = loginError;
        }

        public int getBit() {
            return mBit;
        }

        public String getMsg() {
            return mMsg;
        }

        /**
         * NONE matches only the code 0; every other error matches a code with its bit set.
         */
        public boolean matches(int code) {
            return mBit == 0 ? code == 0 : (code & mBit) != 0;
        }
    }

    /**
     * Every error that matches the code, in enum order: NONE alone for 0, otherwise each error
     * whose bit is set. Bits no error owns are ignored.
     */
    public static Error[] getSetErrors(int code) {
        List<Error> errors = new ArrayList<Error>();
        for (Error error : Error.values()) {
            if (error.matches(code)) {
                errors.add(error);
            }
        }
        return errors.toArray(new Error[errors.size()]);
    }

    private final Display mDisplay;
    private final PreferenceStorage mPreferences;
    private final Image mVendorLogo;
    /**
     * Released when the shell is disposed, however that happens; run waits on it.
     */
    private final CountDownLatch mClosedLatch = new CountDownLatch(1);
    /**
     * Set on the UI thread once an attempt returned NO_ERROR and the credentials were stored.
     */
    private volatile boolean mLoggedIn = false;
    /**
     * True while the listener runs; the window then refuses to close except through close.
     */
    private boolean mLoggingIn = false;

    private WinLoginListener mListener;
    private Shell mShell;
    private Text mUsername;
    private Text mPassword;
    private Combo mLanguage;
    private Button mAutoLogin;
    private Button mSettings;
    private Button mLogin;
    private Button mExit;
    private Label mStatus;
    private PreLoginSettingsWindow mSettingsWindow;

    public WinLogin(Display display, PreferenceStorage preferences, Operator.OperatorType operatorType, Image vendorLogo) {
        mDisplay = display;
        mPreferences = preferences;
        mVendorLogo = vendorLogo;
        LOGGER.info("Login window for " + operatorType);
    }

    /**
     * Shows the window with an initial error, if any, and blocks until it is closed.
     */
    public boolean run(WinLoginListener listener, ApplicationError initialError) {
        return run(listener, initialError, null);
    }

    /**
     * Shows the window and blocks until it is closed; returns true when a login succeeded. The
     * initial error is shown on opening; without one, the previous run's error is shown when it
     * has a login error. Called on the UI thread itself, run dispatches events until the window
     * is gone.
     */
    public boolean run(WinLoginListener listener, ApplicationError initialError, Error previousError) {
        mListener = listener;
        ApplicationError shownError = initialError;
        if ((shownError == null || shownError == ApplicationError.NO_ERROR) && previousError != null) {
            shownError = previousError.mLoginError;
        }
        final ApplicationError error = shownError;

        if (mDisplay.isDisposed()) {
            return false;
        }
        mDisplay.syncExec(new Runnable() {
            @Override
            public void run() {
                createContents();
                showError(error);
                mShell.open();
            }
        });

        if (Display.getCurrent() == mDisplay) {
            while (!mDisplay.isDisposed() && !mShell.isDisposed()) {
                if (!mDisplay.readAndDispatch()) {
                    mDisplay.sleep();
                }
            }
        } else {
            try {
                mClosedLatch.await();
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while waiting for login", e);
                close(false);
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("Login window closed, logged in: " + mLoggedIn);
        return mLoggedIn;
    }

    /**
     * Closes the window from any thread, which makes run return; a login still running is left
     * to finish unseen. With wait, returns only after the window is gone.
     */
    public void close(boolean wait) {
        if (mDisplay.isDisposed()) {
            mClosedLatch.countDown();
            return;
        }
        Runnable dispose = new Runnable() {
            @Override
            public void run() {
                if (mShell != null && !mShell.isDisposed()) {
                    mShell.dispose();
                }
            }
        };
        if (wait) {
            mDisplay.syncExec(dispose);
        } else {
            mDisplay.asyncExec(dispose);
        }
    }

    private void createContents() {
        mShell = Toolkit.getPlatformToolkit().createShell(mDisplay, SWT.TITLE | SWT.CLOSE | SWT.MIN);
        mShell.setText(getText("wl.title", I18nString.Sign_on));
        mShell.setLayout(new GridLayout(1, false));
        mShell.addDisposeListener(event -> mClosedLatch.countDown());
        mShell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent shellEvent) {
                // The window button counts as Exit, but not while the listener is still working.
                shellEvent.doit = !mLoggingIn;
            }
        });

        if (mVendorLogo != null) {
            final Label logo = new Label(mShell, SWT.NONE);
            logo.setImage(mVendorLogo);
            logo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        }

        final Label welcome = new Label(mShell, SWT.WRAP);
        welcome.setText(getText("wl.welcome_msg", I18nString.Welcome_Sign_on));
        welcome.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Two columns: a label on the left, its field on the right.
        final Composite fields = new Composite(mShell, SWT.NONE);
        fields.setLayout(new GridLayout(2, false));
        fields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        new Label(fields, SWT.NONE).setText(getText("wl.username", I18nString.Username));
        mUsername = new Text(fields, SWT.BORDER | SWT.SINGLE);
        mUsername.setText(nonNull(mPreferences.getUsername()));
        final GridData usernameGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        usernameGD.widthHint = 200;
        mUsername.setLayoutData(usernameGD);

        new Label(fields, SWT.NONE).setText(getText("wl.password", I18nString.Password));
        mPassword = new Text(fields, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        mPassword.setText(nonNull(mPreferences.getPassword()));
        mPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // A grid filler keeps the combo in the field column.
        new Label(fields, SWT.NONE);
        mLanguage = new Combo(fields, SWT.READ_ONLY | SWT.DROP_DOWN);
        mLanguage.setItems(I18n.SUPPORTED_LANGUAGES_NAMES);
        final int languageIndex = Arrays.asList(I18n.SUPPORTED_LANGUAGES).indexOf(mPreferences.getLanguage());
        mLanguage.select(Math.max(languageIndex, 0));
        mLanguage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        new Label(fields, SWT.NONE);
        mAutoLogin = new Button(fields, SWT.CHECK);
        mAutoLogin.setText(I18nString.Sign_on_automatically.toString());
        mAutoLogin.setSelection(mPreferences.getAutoLogin());

        mStatus = new Label(mShell, SWT.WRAP);
        final GridData statusGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        statusGD.widthHint = 280;
        mStatus.setLayoutData(statusGD);

        final Composite buttons = new Composite(mShell, SWT.NONE);
        buttons.setLayout(new GridLayout(3, false));
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        mSettings = new Button(buttons, SWT.PUSH);
        mSettings.setText(I18nString.Settings.toString());
        mSettings.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        mSettings.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (mSettingsWindow == null) {
                    mSettingsWindow = new PreLoginSettingsWindow(mShell, mPreferences);
                }
                mSettingsWindow.show();
            }
        });

        mLogin = new Button(buttons, SWT.PUSH);
        mLogin.setText(getText("wl.login", I18nString.Sign_on));
        mLogin.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        mLogin.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                login();
            }
        });

        mExit = new Button(buttons, SWT.PUSH);
        mExit.setText(getText("wl.exit", I18nString.Quit));
        mExit.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        mExit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mShell.dispose();
            }
        });
        // Enter in any field signs on.
        mShell.setDefaultButton(mLogin);

        mShell.pack();
        // Centred on the primary monitor, as the other dialogs are.
        final Rectangle bounds = mDisplay.getPrimaryMonitor().getBounds();
        final Rectangle rect = mShell.getBounds();
        mShell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);

        if (mUsername.getText().isEmpty()) {
            mUsername.setFocus();
        } else {
            mPassword.setFocus();
        }
    }

    /**
     * Starts an attempt with what the window holds; runs on the UI thread.
     */
    private void login() {
        if (mLoggingIn) {
            return;
        }
        final String username = mUsername.getText().trim();
        final String password = mPassword.getText();
        final String language = I18n.SUPPORTED_LANGUAGES[Math.max(mLanguage.getSelectionIndex(), 0)];
        final boolean autoLogin = mAutoLogin.getSelection();

        setLoggingIn(true);
        mStatus.setForeground(null);
        mStatus.setText(getText("wl.logging_in", I18nString.Signing_on));

        Thread loginThread = new Thread("login-thread") {
            @Override
            public void run() {
                ApplicationError result;
                try {
                    result = mListener.login(username, password, language);
                } catch (RuntimeException e) {
                    LOGGER.error("Login failed", e);
                    result = ApplicationError.ERROR_GENERIC;
                }
                final ApplicationError error = result == null ? ApplicationError.ERROR_GENERIC : result;
                LOGGER.info("Login result: " + error);
                // Skipped when the window was closed meanwhile.
                UI.asyncExec(new UI.UIRunnable(mShell) {
                    @Override
                    public void run() {
                        onLoginDone(error, username, password, language, autoLogin);
                    }
                });
            }
        };
        loginThread.setDaemon(true);
        loginThread.start();
    }

    private void onLoginDone(ApplicationError error, String username, String password, String language, boolean autoLogin) {
        setLoggingIn(false);
        if (error == ApplicationError.NO_ERROR) {
            mPreferences.setUsername(username);
            mPreferences.setPassword(password);
            mPreferences.setLanguage(language);
            // Turning auto-login off also clears the password just stored.
            mPreferences.setAutoLogin(autoLogin);
            mPreferences.flush();
            mLoggedIn = true;
            mShell.dispose();
        } else {
            showError(error);
            mPassword.setFocus();
            mPassword.selectAll();
        }
    }

    private void setLoggingIn(boolean loggingIn) {
        mLoggingIn = loggingIn;
        mUsername.setEnabled(!loggingIn);
        mPassword.setEnabled(!loggingIn);
        mLanguage.setEnabled(!loggingIn);
        mAutoLogin.setEnabled(!loggingIn);
        mSettings.setEnabled(!loggingIn);
        mLogin.setEnabled(!loggingIn);
        mExit.setEnabled(!loggingIn);
    }

    private void showError(ApplicationError error) {
        final String message = error == null ? null : error.getMessage();
        mStatus.setForeground(mDisplay.getSystemColor(SWT.COLOR_RED));
        mStatus.setText(nonNull(message));
        mShell.layout(true, true);
    }

    private static String getText(String key, I18nString fallback) {
        return Options.getInstance().getText(key, fallback.toString());
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
