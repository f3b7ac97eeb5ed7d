/*
 * Shows a single row for one email address inside a scrolled area and rebuilds it whenever the
 * event bus announces a switch to an email chat. The ChatGUISwitch listener disposes the old rows,
 * creates a fresh EmailHistoryListData and one EmailHistoryControl, and lays it out. It then
 * selects the row through selectControlForSession, which runs on the UI thread and focuses it.
 * Rows paint from the shared emailHistoryData field rather than from their own data, so that field
 * and the child list must be replaced together. Scrollbar sizes are recomputed on a delayed timer
 * after every shell resize, and the bus subscription is dropped when the composite is disposed.
 */
package se.valtatix.tdp.messaging;

import java.text.SimpleDateFormat;
import java.util.Date;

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
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ListData;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.FocusComposite;
import se.valtatix.tdp.gui.NavigatableList;

/**
 * Implements the keyboard navigation contract of NavigatableList. Filtering and next/previous
 * moves do nothing here, while first/last selection walk the child rows.
 */
public class EmailHistoryListComposite extends Composite implements NavigatableList {
    
    private final static Logger LOG = LoggerFactory.getLogger(ChatHistoryListComposite.class);
    
    /**
     * Key under which each row stores its email address with setData, so the address can be read
     * back from the widget.
     */
    private static final String EXTRA_CHAT_USER = "_chat_user_";
    
    /**
     * Time-only format that getDateString uses for messages sent today.
     */
    private static final String HOUR_MONTH_FORMAT = "HH:mm";
    /**
     * Day format that getDateString uses for other days, and also to decide whether a time falls
     * on today.
     */
    private static final String DATE_FORMAT = "dd/MM/yy";
    private final Application mApplication;
    private ScrolledComposite mScrolledComposite;
    /**
     * Label parented to the scrolled composite and excluded from its layout. In the chat window on
     * Windows, a mouse down on a row moves focus here.
     */
    private Control mInvisibleFocusLabel;
    /**
     * Data of the only row. repaint and selectControlForSession read it, and disposeChildren
     * clears it.
     */
    private EmailHistoryListData emailHistoryData = null;
    private boolean mInChatWindow;
    /**
     * Row that last received focusIn, shared by all rows, so that the previously marked row is
     * redrawn when another one takes over.
     */
    private EmailHistoryControl markedControl = null;
    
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
    
    public EmailHistoryListComposite(final Composite parent, int style, final Application application, ScrolledComposite scrolledComposite, boolean inChatWindow) {
        super(parent, style);
        
        this.mApplication = application;
        this.mInChatWindow = inChatWindow;
        this.mScrolledComposite = scrolledComposite;
        
        // Heights must be measured before any row exists, since calculateHeightAndWidthVariables
        // reads them.
        setRowHeights();
        
        createComponent();
        
        mApplication.getEventBus().subscribe(ChatResources.ChatGUISwitch.class, mChatGuiSwitch);
        // Every resize of the enclosing shell schedules a scrollbar recalculation.
        final Shell shell = getShell();
        final Listener shellResizeListener = new Listener() {
            
            @Override
            public void handleEvent(Event event) {
                recalculateScrollbars();
            }
        };
        shell.addListener(SWT.Resize, shellResizeListener);
        addDisposeListener(new DisposeListener() {
            
            @Override
            public void widgetDisposed(DisposeEvent e) {
                mApplication.getEventBus().unsubscribe(ChatResources.ChatGUISwitch.class, mChatGuiSwitch);
                if (!shell.isDisposed()) {
                    shell.removeListener(SWT.Resize, shellResizeListener);
                }
            }
        });
    }
    
    /**
     * Sets the scrolled composite's minimum size to the content's preferred size at the current
     * client width, so the vertical bar covers every row, then derives the step sizes. For
     * example, content 900 px tall in a 300 px viewport gives an aspect of 3.0, so a line step is
     * 15 px and a page step is 300 px.
     */
    private Runnable mRecalcScrollbarRunnable = new Runnable() {
        
        @Override
        public void run() {
            // The runnable runs later from a timer, by which time the scrolled composite may
            // already be gone.
            if (mScrolledComposite.isDisposed()) {
                return;
            }
            final ScrollBar verticalBar = mScrolledComposite.getVerticalBar();
            // Visibility is read before the relayout so the case where the bar has just appeared
            // can be detected.
            final boolean wasVisible = verticalBar.isVisible();
            final Point contentSize = mScrolledComposite.getContent().computeSize(mScrolledComposite.getClientArea().width, SWT.DEFAULT);
            final Point scrolledSize = mScrolledComposite.getSize();
            mScrolledComposite.setMinSize(contentSize);
            mScrolledComposite.getShell().layout(new Control[] { mScrolledComposite, mScrolledComposite.getContent() });
            float aspectY = (float) contentSize.y / (float) scrolledSize.y;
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
    
    /**
     * Measures a sample string in the two fonts rows use, with a temporary GC that is disposed
     * afterwards.
     */
    private void setRowHeights() {
        final String heightTestString = "Aa";
        GC gc = new GC(this);
        gc.setFont(ResourceHolder.Fonts.STANDARD_NORMAL.getFont());
        final Point firstPoint = gc.textExtent(heightTestString);
        firstRowHeight = firstPoint.y;
        gc.setFont(ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
        final Point pointOfSecondRow = gc.textExtent(heightTestString);
        secondRowHeight = pointOfSecondRow.y;
        gc.dispose();
        
    }
    
    /**
     * Ignores null or disposed controls, which is how selectControlForSession signals that nothing
     * matched. In the chat window the row is first scrolled into view.
     */
    @Override
    public void select(final FocusComposite control) {
        if (control == null || control.isDisposed())
            return;
        
        if (mInChatWindow)
            mScrolledComposite.showControl(control);
        
        
        control.setFocus();
    }
    
    @Override
    public void filter(String... orTerms) {
    }
    
    private void disposeChildren() {
        for (Control c : getChildren()) {
            c.dispose();
        }
        emailHistoryData = null;
    }
    
    /**
     * Returns false without selecting if there are no children or the first child is not a row.
     * Otherwise it selects the first child whose GridData is not excluded. Every child is assumed
     * to carry GridData and to be a row.
     */
    @Override
    public boolean selectFirst() {
        boolean selected = false;
        Control[] children = getChildren();
        if (!(children.length > 0 && children[0] instanceof EmailHistoryControl))
            return selected;
        
        for (Control c : children) {
            GridData gd = (GridData) c.getLayoutData();
            boolean isVisible = !gd.exclude;
            if (isVisible) {
                select((EmailHistoryControl) c);
                selected = true;
                break;
            }
        }
        return selected;
    }
    
    /**
     * Mirror of selectFirst that scans from the last child backwards under the same assumptions.
     */
    @Override
    public boolean selectLast() {
        boolean selected = false;
        Control[] children = getChildren();
        if (!(children.length > 0 && children[children.length - 1] instanceof EmailHistoryControl))
            return selected;
        
        for (int i = children.length - 1; i >= 0; i--) {
            GridData gd = (GridData) children[i].getLayoutData();
            boolean isVisible = !gd.exclude;
            if (isVisible) {
                select((EmailHistoryControl) children[i]);
                selected = true;
                break;
            }
        }
        return selected;
    }
    
    @Override
    public void selectNext() {
    }
    
    @Override
    public void selectPrevious() {
    }
    
    /**
     * Passes null, which can never equal the stored address, so no row is selected; it still
     * reports true.
     */
    @Override
    public boolean setFocus() {
        
        selectControlForSession(null);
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
        setLayout(layout);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
    }
    
    /**
     * List entry keyed by the email address. The display name is the address itself, and both feed
     * the filter index.
     */
    private class EmailHistoryListData extends ListData<String> {
        
        private String displayName;
        private int nbrUnreadMessages;
        private ChatMessageDTO lastMessage;
        
        public EmailHistoryListData(String mailAddress) {
            
            super(mailAddress);
            // At this point lastMessage is still null, so the sort index becomes the empty string.
            setSortIndex();
            
            this.displayName = mailAddress;
            setFilterIndex(mailAddress, displayName);
            
        }
        
        /**
         * Sorts by the text form of the last message's send time, or by the empty string when
         * there is none.
         */
        private void setSortIndex() {
            String sortString = "";
            if (lastMessage != null) {
                sortString = lastMessage.getSent().toString();
            }
            setSortIndex(sortString);
        }
    }
    
    /**
     * Runs synchronously on the UI thread and selects the first child when the current row's
     * address equals mailAddress. With no data or a different address it selects nothing. For
     * example, after a switch to a@x a call with a@x focuses child 0, while a call with b@x does
     * nothing.
     */
    public void selectControlForSession(final String mailAddress) {
        UI.syncExec(new UI.UIRunnable(this) {
            
            @Override
            public void run() {
                EmailHistoryControl selectedControl = null;
                Control[] children = getChildren();
                int mailIndex = 0;
                if (emailHistoryData != null) {
                    String compareData = emailHistoryData.getData();
                    
                    if (compareData.equals(mailAddress)) {
                        // Index 0 is used because at most one row exists; the cast assumes the
                        // first child is that row.
                        selectedControl = (EmailHistoryControl) children[mailIndex];
                    }
                }
                
                select(selectedControl);
            }
        });
    }
    
    /**
     * Focusable row drawn by hand: a rounded placeholder avatar, the name, and the time of the
     * last message.
     */
    private class EmailHistoryControl extends FocusComposite implements ChatResources.AvatarRequester {
        
        /**
         * Names longer than this many characters are cut before they are fitted to the width.
         */
        private static final int MAX_LENGTH_MESSAGE_PRESENTATION = 50;
        
        /**
         * Used both as the heightHint of the row's GridData and as the height of the painted
         * background.
         */
        protected int recommendedHeight;
        protected int smallMargin = 3;
        protected int bigMargin = 10;
        /**
         * Horizontal space taken by the avatar and margins, subtracted from the row width when the
         * name is fitted.
         */
        private int minimumWidth;
        private int position;
        
        EmailHistoryControl(final EmailHistoryListComposite parent, int style, final EmailHistoryListData data, int position) {
            super(parent, style, data);
            
            if (data != null) {
                setData(EXTRA_CHAT_USER, data.getData());
            }
            
            this.position = position;
            // Sizes are computed in the constructor because the caller reads getRecommendedHeight
            // right after construction.
            calculateHeightAndWidthVariables(data);
            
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
            
            Listener focusOnEmailListListener = new Listener() {
                
                @Override
                public void handleEvent(Event event) {
                    mInvisibleFocusLabel.forceFocus();
                }
            };
            
            // The focus redirect on mouse down is added only in the chat window, and there only on
            // Windows.
            if (mInChatWindow) {
                boolean requireFocusToScroll = OSDetect.isWindows();
                if (requireFocusToScroll)
                    addListener(SWT.MouseDown, focusOnEmailListListener);
                
            }
            
        }
        
        /**
         * Redraws the previously marked row and then this one, so both repaint after the mark
         * moves.
         */
        @Override
        public void focusIn() {
            if (markedControl != null && !markedControl.isDisposed()) {
                markedControl.redraw();
            }
            markedControl = this;
            this.redraw();
        }
        
        @Override
        public void focusOut() {
        }
        
        /**
         * Paints from the list-wide emailHistoryData, not from the row's own data. The row is
         * filled with the selection blue and the avatar is drawn at the small margin. Text is
         * drawn only when the row is wider than 42 plus three big margins, that is wider than 72
         * px.
         */
        protected void repaint(final PaintEvent paintEvent) {
            
            if (emailHistoryData != null) {
                EmailHistoryListData data = emailHistoryData;
                
                boolean displayText = false;
                
                if (getBounds().width > 42 + (3 * bigMargin))
                    displayText = true;
                
                if (data != null && !this.isDisposed()) {
                    
                    // A rounded 42-pixel version of the unknown-contact image is used as the
                    // avatar on every paint.
                    final Image image = Utils.createRoundedImage(ResourceHolder.Images.UNKNOWN_CONTACT.getImage(), 42, getDisplay().getSystemColor(SWT.COLOR_WHITE));
                    
                    GC gc = paintEvent.gc;
                    
                    gc.setBackground(ResourceHolder.Colors.SELECTED_BLUE.getColor());
                    gc.fillRectangle(0, 0, getBounds().width, recommendedHeight);
                    
                    gc.drawImage(image, smallMargin, smallMargin);
                    
                    if (displayText) {
                        
                        gc.setFont(ResourceHolder.Fonts.STANDARD_NORMAL.getFont());
                        
                        String date = "";
                        if (data.lastMessage != null)
                            date = getDateString(data.lastMessage.getSent());
                        
                        // The name gets the row width minus minimumWidth; with a 42 px avatar that
                        // is 42 + 9 + 10 = 61 px less.
                        int occupiedSpace = minimumWidth;
                        
                        String display = getAdjustedString(gc, data.displayName, getBounds().width - occupiedSpace);
                        gc.drawText(display, smallMargin + image.getBounds().width + bigMargin, smallMargin);
                        
                        if (data.lastMessage != null) {
                            // The date is right-aligned against the small margin but never starts
                            // left of the text column, so on a narrow row it overlaps the name
                            // rather than the avatar.
                            int startPixel = getBounds().width - (smallMargin + gc.textExtent(date).x);
                            if (startPixel < image.getBounds().width + bigMargin + smallMargin)
                                startPixel = image.getBounds().width + bigMargin + smallMargin;
                            gc.drawText(date, startPixel, smallMargin);
                            
                            gc.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont() : ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
                        }
                    }
                    image.dispose();
                }
            }
        }
        
        /**
         * Keeps only the first line and cuts it to 50 characters. It then drops one character at a
         * time until the text plus "..." fits freeSpace or nothing is left. The ellipsis is
         * appended only if something was cut, so a name that fits only without the ellipsis is
         * still shortened. For example, a 60-character name becomes 50 characters plus "..." if
         * that fits.
         */
        private String getAdjustedString(GC gc, String stringToAdjust, int freeSpace) {
            
            String adjusted = stringToAdjust.split("\\n")[0];
            boolean isAdjusted = false;
            
            if (adjusted.length() > MAX_LENGTH_MESSAGE_PRESENTATION) {
                adjusted = adjusted.substring(0, MAX_LENGTH_MESSAGE_PRESENTATION);
                isAdjusted = true;
            }
            
            while (gc.textExtent(adjusted + "...").x > freeSpace && adjusted.length() != 0) {
                adjusted = adjusted.substring(0, adjusted.length() - 1);
                isAdjusted = true;
            }
            
            return adjusted + (isAdjusted ? "..." : "");
        }
        
        /**
         * Compares the day strings of the date and of now in the default time zone. A message sent
         * today shows as HH:mm, one from another day as dd/MM/yy, and null gives the empty string.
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
         * the larger of the avatar height and first row + small margin + second row, where the
         * second row counts only if a last message exists, plus two small margins. For example, a
         * 42 px avatar with 16 px and 12 px rows gives max(42, 31) + 6 = 48.
         */
        private void calculateHeightAndWidthVariables(EmailHistoryListData data) {
            
            final Image image = Utils.createRoundedImage(ResourceHolder.Images.UNKNOWN_CONTACT.getImage(), 42, getDisplay().getSystemColor(SWT.COLOR_WHITE));
            minimumWidth = image.getBounds().width + (smallMargin * 3) + bigMargin;
            
            int secondRowHeightOfThisComposite = data.lastMessage != null ? secondRowHeight : 0;
            
            recommendedHeight = Math.max(image.getBounds().height, (firstRowHeight + smallMargin + secondRowHeightOfThisComposite)) + (smallMargin * 2);
            image.dispose();
        }
        
        public int getRecommendedHeight() {
            return recommendedHeight;
        }
        
        /**
         * Outside the chat window, gaining focus selects the row through select.
         */
        @Override
        protected void gotFocus() {
            if (!mInChatWindow) {
                select(this);
            }
            
        }
        
        /**
         * A new avatar only triggers a repaint; painting always uses the placeholder image.
         */
        @Override
        public void onNewAvatar(ChatUserEntityKey chatUserKey, Image avatar) {
            redraw();
        }
        
        /**
         * In the chat window the row is only marked and redrawn, without taking keyboard focus.
         * Elsewhere normal focus handling applies.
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
     * Only switchToEmailChat reacts, and only in an instance shown in the chat window.
     */
    ChatResources.ChatGUISwitch mChatGuiSwitch = new ChatResources.ChatGUISwitch() {
        @Override
        public void switchToChat(final ChatSessionDTO chatSession, final ChatResources.Cause cause, final String sessionDecline) {
            
        }
        
        @Override
        public void switchToEditSession(final ChatSessionDTO chatSession) {
            
        }
        
        @Override
        public void switchToEmailChat(final String email, final String sessionDecline) {
            if (mInChatWindow == false) {
                return;
            }
            
            UI.syncExec(new UI.UIRunnable(EmailHistoryListComposite.this) {
                
                @Override
                public void run() {
                    
                    // Old rows are disposed and the data reset before the new row is built, so at
                    // most one row ever exists, at index 0.
                    disposeChildren();
                    
                    EmailHistoryListData data = new EmailHistoryListData(email);
                    emailHistoryData = data;
                    EmailHistoryControl control = new EmailHistoryControl(EmailHistoryListComposite.this, SWT.None, data, 0);
                    // The row fills the width, and its height is fixed to the row's recommended
                    // height.
                    GridData controlData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
                    controlData.heightHint = control.getRecommendedHeight();
                    control.setLayoutData(controlData);
                    
                    layout();
                    
                    // Always true here, since the handler returns earlier otherwise.
                    if (mInChatWindow)
                        selectControlForSession(email);
                    
                }
            });
        }
        
    };
}
