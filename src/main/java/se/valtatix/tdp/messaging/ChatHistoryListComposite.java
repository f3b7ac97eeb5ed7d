/*
 * Lists the user's chat sessions inside a scrolled area, one row per session with the latest
 * message first: an avatar (the other colleague's, or a group picture), the session's description,
 * the time and text of the last message and a badge with the number of unread messages. The rows
 * are rebuilt on the UI thread from ChatResources whenever the event bus announces a change of the
 * history, of a session or of its messages; the filter terms and the marked session survive a
 * rebuild. A click or Return on a row opens its conversation through ChatResources; moving through
 * the list only marks the session as the current one. Scrollbar sizes are recomputed on a delayed
 * timer after every shell resize, and the bus subscriptions are dropped on dispose.
 */
package se.valtatix.tdp.messaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ListData;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.FocusComposite;
import se.valtatix.tdp.gui.NavigatableList;

/**
 * Implements the keyboard navigation contract of NavigatableList over the visible rows.
 */
public class ChatHistoryListComposite extends Composite implements NavigatableList {
    
    private final static Logger LOG = LoggerFactory.getLogger(ChatHistoryListComposite.class);
    
    /**
     * Time-only format that getDateString uses for messages sent today.
     */
    private static final String HOUR_MONTH_FORMAT = "HH:mm";
    /**
     * Day format that getDateString uses for other days, and also to decide whether a time falls
     * on today.
     */
    private static final String DATE_FORMAT = "dd/MM/yy";
    private static final int AVATAR_SIZE = 42;
    private final Application mApplication;
    private ScrolledComposite mScrolledComposite;
    /**
     * Label parented to the scrolled composite and excluded from its layout. In the chat window on
     * Windows, a mouse down on a row moves focus here.
     */
    private Control mInvisibleFocusLabel;
    private boolean mInChatWindow;
    /**
     * Row that last received focusIn, shared by all rows, so that the previously marked row is
     * redrawn when another one takes over.
     */
    private ChatHistoryControl markedControl = null;
    /**
     * The terms of the last filter call, applied again to rebuilt rows.
     */
    private String[] mFilterTerms = new String[0];
    
    /**
     * Pixel height of a line in the standard normal font and in the tiny italic font, measured
     * once in setRowHeights and used to size rows.
     */
    protected int firstRowHeight;
    protected int secondRowHeight;
    
    /**
     * Base line step of the vertical bar, scaled by how many times taller the content is than the
     * viewport.
     */
    private static final int SCROLL_MULTIPLIER = 5;
    
    public ChatHistoryListComposite(final Composite parent, int style, final Application application, ScrolledComposite scrolledComposite, boolean inChatWindow) {
        super(parent, style);
        
        this.mApplication = application;
        this.mInChatWindow = inChatWindow;
        this.mScrolledComposite = scrolledComposite;
        
        // Heights must be measured before any row exists, since calculateHeightAndWidthVariables
        // reads them.
        setRowHeights();
        
        createComponent();
        rebuild();
        
        mApplication.getEventBus().subscribe(ChatResources.ChatResourcesCallback.class, mChatResourcesCallback);
        mApplication.getEventBus().subscribe(ChatResources.ChatResourceLoadCallback.class, mChatResourceLoadCallback);
        mApplication.getEventBus().subscribe(ChatResources.ChatGUISwitch.class, mChatGuiSwitch);
        // Every resize of the enclosing shell schedules a scrollbar recalculation.
        getShell().addListener(SWT.Resize, new Listener() {
            
            @Override
            public void handleEvent(Event event) {
                if (isDisposed())
                    return;
                recalculateScrollbars();
            }
        });
        addDisposeListener(new DisposeListener() {
            
            @Override
            public void widgetDisposed(DisposeEvent e) {
                mApplication.getEventBus().unsubscribe(ChatResources.ChatResourcesCallback.class, mChatResourcesCallback);
                mApplication.getEventBus().unsubscribe(ChatResources.ChatResourceLoadCallback.class, mChatResourceLoadCallback);
                mApplication.getEventBus().unsubscribe(ChatResources.ChatGUISwitch.class, mChatGuiSwitch);
            }
        });
    }
    
    /**
     * Sets the scrolled composite's minimum size to the content's preferred size at the current
     * client width, so the vertical bar covers every row, then derives the step sizes.
     */
    private Runnable mRecalcScrollbarRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (mScrolledComposite.isDisposed() || mScrolledComposite.getContent() == null) {
                return;
            }
            final ScrollBar verticalBar = mScrolledComposite.getVerticalBar();
            final boolean wasVisible = verticalBar.isVisible();
            final Point contentSize = mScrolledComposite.getContent().computeSize(mScrolledComposite.getClientArea().width, SWT.DEFAULT);
            final Point scrolledSize = mScrolledComposite.getSize();
            mScrolledComposite.setMinSize(contentSize);
            mScrolledComposite.getShell().layout(new Control[] { mScrolledComposite, mScrolledComposite.getContent() });
            float aspectY = (float) contentSize.y / (float) Math.max(1, scrolledSize.y);
            verticalBar.setIncrement((int) (SCROLL_MULTIPLIER * aspectY));
            verticalBar.setPageIncrement(scrolledSize.y);
            // A newly shown bar takes width from the client area, so the minimum width is reduced
            // by the bar's width to keep the content from forcing horizontal scrolling.
            if (!wasVisible && verticalBar.isVisible()) {
                contentSize.x -= verticalBar.getSize().x;
                mScrolledComposite.setMinSize(contentSize);
            }
        }
    };
    
    /**
     * Schedules the recalculation on the display's UI thread 350 ms later instead of running it
     * immediately.
     */
    public void recalculateScrollbars() {
        getDisplay().timerExec(350, mRecalcScrollbarRunnable);
    }
    
    private void setRowHeights() {
        final String heightTestString = "Aa";
        GC gc = new GC(this);
        gc.setFont(ResourceHolder.Fonts.STANDARD_NORMAL.getFont());
        firstRowHeight = gc.textExtent(heightTestString).y;
        gc.setFont(ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
        secondRowHeight = gc.textExtent(heightTestString).y;
        gc.dispose();
    }
    
    /** ChatResources of the current login; null while there is none. */
    private ChatResources getChatResources() {
        return mApplication.findComponent(ChatResources.class);
    }
    
    /**
     * Ignores null or disposed controls. In the chat window the row is first scrolled into view.
     */
    @Override
    public void select(final FocusComposite control) {
        if (control == null || control.isDisposed())
            return;
        
        if (mInChatWindow)
            mScrolledComposite.showControl(control);
        
        control.setFocus();
    }
    
    /**
     * Shows only the rows whose description or last message contains the terms (see
     * ListData.filter); the terms are kept for later rebuilds.
     */
    @Override
    public void filter(String... orTerms) {
        mFilterTerms = orTerms == null ? new String[0] : orTerms;
        for (Control c : getChildren()) {
            if (c instanceof ChatHistoryControl) {
                boolean visible = ((ChatHistoryListData) ((ChatHistoryControl) c).getData()).filter(mFilterTerms);
                ((GridData) c.getLayoutData()).exclude = !visible;
                c.setVisible(visible);
            }
        }
        layout(true);
    }
    
    private List<ChatHistoryControl> getVisibleRows() {
        List<ChatHistoryControl> rows = new ArrayList<ChatHistoryControl>();
        for (Control c : getChildren()) {
            if (c instanceof ChatHistoryControl && !((GridData) c.getLayoutData()).exclude) {
                rows.add((ChatHistoryControl) c);
            }
        }
        return rows;
    }
    
    @Override
    public boolean selectFirst() {
        List<ChatHistoryControl> rows = getVisibleRows();
        if (rows.isEmpty())
            return false;
        select(rows.get(0));
        return true;
    }
    
    @Override
    public boolean selectLast() {
        List<ChatHistoryControl> rows = getVisibleRows();
        if (rows.isEmpty())
            return false;
        select(rows.get(rows.size() - 1));
        return true;
    }
    
    /**
     * Moves the mark to the next visible row, or to the first one when no visible row is marked.
     */
    @Override
    public void selectNext() {
        List<ChatHistoryControl> rows = getVisibleRows();
        int index = rows.indexOf(markedControl);
        if (index < 0) {
            selectFirst();
        } else if (index + 1 < rows.size()) {
            select(rows.get(index + 1));
        }
    }
    
    /**
     * Moves the mark to the previous visible row, or to the last one when no visible row is marked.
     */
    @Override
    public void selectPrevious() {
        List<ChatHistoryControl> rows = getVisibleRows();
        int index = rows.indexOf(markedControl);
        if (index < 0) {
            selectLast();
        } else if (index > 0) {
            select(rows.get(index - 1));
        }
    }
    
    /**
     * Marks the row of the current conversation, if it is listed.
     */
    @Override
    public boolean setFocus() {
        ChatResources chatResources = getChatResources();
        selectControlForSession(chatResources == null ? null : chatResources.getCurrentConversation());
        return true;
    }
    
    /**
     * The list uses a single-column GridLayout without margins and a white background.
     */
    private void createComponent() {
        mInvisibleFocusLabel = new Label(mScrolledComposite, SWT.NONE);
        GridData invisibleData = new GridData();
        invisibleData.exclude = true;
        mInvisibleFocusLabel.setLayoutData(invisibleData);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        setLayout(layout);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
    }
    
    /**
     * Replaces the rows with one per session of ChatResources, latest message first, applies the
     * filter and marks the current conversation again. Posted to the UI thread.
     */
    private void rebuild() {
        UI.asyncExec(new UI.UIRunnable(this) {
            
            @Override
            public void run() {
                ChatResources chatResources = getChatResources();
                ChatSessionEntityKey marked = markedControl != null && !markedControl.isDisposed()
                        ? ((ChatHistoryListData) markedControl.getData()).getData().getKey() : null;
                for (Control c : getChildren()) {
                    c.dispose();
                }
                markedControl = null;
                
                List<ChatSessionDTO> sessions = chatResources == null ? new ArrayList<ChatSessionDTO>() : chatResources.getChatSessions();
                LOG.debug("Listing " + sessions.size() + " chat sessions");
                if (sessions.isEmpty()) {
                    Label empty = new Label(ChatHistoryListComposite.this, SWT.WRAP);
                    empty.setText(I18nString.You_have_no_chat_conversations.toString());
                    empty.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
                    empty.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
                }
                for (ChatSessionDTO session : sessions) {
                    ChatHistoryListData data = new ChatHistoryListData(chatResources, session);
                    ChatHistoryControl control = new ChatHistoryControl(ChatHistoryListComposite.this, SWT.NONE, data);
                    // The row fills the width, and its height is fixed to the row's recommended
                    // height.
                    GridData controlData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
                    controlData.heightHint = control.getRecommendedHeight();
                    control.setLayoutData(controlData);
                    if (session.getKey().equals(marked)) {
                        markedControl = control;
                    }
                }
                filter(mFilterTerms);
                recalculateScrollbars();
            }
        });
    }
    
    /**
     * List entry of one session: sorted by the time of its last message, filtered by its
     * description and the text of its last message.
     */
    private class ChatHistoryListData extends ListData<ChatSessionDTO> {
        
        private final String displayName;
        private final int nbrUnreadMessages;
        private final ChatMessageDTO lastMessage;
        private final ExtensionDTO otherMember;
        
        public ChatHistoryListData(ChatResources chatResources, ChatSessionDTO session) {
            super(session);
            this.displayName = chatResources.getChatSessionDescription(session, false);
            this.nbrUnreadMessages = chatResources.getNumberOfUnreadMessages(session.getKey());
            this.lastMessage = session.getLastMessage();
            this.otherMember = findOtherMember(session);
            setSortIndex(lastMessage != null && lastMessage.getSent() != null ? String.valueOf(lastMessage.getSent().getTime()) : "");
            setFilterIndex(displayName, lastMessage != null && lastMessage.getMessage() != null ? " " + lastMessage.getMessage() : "");
        }
        
        /**
         * The extension of the only colleague besides the user in a conversation that is no chat
         * room, else null.
         */
        private ExtensionDTO findOtherMember(ChatSessionDTO session) {
            ContactDirectory2 directory = mApplication.findComponent(ContactDirectory2.class);
            if (Boolean.TRUE.equals(session.getIsChatRoom()) || directory == null || session.getMembers().size() != 2) {
                return null;
            }
            ExtensionDTO other = null;
            for (ChatUserDTO member : session.getMembers()) {
                ExtensionDTO extension = member.getKey() == null ? null : directory.getContactExtensionFromChatUserKey(member.getKey());
                if (extension != null && !member.getKey().equals(getChatResources().getOwnChatUserKey())) {
                    other = extension;
                }
            }
            return other;
        }
    }
    
    /**
     * Marks the row of the session, if there is one; a null key marks nothing. Runs on the UI
     * thread.
     */
    public void selectControlForSession(final ChatSessionEntityKey chatSessionKey) {
        UI.asyncExec(new UI.UIRunnable(this) {
            
            @Override
            public void run() {
                for (Control c : getChildren()) {
                    if (c instanceof ChatHistoryControl && chatSessionKey != null
                            && chatSessionKey.equals(((ChatHistoryListData) ((ChatHistoryControl) c).getData()).getData().getKey())) {
                        select((ChatHistoryControl) c);
                    }
                }
            }
        });
    }
    
    /**
     * Focusable row drawn by hand: a rounded avatar, the description, the time of the last
     * message, the message itself and the unread badge.
     */
    private class ChatHistoryControl extends FocusComposite implements ChatResources.AvatarRequester {
        
        /**
         * Texts longer than this many characters are cut before they are fitted to the width.
         */
        private static final int MAX_LENGTH_MESSAGE_PRESENTATION = 50;
        
        protected int recommendedHeight;
        protected int smallMargin = 3;
        protected int bigMargin = 10;
        private int minimumWidth;
        private final ChatHistoryListData data;
        /**
         * Rounded copy of the avatar, owned by this row and disposed with it.
         */
        private Image roundedAvatar;
        
        ChatHistoryControl(final ChatHistoryListComposite parent, int style, final ChatHistoryListData data) {
            super(parent, style, data);
            this.data = data;
            
            Image avatar;
            if (data.otherMember != null) {
                avatar = getChatResources().requestAvatar(data.otherMember, this);
            } else if (Boolean.TRUE.equals(data.getData().getIsChatRoom())) {
                avatar = ResourceHolder.Images.GROUP_TINY.getImage();
            } else {
                avatar = ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
            }
            roundedAvatar = Utils.createRoundedImage(avatar, AVATAR_SIZE, getDisplay().getSystemColor(SWT.COLOR_WHITE));
            calculateHeightAndWidthVariables();
            
            setLayout(new GridLayout());
            setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
            
            addListeners();
        }
        
        private void addListeners() {
            this.addPaintListener(new PaintListener() {
                
                @Override
                public void paintControl(final PaintEvent paintEvent) {
                    repaint(paintEvent);
                }
            });
            
            // A click opens the conversation.
            addListener(SWT.MouseUp, new Listener() {
                
                @Override
                public void handleEvent(Event event) {
                    open();
                }
            });
            
            // In the chat window on Windows, focus is moved off the row on mouse down so the list
            // can still be scrolled with the wheel.
            if (mInChatWindow && OSDetect.isWindows()) {
                addListener(SWT.MouseDown, new Listener() {
                    
                    @Override
                    public void handleEvent(Event event) {
                        mInvisibleFocusLabel.forceFocus();
                    }
                });
            }
            
            addDisposeListener(new DisposeListener() {
                
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    roundedAvatar.dispose();
                }
            });
        }
        
        private void open() {
            ChatResources chatResources = getChatResources();
            if (chatResources != null) {
                chatResources.switchToChat(data.getData(), ChatResources.Cause.MANUAL);
            }
        }
        
        @Override
        protected void onReturn() {
            open();
        }
        
        /**
         * Moves the mark here, redrawing the previously marked row, and makes the session the
         * current conversation.
         */
        @Override
        public void focusIn() {
            if (markedControl != null && markedControl != this && !markedControl.isDisposed()) {
                markedControl.redraw();
            }
            markedControl = this;
            ChatResources chatResources = getChatResources();
            if (chatResources != null) {
                chatResources.setCurrentConversation(data.getData().getKey());
            }
            this.redraw();
        }
        
        @Override
        public void focusOut() {
        }
        
        /**
         * The marked row is filled with the selection blue. Text is drawn only when the row is
         * wider than the avatar plus three big margins.
         */
        protected void repaint(final PaintEvent paintEvent) {
            if (isDisposed()) {
                return;
            }
            final int width = getBounds().width;
            GC gc = paintEvent.gc;
            
            gc.setBackground(markedControl == this ? ResourceHolder.Colors.SELECTED_BLUE.getColor() : getDisplay().getSystemColor(SWT.COLOR_WHITE));
            gc.fillRectangle(0, 0, width, recommendedHeight);
            gc.drawImage(roundedAvatar, smallMargin, smallMargin);
            
            if (width <= AVATAR_SIZE + (3 * bigMargin)) {
                return;
            }
            int textStart = smallMargin + AVATAR_SIZE + bigMargin;
            
            // First row: the description, bold while there are unread messages, and the time.
            String date = data.lastMessage != null ? getDateString(data.lastMessage.getSent()) : "";
            gc.setFont(ResourceHolder.Fonts.STANDARD_NORMAL.getFont());
            int dateWidth = gc.textExtent(date).x;
            gc.drawText(date, Math.max(textStart, width - smallMargin - dateWidth), smallMargin, true);
            
            gc.setFont(data.nbrUnreadMessages > 0 ? ResourceHolder.Fonts.STANDARD_BOLD.getFont() : ResourceHolder.Fonts.STANDARD_NORMAL.getFont());
            String display = getAdjustedString(gc, data.displayName, width - minimumWidth - dateWidth - bigMargin);
            gc.drawText(display, textStart, smallMargin, true);
            
            // Second row: the last message and the unread badge.
            int badgeWidth = 0;
            if (data.nbrUnreadMessages > 0) {
                String count = String.valueOf(data.nbrUnreadMessages);
                gc.setFont(ResourceHolder.Fonts.STANDARD_TINY_BOLD.getFont());
                Point countSize = gc.textExtent(count);
                badgeWidth = Math.max(countSize.x + 8, countSize.y + 2);
                int badgeX = width - smallMargin - badgeWidth;
                int badgeY = smallMargin + firstRowHeight + smallMargin;
                gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_RED));
                gc.fillRoundRectangle(badgeX, badgeY, badgeWidth, countSize.y + 2, countSize.y + 2, countSize.y + 2);
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
                gc.drawText(count, badgeX + (badgeWidth - countSize.x) / 2, badgeY + 1, true);
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
            }
            if (data.lastMessage != null) {
                gc.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont() : ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
                String text = data.lastMessage.getMessage() != null && !data.lastMessage.getMessage().isEmpty() ? data.lastMessage.getMessage()
                        : data.lastMessage.getAttachment() != null ? data.lastMessage.getAttachment().getFileName() : "";
                gc.drawText(getAdjustedString(gc, text, width - minimumWidth - badgeWidth), textStart, smallMargin + firstRowHeight + smallMargin, true);
            }
        }
        
        /**
         * Keeps only the first line and cuts it to 50 characters, then drops one character at a
         * time until the text plus "..." fits freeSpace; the ellipsis is added only if something
         * was cut.
         */
        private String getAdjustedString(GC gc, String stringToAdjust, int freeSpace) {
            String adjusted = stringToAdjust.split("\\n")[0];
            boolean isAdjusted = false;
            
            if (adjusted.length() > MAX_LENGTH_MESSAGE_PRESENTATION) {
                adjusted = adjusted.substring(0, MAX_LENGTH_MESSAGE_PRESENTATION);
                isAdjusted = true;
            }
            
            while (gc.textExtent(adjusted + (isAdjusted ? "..." : "")).x > freeSpace && adjusted.length() != 0) {
                adjusted = adjusted.substring(0, adjusted.length() - 1);
                isAdjusted = true;
            }
            
            return adjusted + (isAdjusted ? "..." : "");
        }
        
        /**
         * A message sent today shows as HH:mm, one from another day as dd/MM/yy, and null gives
         * the empty string.
         */
        private String getDateString(Date date) {
            String dateString = "";
            
            if (date != null) {
                SimpleDateFormat ddmmyy = new SimpleDateFormat(DATE_FORMAT);
                Date now = new Date();
                
                if (ddmmyy.format(date).equals(ddmmyy.format(now))) {
                    SimpleDateFormat hhmm = new SimpleDateFormat(HOUR_MONTH_FORMAT);
                    dateString = hhmm.format(date);
                } else {
                    dateString = ddmmyy.format(date);
                }
            }
            return dateString;
        }
        
        /**
         * minimumWidth is the avatar width plus three small margins and one big margin. Height is
         * the larger of the avatar height and the two text rows, plus two small margins.
         */
        private void calculateHeightAndWidthVariables() {
            minimumWidth = AVATAR_SIZE + (smallMargin * 3) + bigMargin;
            recommendedHeight = Math.max(AVATAR_SIZE, (firstRowHeight + smallMargin + secondRowHeight)) + (smallMargin * 2);
        }
        
        public int getRecommendedHeight() {
            return recommendedHeight;
        }
        
        /**
         * Outside the chat window, gaining focus also scrolls the row into view through select.
         */
        @Override
        protected void gotFocus() {
            if (!mInChatWindow) {
                mScrolledComposite.showControl(this);
            }
        }
        
        /**
         * Replaces the placeholder avatar with the downloaded one.
         */
        @Override
        public void onNewAvatar(ChatUserEntityKey chatUserKey, Image avatar) {
            if (isDisposed()) {
                return;
            }
            roundedAvatar.dispose();
            roundedAvatar = Utils.createRoundedImage(avatar, AVATAR_SIZE, getDisplay().getSystemColor(SWT.COLOR_WHITE));
            redraw();
        }
        
        /**
         * In the chat window the row is only marked and redrawn, without taking keyboard focus, so
         * the search field keeps it. Elsewhere normal focus handling applies.
         */
        @Override
        public boolean setFocus() {
            if (mInChatWindow) {
                focusIn();
                return true;
            } else {
                return super.setFocus();
            }
        }
    }
    
    /**
     * Any change of the history, a session or its unread count rebuilds the rows.
     */
    private final ChatResources.ChatResourcesCallback.AbstractImpl mChatResourcesCallback = new ChatResources.ChatResourcesCallback.AbstractImpl() {
        @Override
        public void onChatHistoryReloaded(List<ChatSessionDTO> chatSessions) {
            rebuild();
        }
        
        @Override
        public void onMessageRead(ChatSessionDTO chatSession) {
            rebuild();
        }
        
        @Override
        public void onAddedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
            rebuild();
        }
        
        @Override
        public void onRemovedMember(ChatSessionDTO chatSession, ChatUserEntityKey chatUserKey) {
            rebuild();
        }
        
        @Override
        public void onChatGroupNameChanged(ChatSessionDTO chatSession) {
            rebuild();
        }
    };
    
    /**
     * Later messages change a session's last message and unread count.
     */
    private final ChatResources.ChatResourceLoadCallback mChatResourceLoadCallback = new ChatResources.ChatResourceLoadCallback() {
        @Override
        public void onLaterMessagesLoaded(ChatSessionDTO chatSession, List<ChatMessageDTO> messages) {
            rebuild();
        }
        
        @Override
        public void onOlderMessagesLoaded(ChatSessionEntityKey chatSessionKey, List<ChatMessageDTO> messages) {
        }
    };
    
    /**
     * In the chat window, the row of the session switched to is marked; a session not listed yet
     * gets its row through a rebuild first.
     */
    private final ChatResources.ChatGUISwitch mChatGuiSwitch = new ChatResources.ChatGUISwitch() {
        @Override
        public void switchToChat(final ChatSessionDTO chatSession, final ChatResources.Cause cause, final String message) {
            if (!mInChatWindow || chatSession == null) {
                return;
            }
            rebuild();
            selectControlForSession(chatSession.getKey());
        }
        
        @Override
        public void switchToEditSession(final ChatSessionDTO chatSession) {
        }
        
        @Override
        public void switchToEmailChat(final String email, final String message) {
        }
    };
}
