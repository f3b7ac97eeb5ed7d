/*
 * Builds a modal white dialog with an icon, a wrapping message, an optional "don't ask again"
 * checkbox and a row of push buttons, then runs its own event loop until the shell is disposed.
 * The constructor creates the fixed widgets, the setters change them, and open() builds the
 * buttons from mButtons, sizes and centers the shell, and blocks. A button click runs the button's
 * Runnable, stores its name on the shell under "__selected" and disposes the shell. The dispose
 * listener then calls onAction with the checkbox state, or onCancel when the shell closed any
 * other way. Buttons and callback must be set before open(), which reads them only once.
 */
package se.valtatix.tdp.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.platform.Toolkit;

/**
 * A simple custom message box for dialogs.
 */
public class CustomMessageBox {
    private static Logger LOG = LoggerFactory.getLogger(CustomMessageBox.class);

    /**
     * Parent of every widget here; disposing it ends the event loop in open() and triggers the
     * callback.
     */
    private final Shell mShell;

    /**
     * Hidden until setHideForeverEnabled(true); its checked state is what onAction receives.
     */
    private final Button mDontShow;

    private final Label mIcon;

    private final Label mMessage;

    /**
     * Stays empty until open(), because the number of layout columns depends on how many buttons
     * there are.
     */
    private final Composite mButtonComposite;

    public CustomMessageBox(Shell shell) {
        // DEFAULT_STYLE gives a titled, closable, always-on-top, application-modal shell.
        this(shell, DEFAULT_STYLE);
    }

    /**
     * Constructor
     * 
     * @param shell the parent shell
     * @param style the style to use for the shell
     */
    public CustomMessageBox(Shell shell, int style) {
        // mButtons is already set by its field initializer when this runs, so every box starts
        // with a single OK button that has no action; setButtons replaces the whole list.
        mButtons.add(new CustomMessageBoxButton(I18nString.OK.toString(), null));

        mShell = Toolkit.getPlatformToolkit().createShell(shell, style);

        GridLayout layout = new GridLayout();
        mShell.setLayout(layout);
        mShell.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        Composite messageComposite = new Composite(mShell, SWT.NONE);
        // The message area fills the width and takes the extra space; the choice area below is
        // pinned to the bottom.
        GridData baseCompositeData = new GridData(SWT.FILL, SWT.CENTER, true, true);
        messageComposite.setLayoutData(baseCompositeData);
        GridLayout messageCompositeLayout = new GridLayout(2, false);
        messageCompositeLayout.marginHeight = 20;
        messageCompositeLayout.marginWidth = 20;
        messageCompositeLayout.horizontalSpacing = 20;
        messageComposite.setLayout(messageCompositeLayout);
        messageComposite.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        mIcon = new Label(messageComposite, SWT.NONE);
        mIcon.setLayoutData(new GridData(SWT.DEFAULT, SWT.CENTER, false, false));
        mIcon.setImage(mShell.getDisplay().getSystemImage(SWT.ICON_INFORMATION));
        mIcon.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // SWT.WRAP only takes effect once open() fixes the shell width, which lets long messages
        // break into several lines.
        mMessage = new Label(messageComposite, SWT.WRAP);
        mMessage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        mMessage.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        Composite choiceComposite = new Composite(mShell, SWT.NONE);
        GridData choiceCompositeData = new GridData(SWT.FILL, SWT.BOTTOM, true, true);
        choiceComposite.setLayoutData(choiceCompositeData);
        // Two columns: the checkbox on the left and the button row on the right.
        choiceComposite.setLayout(new GridLayout(2, false));
        choiceComposite.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));

        mDontShow = new Button(choiceComposite, SWT.CHECK);
        mDontShow.setText(I18nString.Dont_ask_again.toString());
        mDontShow.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        // A hidden control still keeps its GridLayout cell, so the button row stays right-aligned
        // whether or not the checkbox shows.
        mDontShow.setVisible(false);

        mButtonComposite = new Composite(choiceComposite, SWT.NONE);
        mButtonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        mButtonComposite.setBackground(mShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    }

    /**
     * Toggle if user has the possibility to select to not show this message again.
     * 
     * @param hideForeverEnabled if the possibility to check or not should be visible or not.
     */
    public void setHideForeverEnabled(boolean hideForeverEnabled) {
        mDontShow.setVisible(hideForeverEnabled);
    }

    public boolean getHideForeverEnabled() {
        return mDontShow.getVisible();
    }

    /**
     * Set the icon that should be displayed in this dialog
     * 
     * @param iconChoice the magic number for icon
     */
    public void setIcon(int iconChoice) {
        // iconChoice is an SWT system image constant such as SWT.ICON_ERROR or
        // SWT.ICON_INFORMATION, as showDialog passes.
        mIcon.setImage(mShell.getDisplay().getSystemImage(iconChoice));
    }

    /**
     * Set the message of this dialog
     * 
     * @param message what the user should read
     */
    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public String getMessage() {
        return mMessage.getText();
    }

    /**
     * Set the title of this dialog
     * 
     * @param text string which should be displayed as the dialog title
     */
    public void setTitle(String text) {
        mShell.setText(text);
    }

    public String getTitle() {
        return mShell.getText();
    }

    /**
     * Set the buttons that maps to different choice's for the users
     * 
     * @param buttons the buttons that should be used
     */
    public void setButtons(List<CustomMessageBoxButton> buttons) {
        // Keeps the given list object itself, and it is only read when open() builds the buttons.
        mButtons = buttons;
    }

    public List<CustomMessageBoxButton> getButtons() {
        return mButtons;
    }

    /**
     * Only takes effect if set before open(), because open() registers the dispose listener only
     * when a callback exists.
     */
    public void setCallback(CustomMessageBoxCallback customMessageBoxCallback) {
        mCustomMessageBoxCallback = customMessageBoxCallback;
    }

    public void addListener(int event, Listener listener) {
        mShell.addListener(event, listener);
    }

    /**
     * Dispose of this dialog
     */
    public void dispose() {
        // A button or the close box may already have disposed the shell.
        if (!mShell.isDisposed()) {
            mShell.dispose();
        }
    }

    /**
     * Open this dialog
     */
    public void open() {
        if (mCustomMessageBoxCallback != null) {
            // Dispose fires for every way the dialog ends (a button, the close box, dispose()), so
            // the "__selected" data is what tells a choice from a cancel.
            mShell.addListener(SWT.Dispose, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // event.widget is the shell, which holds the data set by the button listener.
                    String selected = (String) event.widget.getData("__selected");
                    if (selected != null) {
                        // Any button counts as an action; the callback learns only the checkbox
                        // state, not which button was pressed.
                        mCustomMessageBoxCallback.onAction(mDontShow.getSelection());
                    } else {
                        mCustomMessageBoxCallback.onCancel();
                    }
                }
            });
        }

        // One column per button keeps all buttons in a single row.
        GridLayout buttonLayout = UIHelper.createGridLayout(mButtons.size(), 0, false);
        mButtonComposite.setLayout(buttonLayout);

        // List order is the left-to-right order of the buttons.
        for (final CustomMessageBoxButton b : mButtons) {
            final Button button = new Button(mButtonComposite, SWT.PUSH);
            button.setText(b.getName());
            button.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // First take any callbacks
                    if (b.getOnSelected() != null) {
                        // Runs before disposal, so the Runnable still sees an open dialog and the
                        // checkbox.
                        b.getOnSelected().run();
                    }

                    // Then dispose the shell
                    if (!mShell.isDisposed()) {
                        // Set just before dispose so the dispose listener can read it.
                        mShell.setData("__selected", b.getName());
                        mShell.dispose();
                    }
                }
            });
            // Each button takes focus in turn, so the last button in the list ends up focused.
            button.setFocus();
            Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            GridData data = new GridData();
            // Buttons are at least 70 px wide: a label measuring 45 px gets 70, one measuring 90
            // keeps 90.
            data.widthHint = Math.max(BUTTON_MIN_WIDTH, size.x);
            button.setLayoutData(data);
        }

        // Sizing is done in two passes: the preferred width is clamped to 300..500, then height is
        // recomputed at that width so wrapped text gets its lines; for example, a preferred width
        // of 720 becomes 500, and 200 becomes 300.
        final Point size = mShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        int width = Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, size.x));
        final Point sizeWithFixedWidth = mShell.computeSize(width, SWT.DEFAULT);
        // The height never goes below 160 px.
        mShell.setSize(sizeWithFixedWidth.x, Math.max(sizeWithFixedWidth.y, MIN_HEIGHT));
        mShell.setLocation(Utils.centerDialog(mShell));

        mShell.open();
        Display display = mShell.getDisplay();
        LOG.debug("CustomMessageBox is dequeuing UI events");
        // Nested event loop: open() returns only after the shell is disposed, by which time the
        // callback has already run.
        while (!mShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        LOG.debug("CustomMessageBox stopped dequeuing UI events");
    }

    /**
     * Replaces any callback set earlier, then opens.
     */
    public void open(CustomMessageBoxCallback cb) {
        mCustomMessageBoxCallback = cb;
        this.open();
    }

    /**
     * The name is both the button label and the value stored under "__selected".
     */
    public static class CustomMessageBoxButton {
        private String mName;

        private Runnable mOnSelected;

        public CustomMessageBoxButton(String name) {
            this(name, null);
        }

        public CustomMessageBoxButton(String name, Runnable onSelected) {
            mName = name;
            mOnSelected = onSelected;
        }

        public String getName() {
            return mName;
        }

        public Runnable getOnSelected() {
            return mOnSelected;
        }
    }

    public interface CustomMessageBoxCallback {
        void onAction(boolean dontShowAgain);

        void onCancel();
    }

    public static void showErrorDialog(Control control, String title, String message) {
        showDialog(control, SWT.ICON_ERROR, title, message);
    }

    public static void showInfoDialog(Control control, String title, String message) {
        showDialog(control, SWT.ICON_INFORMATION, title, message);
    }

    /**
     * Runs later on the UI thread through UI.asyncExec, uses the control's shell as parent, and
     * shows the default OK button with no callback.
     */
    private static void showDialog(final Control control, final int iconChoice, final String title,
            final String message) {
        UI.asyncExec(new UI.UIRunnable(control) {
            @Override
            public void run() {
                CustomMessageBox customMessageBox = new CustomMessageBox(control.getShell());
                customMessageBox.setTitle(title);
                customMessageBox.setMessage(message);
                customMessageBox.setIcon(iconChoice);
                customMessageBox.open();
            }
        });

    }

    /**
     * Field initializers run before any constructor body, which is why the constructor can add to
     * this list even though it is declared below.
     */
    private List<CustomMessageBoxButton> mButtons = new ArrayList<CustomMessageBoxButton>();

    private CustomMessageBoxCallback mCustomMessageBoxCallback;

    private static final int MAX_WIDTH = 500;

    private static final int MIN_HEIGHT = 160;

    private static final int MIN_WIDTH = 300;

    private static final int BUTTON_MIN_WIDTH = 70;

    private static final int DEFAULT_STYLE = SWT.TITLE | SWT.CLOSE | SWT.ON_TOP | SWT.APPLICATION_MODAL;

}
