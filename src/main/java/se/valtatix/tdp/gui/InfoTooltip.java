/*
 * Builds and shows a tooltip window with a contact's avatar, name, profile status, operator note
 * and rows of field labels and values. The constructor creates the window and the fixed widgets;
 * populate fills them and rebuilds the field rows; open or openRelative places the window near a
 * point and shows it; close hides it; releaseApplicationResources disposes it. The public methods
 * post their widget work through UI.asyncExec instead of touching widgets directly, and the docs
 * require populate before open. Avatar images shown here belong to the tooltip and are disposed
 * when replaced or when the widgets go away.
 */
package se.valtatix.tdp.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.messaging.ConversationContactAdapter;

/**
 * Contains all graphical components and has methods for populating these.
 */
public final class InfoTooltip implements Application.ApplicationComponent
{
    /**
     * Fixed width passed to computeSize; the height follows the content.
     */
    private static final int TOOLTIP_WIDTH_PX = 350;
    /**
     * Side length of the rounded avatar copy made in setAvatar.
     */
    private static final int DEFAULT_AVATAR_SIZE = 64;

    /**
     * Links one contact field to the label shown beside its value.
     */
    private static class FieldLabelPair
    {
        public final Contact.CommonFields field;
        public final String label;
        private FieldLabelPair(Contact.CommonFields f, String l) {
            field = f;
            label = l;
        }
    }
    /**
     * Array order is row order. Labels are resolved once, when the class is initialised.
     */
    private static final FieldLabelPair[] DYNAMIC_FIELDS = new FieldLabelPair[] {
        new FieldLabelPair(Contact.CommonFields.ANUMBER, I18nString.Phone_Number.toString()),
        new FieldLabelPair(Contact.CommonFields.MOBILE, I18nString.Mobile_Number.toString()),
        new FieldLabelPair(Contact.CommonFields.EMAIL, I18nString.Email.toString()),
        new FieldLabelPair(Contact.CommonFields.COMPANYNAME, I18nString.Company.toString()),
        new FieldLabelPair(Contact.CommonFields.DEPARTMENT, I18nString.Department.toString())
    };

    // ---------------------------------- ApplicationComponent ----------------------------------

    @Override
    public boolean hasApplicationResources() {
        // True until the shell has been disposed.
        return !mShell.isDisposed();
    }

    @Override
    public void releaseApplicationResources() {
        UI.UIRunnable dispose = new UI.UIRunnable(mShell) {
            @Override
            public void run() {
                mShell.dispose();
            }
        };
        // Disposal is posted rather than done at once, so it runs after work already posted
        // through UI.asyncExec.
        UI.asyncExec(dispose);
    }

    // -------------------------------------- Constructor ---------------------------------------

    public InfoTooltip(Shell shell) {
        // ON_TOP keeps it above other windows; NO_FOCUS stops showing it from taking focus from
        // the owner shell.
        mShell = Toolkit.getPlatformToolkit().createShell(shell, SWT.ON_TOP | SWT.NO_FOCUS);
        // System colors belong to the display and are never disposed here.
        mBackgroundColor = shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);

        // Also frees the avatar image when the shell goes. The isDisposed check avoids a second
        // dispose, since the label's own listener does the same.
        mShell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                final Image image = mAvatar.getImage();
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }
            }
        });
        createContent();
    }

    // --------------------------------------- Public API ---------------------------------------

    /** Populates the info of the tooltip. Should be called before calling open()
     * @param cca the source of the information. */
    public void populate(final ConversationContactAdapter cca) {
        // These values are read on the calling thread before posting, so the runnable works from
        // that snapshot. The avatar is only fetched later, inside it.
        final String description = cca.getFormattedName();
        final String profile = cca.getCurrentProfileStatus();
        final String operatornote = cca.getCurrentOperatorMessage();
        final Contact contact = cca.getContact();
        UI.UIRunnable mainGuiRunnable = new UI.UIRunnable(mShell, mAvatar, mDescription, mProfile) {
            @Override
            public void run() {
                // prepare
                for (int i=0; i< mDynamicControls.size(); i++) mDynamicControls.get(i).dispose();
                // Rows from the last populate are disposed first so repeated calls do not stack up
                // rows.
                mDynamicControls.clear();

                // Set simple data
                if (description != null && !description.equals("")) {
                    mDescription.setText(description);
                } else {
                    // A null or empty name shows the Withheld text.
                    mDescription.setText(I18nString.Withheld.toString());
                }
                if (profile != null) {
                    mProfile.setText(profile);
                } else {
                    mProfile.setText("");
                }
                if (operatornote != null) {
                    mOperatornote.setText(operatornote);
                } else {
                    mOperatornote.setText("");
                }
                // Without a contact no field rows are built, only the fixed labels.
                if (contact != null) {
                    for (int i = 0; i < DYNAMIC_FIELDS.length; i++) {
                        // Blank values count as absent and produce no row.
                        final String value = Utils.trimToNull(contact.getField(DYNAMIC_FIELDS[i].field).getValue());
                        // A phone number that ContactDirectory2 marks as flow-free is hidden like
                        // an empty value.
                        final boolean isFlowFreeNumber = DYNAMIC_FIELDS[i].field == Contact.CommonFields.ANUMBER &&
                            ContactDirectory2.isFlowFreeNumber(value);
                        if(value != null && !isFlowFreeNumber) {
                            // New labels go after the fixed widgets, so each pair fills one
                            // two-column grid row: the name right-aligned, the value left-aligned.
                            final Label fieldLabel = new Label(mShell, SWT.RIGHT);
                            final Label valueLabel = new Label(mShell, SWT.LEFT);
                            fieldLabel.setForeground(mShell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
                            fieldLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
                            GridData gridData = new GridData(SWT.END, SWT.BOTTOM, false, false, 1, 1);
                            GridData gridData2 = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1);
                            // The gap is keyed to array index 0, so it appears only when the phone
                            // number row is shown.
                            gridData.verticalIndent = (i==0)? 10 : 0;
                            gridData2.verticalIndent = (i==0)? 10 : 0;
                            fieldLabel.setLayoutData(gridData);
                            valueLabel.setLayoutData(gridData2);
                            // Ampersands are escaped so they show literally.
                            fieldLabel.setText(UIHelper.escapeAmpersand(DYNAMIC_FIELDS[i].label));
                            valueLabel.setText(UIHelper.escapeAmpersand(value));
                            mDynamicControls.add(fieldLabel);
                            mDynamicControls.add(valueLabel);
                        }
                    }
                }

                // adjust avatar image
                mShell.layout();
                // The image returned now is shown at once; the callback may later supply another,
                // which replaces it only when non-null.
                setAvatar(cca.getAvatar(new ContactAvatarCache.AvatarCallback() {
                    @Override
                    public void onAvatar(Image image) {
                        if (image != null) {
                            setAvatar(image);
                        }
                    }
                }));
            }
        };
        UI.asyncExec(mainGuiRunnable);
    }

    /**
     * Replaces the avatar with a rounded DEFAULT_AVATAR_SIZE copy on the background color. The
     * source image is not disposed here; only the copy belongs to the label. Does nothing once the
     * label is disposed, for example when the callback comes after release.
     */
    private void setAvatar(Image image) {
        // dispose old, set new as rounded copy
        if (mAvatar.isDisposed()) {
            return;
        }
        if (mAvatar.getImage() != null) {
            final Image old = mAvatar.getImage();
            mAvatar.setImage(null);
            old.dispose();
        }
        Image img = image != null ? Utils.createRoundedImage(image, DEFAULT_AVATAR_SIZE, mBackgroundColor) : null;
        if (img != null) {
            mAvatar.setImage(img);
        }
        // The new image size needs a new layout.
        mAvatar.getParent().layout();
    }

    /** Must run on UI thread. */
    private void createContent() {
        // INHERIT_DEFAULT lets every child, including rows added later, take the shell's
        // background.
        mShell.setBackground(mBackgroundColor);
        mShell.setBackgroundMode(SWT.INHERIT_DEFAULT);

        // Create layout: 2 columns
        mShell.setLayout(UIHelper.createGridLayout(2, 10, false));

        // Create widgets
        mAvatar = new Label(mShell, SWT.NONE);
        // Spans three rows, beside the name, profile and operator note, and takes extra vertical
        // space.
        mAvatar.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true, 1, 3)); // rowspan = 3
        mAvatar.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                Image image = ((Label) event.widget).getImage();
                if (image != null) {
                    image.dispose();
                }
            }
        });
        mDescription = new CLabel(mShell, SWT.NONE);
        mDescription.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER|SWT.FILL, true, true, 1, 1));
        mDescription.setFont(ResourceHolder.Fonts.STANDARD_LARGE_BOLD.getFont());
        mProfile = new CLabel(mShell, SWT.NONE);
        mProfile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER|SWT.FILL, true, true, 1, 1));
        // WRAP lets a long note break within the width set in open.
        mOperatornote = new Label(mShell, SWT.WRAP);
        mOperatornote.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER|SWT.FILL, true, true, 1, 1));
        mOperatornote.setFont(ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
    }

    /**
     * Opens the tooltip at the specified (absolute) position. The tooltip must be populated prior to
     * calling open using populate().
     */
    public final void open(final int x, final int y)
    {
        UI.UIRunnable runnable = new UI.UIRunnable(mShell) {
            @Override
            public void run() {
                // Adjust bounds to the screen
                int off = 3; // offset pixels
                // Width is fixed and height is computed for the current content, so populate's
                // work must already have run.
                Point size = mShell.computeSize(TOOLTIP_WIDTH_PX, SWT.DEFAULT);
                Rectangle screen = mShell.getDisplay().getBounds();
                // Tries below-right of the point, then above, then left, then above-left. Example:
                // point (1800,1000), size 350x200, screen 1920x1080; 1800+353 and 1000+203 both
                // overflow, so it lands at (1447,797).
                if (x + size.x + off < screen.width && y + size.y + off < screen.height) {
                    // Try below
                    mShell.setLocation(x + off, y + off);
                } else if (x + size.x + off < screen.width) {
                    // Try above
                    mShell.setLocation(x + off, y - size.y - off);
                } else if (y + size.y + off < screen.height) {
                    // Try left
                    mShell.setLocation(x - size.x - off, y);
                } else {
                    // Default is upper left
                    mShell.setLocation(x - size.x - off, y - size.y - off);
                }
                // Show and layout
                mShell.setSize(size);
                mShell.layout();
                // The window is sized and laid out before it is shown.
                mShell.setVisible(true);
            }
        };
        UI.asyncExec(runnable);
    }

    /** Opens passing the Event as argument. The event's widget will be used to translate to
     * absolute coordinates so specify the local coordinate and set 'widget' to the relative
     * widget. */
	public void openRelative(Event event) {
        // The event's x and y are local to its widget.
        openRelative((Control) event.widget, event.x, event.y);
	}
	
    /** Opens passing the MouseEvent as argument. The event's widget will be used to translate to
     * absolute coordinates so specify the local coordinate and set 'widget' to the relative
     * widget. */
    public void openRelative(MouseEvent event) {
        openRelative((Control) event.widget, event.x, event.y);
    }

    /** Absolute value is computed in runnable before open() is called to display on specified
     * position. */
    private void openRelative(final Control widget, final int x, final int y) {
        // toDisplay runs inside the UI runnable; open then posts a second runnable to place and
        // show the window.
        UI.UIRunnable runnable = new UI.UIRunnable(widget) {
            @Override
            public void run() {
                Point pt = widget.toDisplay(x, y);
                open(pt.x, pt.y);
            }
        };
        UI.asyncExec(runnable);
    }

    /** Closes the tooltip. */
    public void close() {
        // Only hides the window, so it can be populated and opened again.
        UI.UIRunnable runnable = new UI.UIRunnable(mShell) {
            @Override
            public void run() {
                mShell.setVisible(false);
            }
        };
        UI.asyncExec(runnable);
    }

    // ---------------------------------------- GUI Stuff ---------------------------------------

    private final Shell mShell;
    /**
     * Field rows owned by the tooltip, rebuilt on each populate.
     */
    private final List<Control> mDynamicControls = new ArrayList<Control>();
    private Label mAvatar;
    private CLabel mDescription;
    private Label mOperatornote;
    private CLabel mProfile;
    /**
     * Used for the shell and as the corner fill of the rounded avatar.
     */
    private Color mBackgroundColor;
}
