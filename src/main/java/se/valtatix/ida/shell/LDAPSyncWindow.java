/*
 * Lets the user run an LDAP synchronization by hand and watch its log. The constructor builds and
 * opens the shell, then subscribes an EventListener on the event bus. Sync start, sync finish and
 * log events, which may arrive from the sync thread, are passed to the display thread, where they
 * toggle the Sync now button, refresh the last-sync label and add colored lines to the log tree.
 * Sync now starts a daemon thread that builds an LDAPSearcherImpl from the stored preferences and
 * calls LDAPSynchronizer.performSync. Closing the shell unsubscribes the listener, and when
 * application resources are released the window disposes its shell.
 */
package se.valtatix.ida.shell;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import se.valtatix.eventbus.EventBus;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.IdaPreferenceStorage;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.ldap.LDAPSearcherImpl;
import se.valtatix.tdp.ldap.LDAPSyncLogItem;
import se.valtatix.tdp.ldap.LDAPSyncLogItem.Type;
import se.valtatix.tdp.ldap.LDAPSynchronizer;
import se.valtatix.tdp.ldap.LDAPSynchronizer.EventListener;

public class LDAPSyncWindow implements Application.ApplicationComponent {
    private static final int MINIMUM_HEIGHT = 400;
    private static final int MINIMUM_WIDTH = 600;
    /**
     * Used both for the last-sync label and for the timestamp prefix of every log line.
     */
    private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Display mDisplay;
    private final Shell mShell;

    private final IdaPreferenceStorage mPreferenceStorage;
    private final ContactDirectory mContactDirectory;
    private final HomeTopClient mHomeTopClient;
    private final EventBus mEventBus;

    /**
     * Kept as a field so the same instance can be unsubscribed when the shell closes.
     */
    private final EventListener ldapSynchronizerEventListener;

    private Tree mLogTree;
    private Button mClearLogButton;
    private Button mSyncNowButton;
    private Label mLastSyncValueLabel;


    public LDAPSyncWindow(final Display display, final int style, final IdaPreferenceStorage preferenceStorage,
                          final ContactDirectory contactDirectory, final HomeTopClient homeTopClient, final EventBus eventBus) {
        mDisplay = display;
        mHomeTopClient = homeTopClient;
        mEventBus = eventBus;
        mShell = Toolkit.getPlatformToolkit().createShell(display, style);
        mPreferenceStorage = preferenceStorage;
        mContactDirectory = contactDirectory;
        // buildContent runs before the listener is subscribed, so no bus event can reach the
        // widgets before they exist; it also opens the shell.
        buildContent();

        ldapSynchronizerEventListener = new EventListener() {
            @Override
            public void onSyncStarted() {
                // Marks the sync as in progress by disabling the button and appending the
                // localized syncing-now note, in parentheses, to whatever date text the label
                // shows. onSyncFinished rewrites the label from preferences, which drops that
                // note.
                mDisplay.asyncExec(new Runnable() {
                    public void run() {
                        mSyncNowButton.setEnabled(false);
                        mLastSyncValueLabel.setText(String.format("%s (%s)", mLastSyncValueLabel.getText(), I18nString.LDAP_Syncing_Now.toString()));
                    }
                });
            }

            @Override
            public void onSyncFinished() {
                mDisplay.asyncExec(new Runnable() {
                    public void run() {
                        mSyncNowButton.setEnabled(true);
                        updateLastSyncDate();
                    }
                });
            }

            @Override
            public void onLog(LDAPSyncLogItem logItem) {
                // Each line reads as date, then the type in brackets, then the message; the type
                // also picks the line's color in appendToLog.
                appendToLog(String.format("%s [%s] %s", DateFormatUtils.format(logItem.getDate(), LOG_DATE_FORMAT), logItem.getType(), logItem.getMessage()), logItem.getType());
            }
        };

        mEventBus.subscribe(EventListener.class, ldapSynchronizerEventListener);
        // Stops bus events from reaching this window once the shell is closed or disposed.
        mShell.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                mEventBus.unsubscribe(EventListener.class, ldapSynchronizerEventListener);
            }
        });
    }

    private void buildContent() {
        // Uses two equal columns: the two buttons share the top row, and the log tree and the info
        // row each span both columns.
        mShell.setLayout(UIHelper.createGridLayout(2, true));
        mShell.setText(I18nString.LDAP_Sync_Window_Title.toString());

        mSyncNowButton = new Button(mShell, SWT.NONE);
        mSyncNowButton.setText(I18nString.LDAP_Sync_Now.toString());
        mSyncNowButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        mClearLogButton = new Button(mShell, SWT.NONE);
        mClearLogButton.setText(I18nString.LDAP_Clear_Log.toString());
        mClearLogButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Composite treeComponent = new Composite(mShell, SWT.NONE);
        GridLayout treeLayout = new GridLayout(2, false);
        treeComponent.setLayout(treeLayout);
        treeComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        mLogTree = new Tree(treeComponent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
        mLogTree.setLayout(UIHelper.createGridLayout(1, false));
        mLogTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        mLogTree.setLinesVisible(true);

        Composite infoComposite = new Composite(mShell, SWT.NONE);
        GridLayout infoLayout = new GridLayout(2, false);
        infoComposite.setLayout(infoLayout);
        infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));

        Label lastSyncLabel = new Label(infoComposite, SWT.NONE);
        lastSyncLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        lastSyncLabel.setText(I18nString.LDAP_Last_Sync.toString());

        mLastSyncValueLabel = new Label(infoComposite, SWT.NONE);
        mLastSyncValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Fills the label from the stored last-sync date before the window opens.
        updateLastSyncDate();

        addSyncNowButtonBehavior();
        addClearLogButtonBehavior();
        addCopyToClipboardBehavior();

        // The size computed with the minimum hints becomes the minimum size, so the following pack
        // cannot shrink the shell below it.
        Point originalSize = mShell.computeSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
        mShell.setSize(originalSize);
        mShell.setMinimumSize(originalSize);
        mShell.pack();
        mShell.open();
    }

    private void addSyncNowButtonBehavior() {
        mSyncNowButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The start line is queued before the worker starts, so it appears ahead of any
                // line the synchronizer logs through onLog.
                appendToLog(String.format("%s [INFO] %s", DateFormatUtils.format(new Date(), LOG_DATE_FORMAT), I18nString.LDAP_LOG_Starting_Sync.toString()));
                // Connection settings are read from preferences on the worker thread each time the
                // button is clicked, so the UI thread does not wait for the sync.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LDAPSearcherImpl searcher = new LDAPSearcherImpl(mPreferenceStorage.getLDAPServerAddress(), mPreferenceStorage.getLDAPServerPort(),
                                mPreferenceStorage.getLDAPLoginUserDN(), mPreferenceStorage.getLDAPLoginPass(), mPreferenceStorage.getLDAPBaseDN(),
                                mPreferenceStorage.getLDAPSyncUsers(), mPreferenceStorage.getLDAPSyncContacts());
                        LDAPSynchronizer.performSync(mContactDirectory, searcher, mHomeTopClient, mEventBus);
                    }
                }) {
                    {
                        // As a daemon thread, the worker does not keep the JVM alive when the
                        // application exits.
                        setDaemon(true);
                        setName("LDAP-synchronization");
                    }
                }.start();
            }
        });
    }

    private void addClearLogButtonBehavior() {
        mClearLogButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                clearLog();
            }
        });
    }

    private void addCopyToClipboardBehavior() {
        mLogTree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent event) {
                // Copy is triggered on key release by Ctrl+C outside Mac and by Command+C on Mac.
                if ((!OSDetect.isMac()
                        && (event.stateMask & SWT.CTRL) != 0 && event.keyCode == 'c')
                        || (OSDetect.isMac()
                        && (event.stateMask & SWT.COMMAND) != 0 && event.keyCode == 'c')) {
                    StringBuilder sb = new StringBuilder();

                    // Each selected log line is copied as plain text, followed by a newline, in
                    // selection order.
                    for (TreeItem treeItem : mLogTree.getSelection()) {
                        sb.append(treeItem.getText());
                        sb.append("\n");
                    }

                    Clipboard clipboard = new Clipboard(mDisplay);
                    clipboard.setContents(new Object[] {sb.toString()},
                            new Transfer[] { TextTransfer.getInstance() });
                    clipboard.dispose();
                }
            }
        });
    }

    /**
     * Only brings an existing window forward; once the shell is disposed, this does nothing.
     */
    public void open() {
        if (!mShell.isDisposed()) {
            mShell.setActive();
            mShell.setFocus();
        }
    }

    public boolean isDisposed() {
        return mShell.isDisposed();
    }

    /**
     * Shows the stored date, or the localized never-synced text when no date is stored.
     */
    private void updateLastSyncDate() {
        Date lastSync = mPreferenceStorage.getLDAPLastSyncDate();

        if (lastSync != null) {
            mLastSyncValueLabel.setText(DateFormatUtils.format(lastSync, LOG_DATE_FORMAT));
        } else {
            mLastSyncValueLabel.setText(I18nString.LDAP_Never_Synced.toString());
        }
    }

    /**
     * Plain lines are logged as INFO, which keeps the default color.
     */
    private void appendToLog(final String text) {
        appendToLog(text, LDAPSyncLogItem.Type.INFO);
    }

    /**
     * Can be called from any thread, because the item is created on the UI thread. ERROR lines
     * turn red, UPDATE lines dark green, and all others keep the default color. The tree then
     * scrolls so the new line is visible.
     */
    private void appendToLog(final String text, final Type type) {
        mDisplay.asyncExec(new Runnable() {
            @Override
            public void run() {
                TreeItem treeItem = new TreeItem(mLogTree, SWT.NONE);
                treeItem.setText(text);
                if (Type.ERROR.equals(type)) {
                    treeItem.setForeground(mDisplay.getSystemColor(SWT.COLOR_RED));
                } else if (Type.UPDATE.equals(type)) {
                    treeItem.setForeground(mDisplay.getSystemColor(SWT.COLOR_DARK_GREEN));
                }
                mLogTree.setTopItem(treeItem);
            }
        });
    }

    /**
     * Queued with asyncExec, so clearing happens after any log lines already queued, not before
     * them.
     */
    private void clearLog() {
        mDisplay.asyncExec(new Runnable() {
            @Override
            public void run() {
                for (TreeItem treeItem : mLogTree.getItems()) {
                    treeItem.dispose();
                }
            }
        });
    }

    @Override
    public void releaseApplicationResources() {
        UI.syncExec(new UIRunnable() {
            @Override
            public void run() {
                mShell.dispose();
            }
        });
    }

    @Override
    public boolean hasApplicationResources() {
        return !mShell.isDisposed();
    }
}
