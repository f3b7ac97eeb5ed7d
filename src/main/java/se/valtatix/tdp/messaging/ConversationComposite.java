/*
 * Keeps one conversation control per chat session and shows one of them in this composite, while
 * the rest wait in a hidden sibling composite. Controls are created lazily, when a conversation is
 * set up or later messages arrive, and are stored in a map keyed by session key. Event-bus
 * callbacks and UI runnables both read and change that map. Selecting a session reparents its
 * control into this composite, moves the previously shown control back to the hidden one, and
 * updates the shell title. On dispose it unsubscribes from the bus and disposes every stored
 * control.
 */
package se.valtatix.tdp.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.UI;

final class ConversationComposite extends Composite {
	/**
	 * Session key to control; both the bus callbacks below and runnables posted to the UI thread
	 * read and mutate it, which is why a concurrent map is used.
	 */
	private final Map<ChatSessionEntityKey, ConversationControl2> mConversations = new ConcurrentHashMap<ChatSessionEntityKey, ConversationControl2>();
	private final Application mApplication;
	private final ChatResources mChatResources;
	private final ContactDirectory2 mContactDirectory;

	/**
	 * Invisible holding area for every control not currently shown; new controls are always born
	 * here and are later reparented in and out.
	 */
	private Composite mHiddenComposite;

	//////////////////////////////////////////////////// Observer listeners

	private ChatResources.ChatResourcesCallback.AbstractImpl mChatResourcesCallback = new ChatResources.ChatResourcesCallback.AbstractImpl() {
		// A failed send reaches only a control that already exists; sessions without one are
		// ignored rather than created.
		@Override
		public void onFailedToSendMessage(ChatSessionDTO chatSession, ChatMessageDTO message) {
			boolean existingConversation = mConversations.containsKey(chatSession.getKey());
			if (existingConversation) {
				mConversations.get(chatSession.getKey()).failureOnSend(message);
			}
		}

		// Adding a member only refreshes an existing control; no control is created for the
		// session here.
		@Override
		public void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
			if (mConversations.containsKey(chatSession.getKey())) {
				mConversations.get(chatSession.getKey()).updateConversation();
			}
		}

		// If the removed member is the logged-in user, the control is first taken out of the map
		// so later lookups miss it, then the chat view is switched with no session, the title may
		// be cleared, and the control is disposed on the UI thread. Removal of anyone else just
		// refreshes an existing control.
		@Override
		public void onRemovedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
			if (mContactDirectory.getLoggedInExtension().getChatUserKey().equals(chatUserKey)) {
				final ConversationControl2 control = mConversations.remove(chatSession.getKey());

				mChatResources.switchToChat(null, ChatResources.Cause.OTHER);

				if (chatSession.getKey().equals(mChatResources.getCurrentConversation())) {
					// An empty title leaves the shell text as the Messages label followed by " -
					// ".
					setTitle("");
				}

				if (control != null) {
					UI.asyncExec(new UI.UIRunnable(control) {
						public void run() {
							control.dispose();
						}
					});
				}

			} else if (mConversations.containsKey(chatSession.getKey())) {
				mConversations.get(chatSession.getKey()).updateConversation();
			}
		}

		@Override
		public void onChatGroupNameChanged(ChatSessionDTO chatSession) {
			if (chatSession.getKey().equals(mChatResources.getCurrentConversation())) {
				setTitle(mChatResources.getChatSessionDescription(chatSession, false));
			}
		}

		// The reload disposes every control and then clears the map, both inside one posted
		// runnable; callbacks that arrive before it runs still find the old controls, and later
		// calls recreate them from scratch.
		@Override
		public void onChatHistoryReloaded(List<ChatSessionDTO> chatSessions) {
			UI.asyncExec(new UI.UIRunnable() {
				public void run() {
					for (ConversationControl2 conversationControl : mConversations.values()) {
						if (!conversationControl.isDisposed()) {
							conversationControl.dispose();
						}
					}
					mConversations.clear();
				}
			});
		}
	};

	private ChatResources.ChatResourceLoadCallback mChatResourceLoadCallback = new ChatResources.ChatResourceLoadCallback() {
		// Later messages create the control on demand; createConversation is synchronous, so the
		// get that follows finds the new entry.
		public void onLaterMessagesLoaded(ChatSessionDTO chatSession, List<ChatMessageDTO> messages) {
			if (!mConversations.containsKey(chatSession.getKey())) {
				createConversation(chatSession);
			}
			ConversationControl2 control = mConversations.get(chatSession.getKey());
			control.showMessages(messages, false);
		}

		// Precondition: the session's control already exists, because nothing here creates one;
		// the boolean distinguishes this older batch from later batches.
		public void onOlderMessagesLoaded(ChatSessionEntityKey chatSessionKey, List<ChatMessageDTO> messages) {
			ConversationControl2 control = mConversations.get(chatSessionKey);
			control.showMessages(messages, true);
		}
	};

	/**
	 * Order: the content is built, both callbacks are subscribed, and only then are mChatResources
	 * and mContactDirectory looked up, so callbacks that use those fields depend on not being
	 * delivered before the constructor finishes.
	 */
	public ConversationComposite(Composite parent, int style, final Application application) {
		super(parent, style);

		mApplication = application;

		createContent();

		mApplication.getEventBus().subscribe(ChatResources.ChatResourcesCallback.class, mChatResourcesCallback);
		mApplication.getEventBus().subscribe(ChatResources.ChatResourceLoadCallback.class, mChatResourceLoadCallback);

		mChatResources = mApplication.getComponent(ChatResources.class);
		mContactDirectory = mApplication.getComponent(ContactDirectory2.class);

		// Controls parked in mHiddenComposite are children of the parent, not of this composite,
		// so they are disposed explicitly here along with the shown one.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				mApplication.getEventBus().unsubscribe(ChatResources.ChatResourcesCallback.class, mChatResourcesCallback);
				mApplication.getEventBus().unsubscribe(ChatResources.ChatResourceLoadCallback.class, mChatResourceLoadCallback);

				for (final ConversationControl2 conversation : mConversations.values()) {
					conversation.dispose();
				}
			}
		});
	}

	/**
	 * Zero margins on every side let the shown conversation fill the whole area of this composite.
	 */
	private void createContent() {
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		final GridData tabFolderData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.setLayoutData(tabFolderData);

		final GridLayout layout = new GridLayout();
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);

		// exclude keeps the hidden composite out of the parent's grid layout, and it is created on
		// the parent so that it is a sibling of this composite, not a child.
		GridData hiddenLayoutData = new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 1, 1);
		hiddenLayoutData.exclude = true;
		mHiddenComposite = new Composite(getParent(), SWT.NONE);
		mHiddenComposite.setLayoutData(hiddenLayoutData);
		mHiddenComposite.setVisible(false);
	}

	/**
	 * Runs on the UI thread with syncExec, so the map entry exists when this returns; callers
	 * check containsKey beforehand to avoid creating a duplicate.
	 */
	private void createConversation(final ChatSessionDTO session) {
		final ChatSessionDTO chatSession = session;

		UI.syncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				ConversationControl2 cc = new ConversationControl2(mHiddenComposite, SWT.NONE, chatSession, mApplication);
				// The fill data takes effect once the control is reparented into this composite's
				// GridLayout.
				GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
				cc.setLayoutData(data);
				mConversations.put(chatSession.getKey(), cc);
			}
		});
	}

	/**
	 * Ensures a control exists, refreshes its messages, places the optional message into its input
	 * when it is non-null, then shows it.
	 */
	public void setupConversation(final ChatSessionDTO chatSession, final String message) {
		if (!mConversations.containsKey(chatSession.getKey())) {
			createConversation(chatSession);
		}

		final ConversationControl2 conversationControl = mConversations.get(chatSession.getKey());
		conversationControl.updateMessages();

		if (message != null) {
			conversationControl.setInitialMessage(message);
		}

		setSelection(chatSession);
	}

	/**
	 * Precondition: the session already has a control. Example: with A shown and B selected, A is
	 * moved back to hidden and B becomes the only child. Reselecting A moves A out and straight
	 * back in.
	 */
	public void setSelection(final ChatSessionDTO chatSession) {
		final ConversationControl2 conversationControl = mConversations.get(chatSession.getKey());

		UI.asyncExec(new UI.UIRunnable(conversationControl) {
			@Override
			public void run() {
				conversationControl.hasReceivedFocus();
				final Control[] children = getChildren();
				if (children.length > 0) {// Move the currently shown conversation back to the hidden composite
					children[0].setParent(mHiddenComposite);
				}
				conversationControl.setParent(ConversationComposite.this);
				setTitle(mChatResources.getChatSessionDescription(chatSession, false));
				conversationControl.focusOnTextInput();
				layout(true, false);
			}
		});
	}

	/**
	 * The cast relies on this composite's children being conversation controls; in this code only
	 * setSelection reparents anything into it. With nothing shown, nothing happens.
	 */
	public void focusReceived() {
		UI.asyncExec(new UI.UIRunnable(this) {
			@Override
			public void run() {
				Control shown = null;
				final Control[] children = getChildren();
				if (children.length > 0) {
					shown = children[0];
				}
				if (shown != null && !shown.isDisposed()) {
					final ConversationControl2 selected = (ConversationControl2) shown;
					selected.hasReceivedFocus();
					ChatSessionDTO chatSession = mChatResources.getChatSession(selected.getChatSessionKey());
					setTitle(mChatResources.getChatSessionDescription(chatSession, false));
					layout(true, false);
				}
			}
		});
	}

	/**
	 * Posted asynchronously, so titles apply in call order; a title of "Sales" gives the Messages
	 * label followed by " - Sales". A disposed shell is left untouched.
	 */
	private void setTitle(final String title) {
		UI.asyncExec(new UI.UIRunnable() {
			public void run() {
				final Shell shell = getShell();
				if (!shell.isDisposed()) {
					shell.setText(I18nString.Messages.toString() + " - " + title);
				}
			}
		});
	}
}
