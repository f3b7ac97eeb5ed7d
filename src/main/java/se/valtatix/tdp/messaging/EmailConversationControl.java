/*
 * Shows a one-recipient email conversation: a scrolling log of sent messages above a growing text
 * box with an Email button. Pressing Enter or the button trims the text and sends it as an
 * EMAIL-method Message to the stored address through the home user client. It then appends a
 * MessageComposite to the log and scrolls down. The text box and error label share state through
 * the ModifyListener, which resizes the input between a measured minimum and a fixed maximum
 * height and shows or hides a length warning. Widget work runs on the UI thread through
 * UI.syncExec, asyncExec and timerExec.
 */
package se.valtatix.tdp.messaging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.Library;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Message;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.DisposeSafeAccessibleControl;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.text.StyledTextProcessor;

public final class EmailConversationControl extends Composite {

	private ScrolledComposite mLogScrolledComposite;
	private StyledText mTextEntry;
	private Button mMailButton;
	private Composite mLogComposite;
	private Composite mTextEntryComposite;
	private Composite mMemberComposite;
	private Label mErrorMessage;
	
	private static final boolean USE_SMILIES = false;
	/**
	 * An instance field, read only inside MessageComposite.createMessage, which always runs on the
	 * UI thread.
	 */
	private final DateFormat HMS_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

	private static final int MARGIN = 15;
	private static final int LINE_SPACING = 4;
	private MessageComposite mLastComposite;

	private final Application mApplication;
	private final ContactDirectory2 mContactDirectory;
	private final ChatResources mChatResources;
	private final ApplicationHomeTopClient mHomeTopClient;

	private static final String EXTRA_CHAT_USER = "_chat_user_";
	private static final int MAX_MESSAGE_LENGTH = 65535;
	private static final int HIDE_ERROR_MESSAGE_TIMEOUT = 5000;

	/**
	 * Set in createContents from the text box height after pack(), so it is the one-line height
	 * the box shrinks back to.
	 */
	private int minimumTextEntrySize;
	/**
	 * Pixel cap on the text box height; above it the box stops growing and scrolls instead.
	 */
	private int maximumTextEntrySize = 150;

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailConversationControl.class);

	public EmailConversationControl(Composite parent, int style, String email, Application application) {
		super(parent, style);
		mApplication = application;
		mContactDirectory = mApplication.getComponent(ContactDirectory2.class);
		mChatResources = mApplication.getComponent(ChatResources.class);
		mHomeTopClient = application.getComponent(ApplicationHomeTopClient.class);

		// The components must be fetched first because building the widgets and later messages
		// reads them.
		createContents(email);
	}

	public void focusOnTextInput() {
		UI.syncExec(new UIRunnable() {
			@Override
			public void run() {
				if (mTextEntry != null && !mTextEntry.isDisposed()) {
					mTextEntry.setFocus();
				}
			}
		});
	}

	private void recalculateScrollbars() {
		if (isDisposed() || mLogComposite == null || mLogComposite.isDisposed()) {
			return;
		}

		// The log composite is laid out before measuring so its children report current sizes.
		mLogComposite.layout();

		// Manually recalculate the scrolled composite's minimum size
		int width = 0;
		int height = 0;
		// Width comes from the first child only while heights are summed, so several children
		// stack vertically; the content here normally holds just mLogComposite.
		for (Control child : ((Composite) mLogScrolledComposite.getContent()).getChildren()) {
			Point size = child.computeSize(mLogScrolledComposite.getClientArea().width, SWT.DEFAULT);
			if (width == 0) {
				width = size.x;
			}
			height += size.y;
		}

		Point totalSize = new Point(width, height);
		mLogScrolledComposite.setMinSize(totalSize);
		ScrollBar sbY = (mLogScrolledComposite).getVerticalBar();
		if (sbY != null) {
			// One page scrolls a full visible height, and a line step is a fifteenth of it, at
			// least 1: a 300 pixel thumb gives page 300 and step 20, while a 10 pixel thumb gives
			// step 1.
			sbY.setPageIncrement(sbY.getThumb());
			sbY.setIncrement(Math.max(1, sbY.getThumb() / 15));
		}
	}

	private void scrollToBottom() {
		// Deferred with asyncExec so it runs after pending layouts and the content size is final;
		// the content height as y origin lands at or past the lowest position.
		UI.asyncExec(new UIRunnable(this, mLogScrolledComposite) {
			@Override
			public void run()
			{
				Point size = mLogScrolledComposite.getContent().getSize();
				mLogScrolledComposite.setOrigin(0, size.y);
			}
		});
	}

	private void createContents(String email) {
		setLayout(UIHelper.createGridLayout(1, false));

		Composite topComposite = new Composite(this, SWT.NONE);
		topComposite.setLayout(UIHelper.createGridLayout(3, false));
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Created on this control after topComposite, so the input row sits below the log; its
		// layout data is replaced further down.
		mTextEntryComposite =  createTextEntryContents(this, email);
		mTextEntryComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Composite chatWrapperComposite = createChatContents(topComposite);
		
		Label separator = new Label(topComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		chatWrapperComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		mTextEntryComposite.setLayoutData(new GridData(SWT.FILL, 0, true, false, 3, 1));

		// pack() must come after the text box exists, because its packed height becomes
		// minimumTextEntrySize.
		pack();
		minimumTextEntrySize = mTextEntry.getSize().y;
	}

	private Composite createChatContents(Composite parent) {
		final Composite chatWrapperComposite = new Composite(parent, SWT.NONE);
		chatWrapperComposite.setLayout(UIHelper.createGridLayout(1, false));

		mMemberComposite = new Composite(chatWrapperComposite, SWT.NONE);
		mMemberComposite.setLayoutData(new GridData(SWT.FILL, -1, true, false));
		mMemberComposite.setLayout(new GridLayout(2, true));
		mMemberComposite.getParent().layout();
		
		mLogScrolledComposite = createMessageLogContents(chatWrapperComposite);
		mLogScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Message rows are added to mLogComposite, a 3-column grid inside the scrolled content, so
		// each MessageComposite spans all three columns.
		mLogComposite = new Composite((Composite)mLogScrolledComposite.getContent(), SWT.NONE);
		GridLayout gridLayout = UIHelper.createGridLayout(3, MARGIN, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = MARGIN;
		mLogComposite.setLayout(gridLayout);
		// In high-contrast mode the system colours are left alone.
		if (!getDisplay().getHighContrast()) {
		    mLogComposite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		mLogComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		return chatWrapperComposite;
	}


	private ScrolledComposite createMessageLogContents(Composite parent) {
		// Only vertical scrolling; expanding in both directions lets the content fill the viewport
		// when it is smaller than it.
		final ScrolledComposite messageLogScrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL); 
		messageLogScrolledComposite.setExpandHorizontal(true);
		messageLogScrolledComposite.setExpandVertical(true);

		final Composite composite = new Composite(messageLogScrolledComposite, SWT.NONE);
		
		GridLayout layout = UIHelper.createGridLayout(1, false);
		layout.marginTop = 10;
		composite.setLayout(layout);
		// INHERIT_FORCE makes every child, including message text, take the white background.
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		composite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		messageLogScrolledComposite.setContent(composite);

		return messageLogScrolledComposite;
	}

	private Composite createTextEntryContents(Composite parent, String email) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(UIHelper.createGridLayout(2, 5, false));
		composite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		Composite padComposite = new Composite(composite, SWT.NONE);
		GridData padCompositeData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		padComposite.setLayoutData(padCompositeData);
		padComposite.setLayout(UIHelper.createGridLayout(1, 0, false));

		// An alternate layout data with heightHint at the maximum height, swapped in briefly so
		// laying out the error label cannot stretch the text box beyond the cap.
		GridData padCompositeData2 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		padCompositeData2.heightHint = maximumTextEntrySize;
		mTextEntry = new StyledText(padComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		mTextEntry.setTextLimit(MAX_MESSAGE_LENGTH);
		mTextEntry.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// The height the box would need at its current width, compared with the limits
				// below.
				int preferredHeight = mTextEntry.computeSize(mTextEntry.getSize().x, SWT.DEFAULT).y;

				// Shows the length warning when the text is over the limit and the label is either
				// hidden or showing some other message, so a repeated edit does not redisplay it.
				if (mTextEntry.getText().length() > MAX_MESSAGE_LENGTH 
						&& (((GridData)mErrorMessage.getLayoutData()).exclude || !mErrorMessage.getText().equals(I18nString.Message_length_warning.toString()))) {
					if (preferredHeight > maximumTextEntrySize) {
						padComposite.setLayoutData(padCompositeData2);
					}
					showErrorMessage(I18nString.Message_length_warning.toString());
					if (preferredHeight > maximumTextEntrySize) {
						padComposite.setLayoutData(padCompositeData);
					}
				} else if (mTextEntry.getText().length() <= MAX_MESSAGE_LENGTH && !((GridData)mErrorMessage.getLayoutData()).exclude) {
					if (preferredHeight > maximumTextEntrySize) {
						padComposite.setLayoutData(padCompositeData2);
					}
					if (mErrorMessage.getText().equals(I18nString.Message_length_warning.toString())) {
						hideErrorMessage();
					} else {
						layout();
					}
					if (preferredHeight > maximumTextEntrySize) {
						padComposite.setLayoutData(padCompositeData);
					}
				}

				// Grows or shrinks between the limits when the needed height changed, or snaps
				// back once the text needs less than the minimum. Example: minimum 40, maximum
				// 150, needed 80, current 60 gives a layout; needed 200 gives none, so the box
				// stays put and scrolls.
				boolean shouldResize = preferredHeight > minimumTextEntrySize && preferredHeight < maximumTextEntrySize && preferredHeight != mTextEntry.getSize().y
						|| preferredHeight < minimumTextEntrySize && mTextEntry.getSize().y > minimumTextEntrySize;

				if (shouldResize) {
					layout();
				}
			}
		});
		DisposeSafeAccessibleControl.patch(mTextEntry);
		mTextEntry.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		if (!getDisplay().getHighContrast()) {
		    mTextEntry.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		}
		// Binds Ctrl+A, or Command+A on macOS, to select all text.
		mTextEntry.setKeyBinding('a' | (OSDetect.isMac() ? SWT.COMMAND : SWT.CTRL), ST.SELECT_ALL);

		UIHelper.setAccessibilityDescription(mTextEntry, I18nString.Message);
		// setAlwaysShowScrollBars is only called when the running SWT is at least the version
		// Library.SWT_VERSION(4, 200) encodes.
		if (Library.SWT_VERSION >= Library.SWT_VERSION(4, 200)) {
			mTextEntry.setAlwaysShowScrollBars(false);
		}

		mMailButton = new Button(composite, SWT.PUSH);
		mMailButton.setText(I18nString.Email.toString());
		mMailButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false, 1, 1));
		UIHelper.setAccessibilityDescription(mMailButton, I18nString.Send_Email.toString());
		// The button is hidden when there is no address to send to.
		adaptButtonsToSession(email);

		mTextEntry.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Tab and Shift+Tab move focus out of the multi-line box instead of inserting a
				// tab character.
				if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					event.doit = true;
				}
			}
		});
		mTextEntry.addVerifyKeyListener(new VerifyKeyListener() {
			@Override
			public void verifyKey(VerifyEvent verifyEvent) {
				// Enter without Ctrl, Alt or Shift sends the mail instead of inserting a newline.
				boolean noModifiers = (verifyEvent.stateMask & (SWT.CTRL | SWT.ALT | SWT.SHIFT)) == 0;

				if ((verifyEvent.keyCode == SWT.CR || verifyEvent.keyCode == SWT.KEYPAD_CR) && noModifiers) {
					// Fires the button's selection listeners directly, and doit = false keeps the
					// newline out of the text.
					mMailButton.notifyListeners(SWT.Selection, null);
					verifyEvent.doit = false;
				}
			}
		});

		mMailButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				sendMail(email);
				selectionEvent.doit = false;
			}
		});

		mErrorMessage = new Label(composite, SWT.NONE);
		mErrorMessage.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		GridData messageLengthData = new GridData(SWT.FILL, SWT.FILL, true, false);
		messageLengthData.horizontalSpan = 2;
		// exclude = true keeps the label out of the grid until showErrorMessage clears it, so the
		// hidden label takes no space.
		messageLengthData.exclude = true;
		mErrorMessage.setLayoutData(messageLengthData);

		// Tab traversal is limited to the text box and then the Email button.
		parent.setTabList(new Control[] {composite});
		composite.setTabList(new Control[] {padComposite, mMailButton});
		padComposite.setTabList(new Control[] {mTextEntry});

		return composite;
	}
	
	private void adaptButtonsToSession(String email) {
		mMailButton.setVisible(email != null);
	}

	private void showErrorMessage(String message) {
		showErrorMessage(message, false);
	}

	private void showErrorMessage(final String message, final boolean hideAfterTimeout) {
		UI.asyncExec(new UIRunnable(this, mErrorMessage) {
			@Override
			public void run() {
				mErrorMessage.setText(message);
				((GridData)mErrorMessage.getLayoutData()).exclude = false;
				mErrorMessage.setVisible(true);
				layout();
			}
		});
		if (hideAfterTimeout) {
			// With a timeout, the label is hidden again after HIDE_ERROR_MESSAGE_TIMEOUT
			// milliseconds, whatever it then shows.
			UI.timerExec(HIDE_ERROR_MESSAGE_TIMEOUT, new UIRunnable() {
				@Override
				public void run() {
					hideErrorMessage();
				}
			});
		}
	}

	private void hideErrorMessage() {
		UI.asyncExec(new UIRunnable() {
			@Override
			public void run() {
				((GridData)mErrorMessage.getLayoutData()).exclude = true;
				mErrorMessage.setVisible(false);
				layout();
			}
		});
	}

	private void sendMail(String emailAddress) {
		// Blank or whitespace-only text sends nothing.
		final String text = Utils.trimToNull(mTextEntry.getText());
		if (text == null) {
			return;
		}
		
		final AtomicReference<String> email = new AtomicReference<String>(emailAddress);
		
		final AtomicReference<String> messageText = new AtomicReference<String>(text);
		
		// The send runs on this background thread, which hands the widget steps to the UI thread
		// with syncExec and waits for each.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final AtomicBoolean mailSuccessfullySent = new AtomicBoolean(false);
				Message message = null;
				if (email.get() != null) {
					message = new Message(Message.MessageMethod.EMAIL, null, messageText.get()); 
					message.setEmail(email.get());
				}
				
				// Without an address no Message is built and nothing is sent or logged.
				if (message == null) {
					return;
				}
				
				try {
					// An authentication failure goes to the top client's error handling
					// and any other client failure is logged; either way success stays
					// false.
					boolean success = mHomeTopClient.getHomeUser().sendMessage(message);
					mailSuccessfullySent.set(success);
				} catch (HomeClient.HomeClientAuthenticationException e) {
					UI.syncExec(new UIRunnable() {
						@Override
						public void run() {
							mHomeTopClient.handleError(e);
						}
					});
				} catch (HomeClient.HomeClientException e) {
					LOGGER.warn("Failed to send email", e);
				}
				UI.syncExec(new UIRunnable(EmailConversationControl.this) {
					
					@Override
					public void run() {
						// The text is cleared only on success, so a failed message stays in the
						// box for another try.
						if (mailSuccessfullySent.get()) {
							mTextEntry.setText("");
						}
						
						// The message is logged even when sending failed; sending = false means no
						// "Sending..." label is created.
						mLastComposite = new MessageComposite(mLogComposite, messageText.get(), false);

						updateNewContent(true);
					}
				});
				// A second UI step marks the newly added row as failed, which creates its status
				// label.
				UI.syncExec(new UIRunnable(EmailConversationControl.this) {
					@Override
					public void run() {
						if (!mailSuccessfullySent.get()) {
							mLastComposite.failedToSend();
						}
					}
				});
			}
		});
		// A daemon thread so a pending send does not keep the JVM alive on exit.
		t.setDaemon(true);
		t.setName("mail-sender");
		t.start();
	}

	public void setInitialMessage(final String message) {
		UI.asyncExec(new UIRunnable() {
			@Override
			public void run() {
				mTextEntry.setText(message);
			}
		});
	}
	
	private Label addAvatar(ExtensionDTO extension, MessageComposite parent) {
		Label avatarLabel = new Label(parent, SWT.NONE);
		avatarLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1));
		// Stores the contact under EXTRA_CHAT_USER on the label, and requests the avatar with the
		// message row as requester so onNewAvatar can replace the image later.
		avatarLabel.setData(EXTRA_CHAT_USER, extension);
		avatarLabel.setImage(mChatResources.requestAvatar(extension, parent));
		return avatarLabel;
	}
	
	private void updateNewContent(final boolean forceScrollToBottom) {
		if (isDisposed()) {
			return;
		}

		recalculateScrollbars();

		// Scrolls down when asked to, or when this window is not the active shell and the user is
		// not reading it.
		final boolean isWatchingThisConversation = Utils.isActiveShell(getShell());
		if (forceScrollToBottom || !isWatchingThisConversation) {
			scrollToBottom();
		}
	}

	public void hasReceivedFocus() {
	}
	
	private class MessageComposite extends Composite implements ChatResources.AvatarRequester {
		private String message;
		private ExtensionDTO senderExtension;
		private Date sent;
		private boolean fromSelf = true;
		private Label status;
		private Label imageLabel;
		
		private final Logger LOGGER = LoggerFactory.getLogger(MessageComposite.class);
		
		/**
		 * The sender is always the logged-in extension and the time is the moment of construction.
		 */
		public MessageComposite(Composite parent, String emailContent, boolean sending) {
			super(parent, SWT.NONE);
			message = emailContent;
			senderExtension = mContactDirectory.getLoggedInExtension();
			sent = new Date();
			createMessage(sending);
		}
		
		public void failedToSend() {
			UI.asyncExec(new UIRunnable(this) {
				@Override
				public void run() {
					// Reuses the status label if one exists, otherwise adds one, then relayouts
					// this row, the whole control and the log so the new line gets space.
					if (status == null) {
						status = new Label(MessageComposite.this, SWT.RIGHT);
					}
					status.setText(I18nString.Failed_to_send_message.toString());
					status.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
					MessageComposite.this.layout();
					EmailConversationControl.this.layout();
					MessageComposite.this.redraw();
					mLogComposite.layout();
				}
			});
		}

		private void createMessage(boolean sending) {
			GridData data = new GridData(SWT.FILL, -1, true, false);
			// Spans every column of the parent grid so each message takes a full row.
			data.horizontalSpan = ((GridLayout)getParent().getLayout()).numColumns;
			setLayoutData(data);

			GridLayout layout = new GridLayout(2, false);
			layout.marginRight = 0;
			layout.marginWidth = 0;
			layout.marginLeft = 0;
			layout.horizontalSpacing = MARGIN;
			setLayout(layout);
			
			int typeImageOffset = 0;

			Image typeImage = ResourceHolder.Images.EMAIL.getImage();

			StyledText styledText = StyledTextProcessor.createStyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);

			styledText.setEditable(false);

			styledText.setLineSpacing(LINE_SPACING);
			styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			// A 30 pixel left margin inside the message text.
			int wcagOffset = 30;

			styledText.setMargins(wcagOffset, 0, 0, 0);

			ContactDirectory2 directory = mContactDirectory;
			String from = ContactDirectory2.getDisplayName(senderExtension, false);
			if (from == null) {
				from = I18nString.Unknown_Contact.toString();
			}
			String formatdate = HMS_DATE_FORMAT.format(sent);
			String headertext = String.format("%s (%s)", from, formatdate);

			styledText.append(headertext);
			StyleRange styleRange = new StyleRange();
			styleRange.foreground = getDisplay().getSystemColor(SWT.COLOR_GRAY);
			styleRange.font = ResourceHolder.Fonts.STANDARD_TINY.getFont();
			// fromSelf stays true, so the range starts just after the name and the space: for a
			// 4-character name it starts at index 5, the "(", and covers 8 time digits plus 2
			// parentheses.
			styleRange.start = 1 + from.length() + (fromSelf ? 0 : 2); // Slight hack to check if the formatting starts
			// with ", " or just " "
			styleRange.length = formatdate.length() + 2; // +2 for the parentheses
			styledText.setStyleRange(styleRange);


			// type icon
			styledText.append(" \ufffc");
			// The appended space sits at headertext.length() and the replacement character one
			// after it, so the image replaces that character: a 12-character header puts it at
			// offset 13.
			typeImageOffset = headertext.length() + 1;

			if (typeImage != null) {
				StyledTextProcessor.addImage(styledText, typeImageOffset, 1, typeImage, SWT.NONE);
			}

			styledText.append("\n");
			// Rich text is appended without smiley conversion because USE_SMILIES is false.
			StyledTextProcessor.appendRichText(styledText, message, USE_SMILIES);
			styledText.setAlignment(SWT.RIGHT);

			// The avatar label is the second grid column, beside the text.
			imageLabel = addAvatar(senderExtension, this);

			// Only rows created while sending get a gray "Sending..." label at the right.
			if (sending) {
				status = new Label(this, SWT.RIGHT);
				status.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
				status.setText(I18nString.Sending.toString() + "...");
				GridData statusData = new GridData(GridData.HORIZONTAL_ALIGN_END);
				status.setLayoutData(statusData);
			}
		}

		@Override
		public void onNewAvatar(ChatUserEntityKey chatUserKey, Image avatar) {
			// Called when a requested avatar becomes available; it replaces the image set in
			// addAvatar.
			imageLabel.setImage(avatar);
		}
	}
	
}
