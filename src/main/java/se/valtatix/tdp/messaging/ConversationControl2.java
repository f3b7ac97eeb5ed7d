/*
 * Shows one chat session: a header with the session's description and an Edit button, a scrolling
 * log of its messages with a "Show older messages" link at the top, and below it a growing text box
 * with buttons for emoticons, attaching a file and sending. Later messages are appended to the log
 * and older ones prepended, each message once (by key). A message being sent is shown at once with
 * "Sending..."; the copy that comes back from the server takes over that row, and a failure marks
 * it with "Failed to send message". Messages with an attachment carry a link that opens it with
 * ViewAttachment. The session's messages are marked read when the control gets focus and when
 * later messages arrive while the user is watching it. Messages arrive from the event bus through
 * ConversationComposite; widget work runs on the UI thread through UI.asyncExec and syncExec.
 */
package se.valtatix.tdp.messaging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatMessageEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.DisposeSafeAccessibleControl;
import se.valtatix.tdp.gui.EmoticonKeyboard;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.text.StyledTextProcessor;

public final class ConversationControl2 extends Composite {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConversationControl2.class);

    /** Emoticon sequences such as ":)" in messages are shown as their images. */
    private static final boolean USE_SMILIES = true;
    private static final int MARGIN = 15;
    private static final int LINE_SPACING = 4;
    private static final int MAX_MESSAGE_LENGTH = 65535;
    private static final int HIDE_ERROR_MESSAGE_TIMEOUT = 5000;
    /** Pixels between the emoticon button and the keyboard popup. */
    private static final int EMOTICON_KEYBOARD_OFFSET = 5;

    /**
     * Read only inside MessageComposite.createMessage, which always runs on the UI thread.
     */
    private final DateFormat HMS_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

    private final Application mApplication;
    private final ChatResources mChatResources;
    private final ContactDirectory2 mContactDirectory;
    private final ChatSessionEntityKey mChatSessionKey;

    private Label mDescriptionLabel;
    private Button mEditButton;
    private ScrolledComposite mLogScrolledComposite;
    private Composite mLogComposite;
    private Label mOlderMessagesLink;
    private StyledText mTextEntry;
    private Button mEmoticonButton;
    private Button mAttachButton;
    private Button mSendButton;
    private AttachmentComposite mAttachmentComposite;
    private Label mErrorMessage;
    private EmoticonKeyboard mEmoticonKeyboard;

    /** Rows of the messages shown, by key; used on the UI thread only. */
    private final Map<ChatMessageEntityKey, MessageComposite> mShownMessages = new HashMap<ChatMessageEntityKey, MessageComposite>();
    /** Rows of own messages sent from here that the server has not returned yet, oldest first. */
    private final List<MessageComposite> mPendingMessages = new ArrayList<MessageComposite>();

    /**
     * One-line height of the text box, measured after pack(); it grows up to the maximum and
     * scrolls beyond.
     */
    private int minimumTextEntrySize;
    private int maximumTextEntrySize = 150;

    public ConversationControl2(Composite parent, int style, ChatSessionDTO session, Application application) {
        super(parent, style);
        mApplication = application;
        mChatResources = mApplication.getComponent(ChatResources.class);
        mContactDirectory = mApplication.findComponent(ContactDirectory2.class);
        mChatSessionKey = session.getKey();

        createContents();
        updateConversation();

        addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event event) {
                mAttachmentComposite.deleteObservers();
                if (mEmoticonKeyboard != null) {
                    mEmoticonKeyboard.releaseApplicationResources();
                }
            }
        });
    }

    public ChatSessionEntityKey getChatSessionKey() {
        return mChatSessionKey;
    }

    /** The session as ChatResources knows it now. */
    private ChatSessionDTO getSession() {
        ChatSessionDTO session = mChatResources.getChatSession(mChatSessionKey);
        if (session == null) {
            session = new ChatSessionDTO();
            session.setKey(mChatSessionKey);
        }
        return session;
    }

    //////////////////////////////////////////////////// Contents

    private void createContents() {
        setLayout(UIHelper.createGridLayout(1, false));

        Composite header = new Composite(this, SWT.NONE);
        header.setLayout(UIHelper.createGridLayout(2, 5, false));
        header.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        mDescriptionLabel = new Label(header, SWT.NONE);
        mDescriptionLabel.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());
        mDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        mEditButton = new Button(header, SWT.PUSH);
        mEditButton.setText(I18nString.Edit.toString());
        mEditButton.setImage(ResourceHolder.Images.EDIT_CONTACT.getImage());
        mEditButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        mEditButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                mChatResources.switchToEditSession(getSession());
            }
        });

        Label separator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        mLogScrolledComposite = createMessageLogContents(this);
        mLogScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite textEntryComposite = createTextEntryContents(this);
        textEntryComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // pack() must come after the text box exists, because its packed height becomes
        // minimumTextEntrySize.
        pack();
        minimumTextEntrySize = mTextEntry.getSize().y;
    }

    private ScrolledComposite createMessageLogContents(Composite parent) {
        final ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        mLogComposite = new Composite(scrolledComposite, SWT.NONE);
        GridLayout gridLayout = UIHelper.createGridLayout(1, MARGIN, false);
        gridLayout.verticalSpacing = 20;
        mLogComposite.setLayout(gridLayout);
        // INHERIT_FORCE makes every child, including message text, take the white background.
        mLogComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        mLogComposite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        scrolledComposite.setContent(mLogComposite);

        // The first child of the log; older messages are inserted right below it.
        mOlderMessagesLink = new Label(mLogComposite, SWT.CENTER);
        mOlderMessagesLink.setText(I18nString.Show_older_messages.toString());
        mOlderMessagesLink.setForeground(ResourceHolder.Colors.LINK_BLUE.getColor());
        mOlderMessagesLink.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        mOlderMessagesLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                if (mOlderMessagesLink.getEnabled()) {
                    mOlderMessagesLink.setText(I18nString.Loading.toString() + "...");
                    mChatResources.loadOlderMessages(mChatSessionKey);
                }
            }
        });

        scrolledComposite.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event event) {
                recalculateScrollbars();
            }
        });
        return scrolledComposite;
    }

    private Composite createTextEntryContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(UIHelper.createGridLayout(4, 5, false));

        mAttachmentComposite = new AttachmentComposite(composite, SWT.NONE);
        GridData attachmentData = new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1);
        attachmentData.exclude = true;
        mAttachmentComposite.setLayoutData(attachmentData);
        mAttachmentComposite.setVisible(false);
        // The attachment row is shown while a file is attached; clearing it hides the row again.
        mAttachmentComposite.addObserver(new Observer() {
            @Override
            public void update(Observable observable, final Object file) {
                UI.asyncExec(new UIRunnable(mAttachmentComposite) {
                    @Override
                    public void run() {
                        UIHelper.setGridDataVisibility(mAttachmentComposite, file != null);
                        layout(true, true);
                    }
                });
            }
        });

        mTextEntry = new StyledText(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        mTextEntry.setTextLimit(MAX_MESSAGE_LENGTH);
        DisposeSafeAccessibleControl.patch(mTextEntry);
        mTextEntry.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        if (!getDisplay().getHighContrast()) {
            mTextEntry.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        }
        mTextEntry.setKeyBinding('a' | (OSDetect.isMac() ? SWT.COMMAND : SWT.CTRL), ST.SELECT_ALL);
        UIHelper.setAccessibilityDescription(mTextEntry, I18nString.Message);
        // The box grows with its text between the one-line height and the maximum.
        mTextEntry.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                int preferredHeight = mTextEntry.computeSize(mTextEntry.getSize().x, SWT.DEFAULT).y;
                GridData data = (GridData) mTextEntry.getLayoutData();
                int hint = Math.max(minimumTextEntrySize, Math.min(maximumTextEntrySize, preferredHeight));
                if (data.heightHint != hint) {
                    data.heightHint = hint;
                    layout(true, true);
                }
            }
        });
        mTextEntry.addListener(SWT.Traverse, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Tab and Shift+Tab move focus out of the multi-line box.
                if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                    event.doit = true;
                }
            }
        });
        mTextEntry.addVerifyKeyListener(new VerifyKeyListener() {
            @Override
            public void verifyKey(VerifyEvent verifyEvent) {
                // Enter without Ctrl, Alt or Shift sends the message instead of inserting a newline.
                boolean noModifiers = (verifyEvent.stateMask & (SWT.CTRL | SWT.ALT | SWT.SHIFT)) == 0;
                if ((verifyEvent.keyCode == SWT.CR || verifyEvent.keyCode == SWT.KEYPAD_CR) && noModifiers) {
                    send();
                    verifyEvent.doit = false;
                }
            }
        });
        mTextEntry.addListener(SWT.FocusIn, new Listener() {
            @Override
            public void handleEvent(Event event) {
                hasReceivedFocus();
            }
        });

        mEmoticonButton = new Button(composite, SWT.PUSH);
        mEmoticonButton.setImage(ResourceHolder.Images.EMOTICON_SMILE.getImage());
        mEmoticonButton.setToolTipText(I18nString.Open_emoticon_keyboard.toString());
        mEmoticonButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
        mEmoticonButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                if (mEmoticonKeyboard == null) {
                    mEmoticonKeyboard = new EmoticonKeyboard(getShell(), mTextEntry);
                }
                // The popup's bottom-right corner goes just above the button's top-left corner.
                Point location = mEmoticonButton.toDisplay(0, 0);
                mEmoticonKeyboard.showHide(location.x + mEmoticonButton.getSize().x, location.y, EMOTICON_KEYBOARD_OFFSET);
            }
        });

        mAttachButton = new Button(composite, SWT.PUSH);
        mAttachButton.setImage(ResourceHolder.Images.ATTACHMENT_LINK.getImage());
        mAttachButton.setToolTipText(I18nString.Attach_file_tooltip.toString());
        mAttachButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
        UIHelper.setAccessibilityDescription(mAttachButton, I18nString.Attach_file);
        mAttachButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                chooseAttachment();
            }
        });

        mSendButton = new Button(composite, SWT.PUSH);
        mSendButton.setText(I18nString.Send_Message.toString());
        mSendButton.setLayoutData(new GridData(SWT.FILL, SWT.END, false, false));
        mSendButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                send();
            }
        });

        mErrorMessage = new Label(composite, SWT.WRAP);
        mErrorMessage.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
        GridData errorData = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1);
        // Kept out of the grid until an error is shown, so the hidden label takes no space.
        errorData.exclude = true;
        mErrorMessage.setLayoutData(errorData);
        mErrorMessage.setVisible(false);

        composite.setTabList(new Control[] {mTextEntry, mSendButton, mEmoticonButton, mAttachButton});
        return composite;
    }

    /**
     * Lets the user pick a file to send with the next message; files over the size limit and paths
     * that are no regular file are refused with a message.
     */
    private void chooseAttachment() {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
        fileDialog.setText(I18nString.Attach_file.toString());
        String name = fileDialog.open();
        if (name == null) {
            return;
        }
        Path file = Paths.get(name);
        try {
            if (!Files.isRegularFile(file)) {
                showErrorMessage(I18nString.Is_not_a_file.toString(), true);
            } else if (Files.size(file) > AttachmentUtil.MAX_FILE_SIZE) {
                showErrorMessage(I18nString.File_is_too_large.toString(), true);
            } else {
                mAttachmentComposite.setFile(file);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot read " + file, e);
            showErrorMessage(I18nString.Could_not_read_file.toString(), true);
        }
    }

    /**
     * Sends the text of the box (trimmed) and the attached file, if any; nothing happens when both
     * are empty. The message is shown at once as being sent.
     */
    private void send() {
        final String text = Utils.trimToNull(mTextEntry.getText());
        final Path attachment = mAttachmentComposite.getFile();
        if (text == null && attachment == null) {
            return;
        }
        ChatMessageDTO message = mChatResources.sendMessage(getSession(), text == null ? "" : text, attachment);
        // The row is made before the attachment is cleared, since it shows the attached file's name.
        MessageComposite row = new MessageComposite(mLogComposite, message, true);
        mPendingMessages.add(row);
        mTextEntry.setText("");
        mAttachmentComposite.clearFile();
        hideErrorMessage();
        updateNewContent(true);
    }

    //////////////////////////////////////////////////// Called by ConversationComposite

    /**
     * Shows the messages not shown yet: appended after the others, or with older prepended above
     * them (an empty older batch means that there are no older messages). Own messages that come
     * back from the server take over the row shown while they were sent.
     */
    public void showMessages(final List<ChatMessageDTO> messages, final boolean older) {
        UI.asyncExec(new UIRunnable(this) {
            @Override
            public void run() {
                if (older) {
                    showOlderMessages(messages);
                } else {
                    showLaterMessages(messages);
                }
            }
        });
    }

    private void showOlderMessages(List<ChatMessageDTO> messages) {
        if (messages.isEmpty()) {
            mOlderMessagesLink.setText(I18nString.No_older_messages.toString());
            mOlderMessagesLink.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
            mOlderMessagesLink.setEnabled(false);
        } else {
            mOlderMessagesLink.setText(I18nString.Show_older_messages.toString());
        }
        // Each older message goes right below the link, so going from the latest of the batch to
        // the earliest keeps the order.
        Control above = mOlderMessagesLink;
        for (ChatMessageDTO message : messages) {
            if (message.getKey() == null || mShownMessages.containsKey(message.getKey())) {
                continue;
            }
            MessageComposite row = new MessageComposite(mLogComposite, message, false);
            row.moveBelow(above);
            above = row;
            mShownMessages.put(message.getKey(), row);
        }
        recalculateScrollbars();
    }

    private void showLaterMessages(List<ChatMessageDTO> messages) {
        // The first messages shown start at the bottom; later ones leave a reading user in place.
        final boolean first = mShownMessages.isEmpty();
        boolean added = false;
        for (ChatMessageDTO message : messages) {
            if (message.getKey() == null || mShownMessages.containsKey(message.getKey())) {
                continue;
            }
            MessageComposite row = takePendingRow(message);
            if (row != null) {
                row.sent(message);
            } else {
                row = new MessageComposite(mLogComposite, message, false);
                added = true;
            }
            mShownMessages.put(message.getKey(), row);
        }
        updateNewContent(first);
        // A conversation the user is looking at has no unread messages.
        if (added && isVisible() && Utils.isActiveShell(getShell())) {
            mChatResources.markAsRead(mChatSessionKey);
        }
    }

    /**
     * The row shown for this message while it was sent: the same object, or else the oldest
     * pending row with the same text when the message is the user's own.
     */
    private MessageComposite takePendingRow(ChatMessageDTO message) {
        MessageComposite match = null;
        for (MessageComposite row : mPendingMessages) {
            if (row.message == message) {
                match = row;
                break;
            }
        }
        if (match == null && isOwnMessage(message)) {
            for (MessageComposite row : mPendingMessages) {
                if (row.message.getKey() == null && !row.failed && String.valueOf(row.message.getMessage()).equals(String.valueOf(message.getMessage()))) {
                    match = row;
                    break;
                }
            }
        }
        mPendingMessages.remove(match);
        return match;
    }

    /** Marks the row of a message that could not be sent. */
    public void failureOnSend(final ChatMessageDTO message) {
        UI.asyncExec(new UIRunnable(this) {
            @Override
            public void run() {
                for (MessageComposite row : mPendingMessages) {
                    if (row.message == message) {
                        row.failedToSend();
                    }
                }
            }
        });
    }

    /** Shows the session's current description and members, e.g. after a member joined or left. */
    public void updateConversation() {
        UI.asyncExec(new UIRunnable(this) {
            @Override
            public void run() {
                ChatSessionDTO session = getSession();
                mDescriptionLabel.setText(UIHelper.escapeAmpersand(mChatResources.getChatSessionDescription(session, true)));
                // Conversations with SMS recipients send text messages, which carry no attachment.
                boolean sms = false;
                for (ChatUserDTO member : session.getMembers()) {
                    sms |= member.getKey() == null;
                }
                mSendButton.setText(sms ? I18nString.Send_SMS.toString() : I18nString.Send_Message.toString());
                UIHelper.setGridDataVisibility(mAttachButton, !sms);
                layout(true, true);
            }
        });
    }

    /** Shows the messages ChatResources has loaded for the session and asks it for later ones. */
    public void updateMessages() {
        showMessages(mChatResources.getMessages(mChatSessionKey), false);
        mChatResources.loadLaterMessages(mChatSessionKey);
    }

    public void setInitialMessage(final String message) {
        UI.asyncExec(new UIRunnable(this) {
            @Override
            public void run() {
                mTextEntry.setText(message);
                mTextEntry.setCaretOffset(message.length());
            }
        });
    }

    public void focusOnTextInput() {
        UI.syncExec(new UIRunnable(this) {
            @Override
            public void run() {
                if (mTextEntry != null && !mTextEntry.isDisposed()) {
                    mTextEntry.setFocus();
                }
            }
        });
    }

    /** The user turned to this conversation: its messages count as read. */
    public void hasReceivedFocus() {
        mChatResources.markAsRead(mChatSessionKey);
    }

    //////////////////////////////////////////////////// Helpers

    private boolean isOwnMessage(ChatMessageDTO message) {
        ChatUserEntityKey own = mChatResources.getOwnChatUserKey();
        return own != null && message.getFrom() != null && own.equals(message.getFrom().getKey());
    }

    private void showErrorMessage(final String message, final boolean hideAfterTimeout) {
        UI.asyncExec(new UIRunnable(this, mErrorMessage) {
            @Override
            public void run() {
                mErrorMessage.setText(message);
                UIHelper.setGridDataVisibility(mErrorMessage, true);
                layout(true, true);
            }
        });
        if (hideAfterTimeout) {
            UI.timerExec(HIDE_ERROR_MESSAGE_TIMEOUT, new UIRunnable(this) {
                @Override
                public void run() {
                    hideErrorMessage();
                }
            });
        }
    }

    private void hideErrorMessage() {
        if (!mErrorMessage.isDisposed() && mErrorMessage.getVisible()) {
            UIHelper.setGridDataVisibility(mErrorMessage, false);
            layout(true, true);
        }
    }

    private void recalculateScrollbars() {
        if (isDisposed() || mLogComposite.isDisposed()) {
            return;
        }
        mLogComposite.layout();
        Point totalSize = mLogComposite.computeSize(mLogScrolledComposite.getClientArea().width, SWT.DEFAULT);
        mLogScrolledComposite.setMinSize(totalSize);
        ScrollBar sbY = mLogScrolledComposite.getVerticalBar();
        if (sbY != null) {
            // One page scrolls a full visible height, and a line step is a fifteenth of it.
            sbY.setPageIncrement(sbY.getThumb());
            sbY.setIncrement(Math.max(1, sbY.getThumb() / 15));
        }
    }

    private void scrollToBottom() {
        UI.asyncExec(new UIRunnable(this, mLogScrolledComposite) {
            @Override
            public void run() {
                Point size = mLogScrolledComposite.getContent().getSize();
                mLogScrolledComposite.setOrigin(0, size.y);
            }
        });
    }

    /**
     * Scrolls down when asked to, or when this window is not the active shell and the user is not
     * reading it.
     */
    private void updateNewContent(final boolean forceScrollToBottom) {
        if (isDisposed()) {
            return;
        }
        recalculateScrollbars();
        if (forceScrollToBottom || !Utils.isActiveShell(getShell())) {
            scrollToBottom();
        }
    }

    /**
     * One message: the sender's name and time, the text (with emoticon images and links), a link
     * to the attachment, the sender's avatar beside it, and a status line while it is sent or when
     * sending failed. Own messages are aligned to the right.
     */
    private class MessageComposite extends Composite implements ChatResources.AvatarRequester {
        private ChatMessageDTO message;
        private boolean failed = false;
        private Label status;
        private Label imageLabel;

        MessageComposite(Composite parent, ChatMessageDTO message, boolean sending) {
            super(parent, SWT.NONE);
            this.message = message;
            createMessage(sending);
        }

        /** The server stored the message: the status line goes away. */
        void sent(ChatMessageDTO stored) {
            message = stored;
            if (status != null && !status.isDisposed()) {
                status.dispose();
                status = null;
                layout();
                recalculateScrollbars();
            }
        }

        void failedToSend() {
            failed = true;
            if (status == null) {
                status = new Label(this, SWT.RIGHT);
                status.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
            }
            status.setText(I18nString.Failed_to_send_message.toString());
            status.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
            layout();
            recalculateScrollbars();
        }

        private void createMessage(boolean sending) {
            setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            boolean fromSelf = sending || isOwnMessage(message);

            GridLayout layout = new GridLayout(2, false);
            layout.marginWidth = 0;
            layout.horizontalSpacing = MARGIN;
            setLayout(layout);

            ExtensionDTO sender = null;
            ChatUserEntityKey senderKey = message.getFrom() != null ? message.getFrom().getKey() : null;
            if (mContactDirectory != null && senderKey != null) {
                sender = mContactDirectory.getContactExtensionFromChatUserKey(senderKey);
            }

            // Own messages have the avatar on the right, others on the left.
            if (!fromSelf) {
                imageLabel = addAvatar(sender);
            }

            StyledText styledText = StyledTextProcessor.createStyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
            styledText.setEditable(false);
            styledText.setLineSpacing(LINE_SPACING);
            styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            styledText.setAlignment(fromSelf ? SWT.RIGHT : SWT.LEFT);

            String from = ContactDirectory2.getDisplayName(sender, false);
            if (from == null) {
                from = senderKey != null ? I18nString.Unknown_Contact.toString() : "";
            }
            String time = HMS_DATE_FORMAT.format(message.getSent());
            String header = from.isEmpty() ? "(" + time + ")" : String.format("%s (%s)", from, time);
            styledText.append(header);
            StyleRange styleRange = new StyleRange();
            styleRange.foreground = getDisplay().getSystemColor(SWT.COLOR_GRAY);
            styleRange.font = ResourceHolder.Fonts.STANDARD_TINY.getFont();
            styleRange.start = header.length() - time.length() - 2;
            styleRange.length = time.length() + 2;
            styledText.setStyleRange(styleRange);
            styledText.append("\n");
            if (message.getMessage() != null && !message.getMessage().isEmpty()) {
                StyledTextProcessor.appendRichText(styledText, message.getMessage(), USE_SMILIES);
            }

            if (fromSelf) {
                imageLabel = addAvatar(sender != null || mContactDirectory == null ? sender : ownExtension());
            }

            AttachmentDTO attachment = message.getAttachment();
            Path attachedFile = sending ? mAttachmentComposite.getFile() : null;
            if (attachment != null || attachedFile != null) {
                Label link = new Label(this, fromSelf ? SWT.RIGHT : SWT.LEFT);
                link.setImage(ResourceHolder.Images.ATTACHMENT_LINK.getImage());
                link.setLayoutData(new GridData(fromSelf ? SWT.END : SWT.BEGINNING, SWT.CENTER, true, false, 2, 1));
                link.setText(attachment != null ? attachment.getFileName() : attachedFile.getFileName().toString());
                link.setForeground(ResourceHolder.Colors.LINK_BLUE.getColor());
                link.setToolTipText(I18nString.Attached_file.toString());
                link.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseUp(MouseEvent mouseEvent) {
                        // Only a stored message's attachment can be fetched.
                        if (message.getAttachment() != null) {
                            new ViewAttachment(getShell(), mApplication, message.getAttachment(), getShell().getMonitor()).open();
                        }
                    }
                });
            }

            if (sending) {
                status = new Label(this, SWT.RIGHT);
                status.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
                status.setText(I18nString.Sending.toString() + "...");
                status.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
            }
        }

        private ExtensionDTO ownExtension() {
            try {
                return mContactDirectory.getLoggedInExtension();
            } catch (NullPointerException e) {
                // The directory has not been populated yet.
                return null;
            }
        }

        private Label addAvatar(ExtensionDTO extension) {
            Label avatarLabel = new Label(this, SWT.NONE);
            avatarLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
            avatarLabel.setImage(mChatResources.requestAvatar(extension, this));
            return avatarLabel;
        }

        @Override
        public void onNewAvatar(ChatUserEntityKey chatUserKey, Image avatar) {
            if (!imageLabel.isDisposed()) {
                imageLabel.setImage(avatar);
                layout();
            }
        }
    }
}
