/*
 * Owns the chat window: a shell split by a sash into a pane holding the chat column and a stacked
 * pane that shows either the conversation view or the edit-conversation view. Requests to switch
 * views arrive over the event bus as ChatGUISwitch calls and run synchronously on the UI thread.
 * The shell and its composites are built in a runnable posted from the constructor, so they are
 * null until it runs. Closing only hides the window. Size and position are saved to preferences
 * when the shell is disposed, which happens in releaseApplicationResources.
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

public final class ConversationShell2 implements Application.ApplicationComponent {
	/**
	 * Standard sizes are the defaults passed to the preference getters; the minimum sizes go to
	 * setMinimumSize.
	 */
	private final static int SHELL_STANDARD_HEIGHT = 450;
	private final static int SHELL_STANDARD_WIDTH = 900;
	private final static int SHELL_MINIMUM_WIDTH = 500;
	private final static int SHELL_MINIMUM_HEIGHT = 300;

	private Shell mShell;
	private ConversationComposite mConversationComposite;
	private EditConversationComposite mEditConversationComposite;
	private Composite mSelectionComposite;

	private Application mApplication;
	/**
	 * Set to true by switchToChat and back to false when the window is closed; getAndSet ensures
	 * the filter and focus setup run once per opening.
	 */
	private AtomicBoolean opened = new AtomicBoolean(false);
	private PreferenceStorage mPreferenceStorage; 

	/**
	 * The filter sees key-up events from every shell on the display, so ESC hides the window only
	 * while this shell is active.
	 */
	private final Listener mDisplayKeyUpFilter = new Listener() {

		public void handleEvent(Event event) {
			if (Utils.isActiveShell(mShell)) {
				if (event.keyCode == SWT.ESC) {
					close();
				}
			}
		}
	};

	private ChatResources.ChatGUISwitch mChatGUISwitch = new ChatResources.ChatGUISwitch() {
		// Only raises the edit view to the top of the stack and lays out the whole subtree again.
		public void switchToEditSession(ChatSessionDTO chatSession) {
			UI.syncExec(
					new UI.UIRunnable() {
						public void run() {
							((StackLayout)mSelectionComposite.getLayout()).topControl = mEditConversationComposite;
							mSelectionComposite.layout(true, true);
						}
					});
		}

		// Shows the window, ensures the conversation view is on top, and sets up the given session
		// with excessText as its initial input; a null session only shows the window.
		public void switchToChat(final ChatSessionDTO chatSession, ChatResources.Cause cause, final String excessText) {
			UI.syncExec(
					new UI.UIRunnable() {
						public void run() {
							mShell.setVisible(true);

							if (!opened.getAndSet(true)) {
								mShell.getDisplay().addFilter(SWT.KeyUp, mDisplayKeyUpFilter);

								mShell.setFocus();
							}

							Control topControl = ((StackLayout)mSelectionComposite.getLayout()).topControl;

							// Layout runs only when the top control actually changes.
							if (topControl == null || !topControl.equals(mConversationComposite)) {
								((StackLayout)mSelectionComposite.getLayout()).topControl = mConversationComposite;
								mSelectionComposite.layout(true, true);
							}

							if (chatSession != null) {
								mConversationComposite.setupConversation(chatSession, excessText);
							}
						}
					});
		}

		public void switchToEmailChat(final String preFilledEmailToAdress, final String preFilledEmailMessage) {
		}
	};

	/**
	 * Subscribes at once, but the widgets are built in a posted runnable; the switch and shell
	 * methods need that runnable to have run first.
	 */
	public ConversationShell2(final Application application, final Display display, final int style, final PreferenceStorage preferenceStorage) {
		mApplication = application;
		mPreferenceStorage = preferenceStorage;
		mApplication.getEventBus().subscribe(ChatResources.ChatGUISwitch.class, mChatGUISwitch);

		UI.asyncExec( new UI.UIRunnable() {
			public void run() {
				createContent(display, style);

				// On activation, the title and focus are refreshed only while the conversation
				// view is on top.
				addShellListener(new ShellAdapter() {
					public void shellActivated(ShellEvent shellEvent) {
						if (((StackLayout)mSelectionComposite.getLayout()).topControl != null && ((StackLayout)mSelectionComposite.getLayout()).topControl.equals(mConversationComposite)) {
							mConversationComposite.focusReceived();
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
	 * Removes the ESC filter and hides the shell; nothing is disposed.
	 */
	public void close() {
		UI.syncExec(new UI.UIRunnable(mShell) {
			public void run() {
				mShell.getDisplay().removeFilter(SWT.KeyUp, mDisplayKeyUpFilter);
				opened.set(false);
				mShell.setVisible(false);
			}
		});
	}

	public void requestAttention(boolean attention) {
		Toolkit.getPlatformToolkit().requestAttention(mShell, attention);
	}

	public boolean isActive() {
		return Utils.isActiveShell(mShell);
	}

	private void createContent(final Display display, final int style) {
		mShell = Toolkit.getPlatformToolkit().createShell(display, style);
		mShell.setLayout(new FillLayout());
		mShell.setMinimumSize(SHELL_MINIMUM_WIDTH, SHELL_MINIMUM_HEIGHT);
		// Stored size and position win; with nothing stored the shell is 900 by 450 at the
		// centered point from Utils.centerDialog. It is then moved back on screen if needed.
		mShell.setSize(mPreferenceStorage.getChatWindowWidth(SHELL_STANDARD_WIDTH),
				mPreferenceStorage.getChatWindowHeight(SHELL_STANDARD_HEIGHT));
		Point centerPoint = Utils.centerDialog(mShell);
		final Point shellPosition = new Point(mPreferenceStorage.getChatWindowPosX(centerPoint.x),
				mPreferenceStorage.getChatWindowPosY(centerPoint.y));
		mShell.setLocation(shellPosition);

		Utils.ensureShellIsOnScreen(mShell);
		
		// Saves bounds and flushes them while the widget is not yet marked disposed.
		mShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent event) {
				if (!event.widget.isDisposed()) {
					final Rectangle bounds = ((Shell)event.widget).getBounds();
					mPreferenceStorage.setChatWindowWidth(bounds.width);
					mPreferenceStorage.setChatWindowHeight(bounds.height);
					mPreferenceStorage.setChatWindowPosX(bounds.x);
					mPreferenceStorage.setChatWindowPosY(bounds.y);
					mPreferenceStorage.flush();
				}
			}
		});

		if(!OSDetect.isMac()) {
			mShell.setImages(ResourceHolder.SizedImages.VCARD.toArray());
		}

		// The first pane has a minimum size of 72 and holds the chat column; the second holds the
		// stack.
		SimpleSashForm simpleSashForm = new SimpleSashForm(mShell, SWT.VERTICAL, 0, 300);
		
		simpleSashForm.getFirstComposite().setLayout(new FillLayout());
		simpleSashForm.setFirstMiniumSize(72);
		new ChatColumn(simpleSashForm.getFirstComposite(), mApplication);

		simpleSashForm.getSecondComposite().setLayout(new FillLayout());

		mSelectionComposite = new Composite(simpleSashForm.getSecondComposite(), SWT.NONE);
		final StackLayout stackLayout = new StackLayout();
		mSelectionComposite.setLayout(stackLayout);

		mConversationComposite = new ConversationComposite(mSelectionComposite, SWT.NONE, mApplication);
		mConversationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		mEditConversationComposite = new EditConversationComposite(mSelectionComposite, SWT.NONE, mApplication);
		mEditConversationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The close button hides the shell and vetoes the close with doit false, so conversations
		// survive until the next switchToChat shows them again.
		mShell.addShellListener(new ShellAdapter() {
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
	 * Unsubscribes before teardown so no switch request can arrive during it; disposing the shell
	 * last fires the listener that saves its bounds.
	 */
	public void releaseApplicationResources() {
		mApplication.getEventBus().unsubscribe(ChatResources.ChatGUISwitch.class, mChatGUISwitch);

		UI.syncExec(new UI.UIRunnable(mShell, mConversationComposite, mSelectionComposite, mEditConversationComposite) {
			public void run() {
				mConversationComposite.dispose();
				mEditConversationComposite.dispose();
				mSelectionComposite.dispose();

				mShell.getDisplay().removeFilter(SWT.KeyUp, mDisplayKeyUpFilter);
				mShell.dispose();
			}
		});
	}

	/**
	 * True while any one of the four widgets remains undisposed.
	 */
	public boolean hasApplicationResources() {
		return !mConversationComposite.isDisposed() ||
				!mEditConversationComposite.isDisposed() ||
				!mSelectionComposite.isDisposed() ||
				!mShell.isDisposed();
	}
}
