/*
 * Owns a top-level shell for email conversations that is built asynchronously on the UI thread and
 * shown when the event bus requests an email chat. Its content is a sash form with an EmailColumn
 * in the first pane and, in the second, a StackLayout composite holding the
 * EmailConversationComposite. Closing only hides the shell. A display-wide ESC key filter is
 * installed on the first show and removed on close, tracked by the opened flag. Size and position
 * come from the chat window preferences and are saved back when the shell is disposed in
 * releaseApplicationResources.
 */
package se.valtatix.tdp.messaging;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.SimpleSashForm;
import se.valtatix.tdp.gui.platform.Toolkit;

public final class EmailShell implements Application.ApplicationComponent {
    
    /**
     * Fallback size passed to the preference reads, along with the minimum size the shell may be
     * shrunk to.
     */
    private static final int SHELL_STANDARD_HEIGHT = 450;
    
    private static final int SHELL_STANDARD_WIDTH = 900;
    private static final int SHELL_MINIMUM_WIDTH = 500;
    private static final int SHELL_MINIMUM_HEIGHT = 300;
    
    private Shell mShell;
    private EmailConversationComposite mEmailConversationComposite;
    private Composite mSelectionComposite;
    private Application mApplication;
    /**
     * True while the ESC filter is installed. getAndSet in the switch handler ensures the filter
     * is added only once per show.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);
    
    private PreferenceStorage mPreferenceStorage;
    
    /**
     * Display filters see key events for every shell, so ESC closes this one only when it is the
     * active shell.
     */
    private final Listener mDisplayKeyUpFilter = new Listener() {
        @Override
        public void handleEvent(Event event) {
            if (Utils.isActiveShell(mShell) && event.keyCode == SWT.ESC) {
                close();
            }
        }
    };
    
    public EmailShell(Application application, final Display display, final int style, PreferenceStorage preferenceStorage) {
        mApplication = application;
        this.mPreferenceStorage = preferenceStorage;
        
        mApplication.getEventBus().subscribe(ChatResources.ChatGUISwitch.class, mChatGUISwitch);
        // Widgets are built later on the UI thread, so mShell stays null until this runnable has
        // run. Every method that touches it depends on that order.
        UI.asyncExec(new UI.UIRunnable() {
            
            @Override
            public void run() {
                createContent(display, style);
                
                addShellListener(new ShellAdapter() {
                    
                    @Override
                    public void shellActivated(ShellEvent e) {
                        // Activation is passed on to the conversation view only when it is the top
                        // of the stack.
                        if (((StackLayout) mSelectionComposite.getLayout()).topControl != null && ((StackLayout) mSelectionComposite.getLayout()).topControl.equals(mEmailConversationComposite)) {
                            mEmailConversationComposite.focusReceived();
                        }
                    }
                });
            }
        });
    }
    
    public void addShellListener(ShellListener listener) {
        mShell.addShellListener(listener);
    }
    
    /**
     * Hides instead of disposing, removes the ESC filter and clears opened, so the next switch
     * installs the filter again.
     */
    public void close() {
        UI.syncExec(new UI.UIRunnable(mShell) {
            @Override
            public void run() {
                mShell.getDisplay().removeFilter(SWT.KeyUp, mDisplayKeyUpFilter);
                opened.set(false);
                mShell.setVisible(false);
            }
        });
    }
    
    public boolean isActive() {
        return Utils.isActiveShell(mShell);
    }
    
    private void createContent(Display display, int style) {
        mShell = Toolkit.getPlatformToolkit().createShell(display, style);
        mShell.setLayout(new FillLayout());
        
        mShell.setMinimumSize(SHELL_MINIMUM_WIDTH, SHELL_MINIMUM_HEIGHT);
        // Size comes from the stored chat window size with the standard values as fallback. The
        // position falls back to the centred point and is then moved onto a visible screen.
        mShell.setSize(mPreferenceStorage.getChatWindowWidth(SHELL_STANDARD_WIDTH), mPreferenceStorage.getChatWindowHeight(SHELL_STANDARD_HEIGHT));
        
        
        Point centerPoint = Utils.centerDialog(mShell);
        Point shellPosition = new Point(mPreferenceStorage.getChatWindowPosX(centerPoint.x), mPreferenceStorage.getChatWindowPosY(centerPoint.y));
        mShell.setLocation(shellPosition);
        Utils.ensureShellIsOnScreen(mShell);
        
        // Current bounds are written to the preferences and flushed so the next session reopens
        // with the same geometry.
        mShell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                if (!event.widget.isDisposed()) {
                    Rectangle bounds = ((Shell) event.widget).getBounds();
                    mPreferenceStorage.setChatWindowWidth(bounds.width);
                    mPreferenceStorage.setChatWindowHeight(bounds.height);
                    mPreferenceStorage.setChatWindowPosX(bounds.x);
                    mPreferenceStorage.setChatWindowPosY(bounds.y);
                    mPreferenceStorage.flush();
                }
            }
        });
        
        // Window icons are set on every platform except Mac.
        if (!OSDetect.isMac()) {
            mShell.setImages(ResourceHolder.SizedImages.VCARD.toArray());
        }
        
        SimpleSashForm simpleSashForm = new SimpleSashForm(mShell, SWT.VERTICAL, SWT.NONE, 300);
        
        simpleSashForm.getFirstComposite().setLayout(new FillLayout());
        simpleSashForm.setFirstMiniumSize(72);
        new EmailColumn(simpleSashForm.getFirstComposite(), mApplication);
        
        simpleSashForm.getSecondComposite().setLayout(new FillLayout());
        
        mSelectionComposite = new Composite(simpleSashForm.getSecondComposite(), SWT.NONE);
        
        // The stack shows one child at a time. Its topControl starts as null and is set by the
        // switch handler.
        StackLayout slayout = new StackLayout();
        mSelectionComposite.setLayout(slayout);
        
        mEmailConversationComposite = new EmailConversationComposite(mSelectionComposite, SWT.None, mApplication);
        mEmailConversationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Setting doit to false vetoes the close, so the shell survives and can be shown again.
        mShell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent event) {
                
                mShell.getDisplay().removeFilter(SWT.KeyUp, mDisplayKeyUpFilter);
                opened.set(false);
                mShell.setVisible(false);
                event.doit = false;
            }
        });
    }
    
    public Shell getShell() {
        return mShell;
    }
    
    /**
     * Unsubscribes first so that no switch arrives during disposal, then disposes the children
     * before the shell.
     */
    @Override
    public void releaseApplicationResources() {
        mApplication.getEventBus().unsubscribe(ChatResources.ChatGUISwitch.class, mChatGUISwitch);
        UI.syncExec(new UI.UIRunnable(mShell, mSelectionComposite, mEmailConversationComposite) {
            @Override
            public void run() {
                mEmailConversationComposite.dispose();
                mSelectionComposite.dispose();
                mShell.getDisplay().removeFilter(SWT.KeyUp, mDisplayKeyUpFilter);
                mShell.dispose();
            }
        });
    }
    
    /**
     * True while any of the three widgets is still alive.
     */
    @Override
    public boolean hasApplicationResources() {
        return !mSelectionComposite.isDisposed() || !mEmailConversationComposite.isDisposed() || !mShell.isDisposed();
    }
    
    /**
     * Only email chat switches are handled; the other callbacks are ignored.
     */
    ChatResources.ChatGUISwitch mChatGUISwitch = new ChatResources.ChatGUISwitch() {
        @Override
        public void switchToEmailChat(final String email, final String sessionDecline) {
            
            UI.syncExec(new UI.UIRunnable() {
                
                @Override
                public void run() {
                    // The shell is shown on every switch, but the filter and initial focus are set
                    // only on the first show after construction or close.
                    mShell.setVisible(true);
                    if (!opened.getAndSet(true)) {
                        mShell.getDisplay().addFilter(SWT.KeyUp, mDisplayKeyUpFilter);
                        mShell.setFocus();
                    }
                    Control topControl = ((StackLayout) mSelectionComposite.getLayout()).topControl;
                    // Brings the conversation view to the top of the stack and relays out only
                    // when it is not already there.
                    if (topControl == null || !topControl.equals(mEmailConversationComposite)) {
                        ((StackLayout) mSelectionComposite.getLayout()).topControl = mEmailConversationComposite;
                        mSelectionComposite.layout(true, true);
                    }
                    
                    // The conversation for the address is loaded last, once the view is visible.
                    mEmailConversationComposite.createEmailOnlyConversation(email, sessionDecline);
                }
                
            });
        }
        
        @Override
        public void switchToEditSession(final ChatSessionDTO chatSession) {
            
        }
        
        @Override
        public void switchToChat(final ChatSessionDTO chatSession, final ChatResources.Cause cause, final String sessionDecline) {
            
        }
    };
    
}
