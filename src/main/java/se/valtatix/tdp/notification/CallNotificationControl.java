/*
 * Fills a notification slot with a four-column row: an answer button, two lines of text, a column
 * with contact and message icons, and a hang-up button. setupContent must run first, because every
 * setter uses the widgets it creates. Each setter stores its runnable and then posts a UI task
 * that shows a control only while its runnable is non-null, so all controls start hidden. Clicks
 * run the stored runnable, if there is one, and clear disposes the whole slot.
 */
package se.valtatix.tdp.notification;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.UIHelper;

final class CallNotificationControl implements NotificationService.CallNotification {

    /**
     * Null means no action: the matching control is hidden and clicks on it do nothing.
     */
    private Runnable mAnswerRunnable = null;
    private Runnable mHangupRunnable = null;
    private Runnable mContactRunnable = null;
    private Runnable mMessageRunnable = null;

    private Composite mParent;
    private Label mAnswer;
    private Label mHangup;
    private Label mContact;
    private Label mMessage;
    private Label mText1;
    private Label mText2;
    private Control mAnswerControl;
    /**
     * Column holding the contact and message icons; it is shown while either of their runnables is
     * set.
     */
    private Control mButtonControl;
    private Control mHangupControl;

    @Override
    public void setMessageRunnable(Runnable r) {
        mMessageRunnable = r;
        UI.asyncExec(new UI.UIRunnable(mButtonControl, mMessage) {

            @Override
            public void run() {
                UIHelper.setGridDataVisibility(mMessage, mMessageRunnable != null);
                // The column is visible if any one of its icons is. Example: a message runnable is
                // set and the contact runnable is null, so the column stays visible with only the
                // message icon in it.
                UIHelper.setGridDataVisibility(mButtonControl, mMessageRunnable != null || mContactRunnable != null);
            }
        });
    }

    @Override
    public void setContactRunnable(Runnable r) {
        mContactRunnable = r;
        UI.asyncExec(new UI.UIRunnable(mButtonControl, mContact) {

            @Override
            public void run() {
                UIHelper.setGridDataVisibility(mContact, mContactRunnable != null);
                UIHelper.setGridDataVisibility(mButtonControl, mMessageRunnable != null || mContactRunnable != null);
            }
        });
    }

    @Override
    public void setHangupRunnable(Runnable r) {
        mHangupRunnable = r;
        UI.asyncExec(new UI.UIRunnable(mHangup) {

            @Override
            public void run() {
                // mHangup and mHangupControl are the same widget, since createHangupButton returns
                // mHangup.
                UIHelper.setGridDataVisibility(mHangupControl, mHangupRunnable != null);
            }
        });
    }

    @Override
    public void setAnswerRunnable(Runnable r) {
        mAnswerRunnable = r;
        UI.asyncExec(new UI.UIRunnable(mAnswer) {

            @Override
            public void run() {
                UIHelper.setGridDataVisibility(mAnswerControl, mAnswerRunnable != null);
            }
        });
    }

    @Override
    public void clear() {
        UI.asyncExec(new UI.UIRunnable(mParent) {

            @Override
            public void run() {
                // Disposing the slot also disposes every widget this control created, so no setter
                // may be used after this.
                mParent.dispose();
            }
        });
    }

    @Override
    public void setAvatar(Image image) {
        // avatars are not shown
    }

    @Override
    public void setTexts(final String text1, final String text2) {
        UI.asyncExec(new UI.UIRunnable(mText1, mText2) {

            @Override
            public void run() {
                // Null texts become empty strings.
                mText1.setText(text1 != null ? text1 : "");
                mText2.setText(text2 != null ? text2 : "");
                // Only the two text labels are laid out again, so their sizes are recomputed for
                // the new strings.
                mText1.getParent().layout(new Control[] { mText1, mText2 });
            }
        });
    }

    private Control createAnswerButton(Composite parent) {
        mAnswer = new Label(parent, SWT.NONE);
        // The shortcut shown in the tooltip is the same for answer and hang-up.
        mAnswer.setToolTipText(I18nString.Answer_Call.toString() + " [CTRL+ALT+SPACE]");

        // The label acts as an image button, with raised, sunken and transparent images; execute
        // checks the runnable at click time, so a click made before a runnable is set does
        // nothing.
        UIHelper.createImageButton(mAnswer, new UIHelper.ImageButtonBinding() {
            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_31x31.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_ANSWER_PRESSED.getImage();

            }

            @Override
            public Image getRaisedImage() {
                return ResourceHolder.Images.PHONE_ANSWER.getImage();
            }

            @Override
            public void execute() {
                if (mAnswerRunnable != null) {
                    mAnswerRunnable.run();
                }
            }
        });

        // Hidden until setAnswerRunnable supplies an action.
        mAnswer.setVisible(false);
        return mAnswer;
    }

    private Control createHangupButton(Composite parent) {
        mHangup = new Label(parent, SWT.NONE);
        mHangup.setToolTipText(I18nString.Hang_up_Call.toString() + " [CTRL+ALT+SPACE]");

        UIHelper.createImageButton(mHangup, new UIHelper.ImageButtonBinding() {
            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_31x31.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_HANGUP_PRESSED.getImage();
            }

            @Override
            public Image getRaisedImage() {
                return ResourceHolder.Images.PHONE_HANGUP.getImage();
            }

            @Override
            public void execute() {
                if (mHangupRunnable != null) {
                    mHangupRunnable.run();
                }
            }
        });

        mHangup.setVisible(false);
        return mHangup;
    }

    private Control createTextControl(Composite parent) {
        Composite textComposite = new Composite(parent, SWT.NONE);
        textComposite.setLayout(UIHelper.createGridLayout(1, 6));
        mText1 = new Label(textComposite, SWT.NONE);
        mText1.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());
        // Both labels grab the spare vertical space, with the first aligned to the bottom of its
        // cell and the second to the top, so the pair meets in the vertical middle of the slot.
        mText1.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
        mText2 = new Label(textComposite, SWT.NONE);
        mText2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        return textComposite;
    }

    private Control createButtonControl(Composite parent) {
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayout(UIHelper.createGridLayout(1, false));

        mContact = new Label(buttonComposite, SWT.NONE);
        // Unlike the answer and hang-up buttons, these icons are plain labels with a mouse-up
        // listener and have no pressed image.
        mContact.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent event) {
                if (mContactRunnable != null) {
                    mContactRunnable.run();
                }
            }
        });
        mContact.setImage(ResourceHolder.Images.PHONE_INFO.getImage());

        mMessage = new Label(buttonComposite, SWT.NONE);
        mMessage.setImage(ResourceHolder.Images.CHAT_BUBBLE.getImage());
        mMessage.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent event) {
                if (mMessageRunnable != null) {
                    mMessageRunnable.run();
                }
            }
        });
        mMessage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
        mContact.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));

        mMessage.setVisible(false);
        mContact.setVisible(false);
        return buttonComposite;
    }

    void setupContent(Composite slot) {
        mParent = slot;

        GridLayout gridLayout = UIHelper.createGridLayout(4, false);
        // Four columns in creation order: answer, text, button column, hang-up. Only the text
        // column grabs horizontal space, so the other controls keep their preferred width at the
        // edges.
        gridLayout.marginRight = 4;
        gridLayout.marginLeft = 4;
        gridLayout.horizontalSpacing = 4;
        slot.setLayout(gridLayout);

        mAnswerControl = createAnswerButton(slot);
        Control textControl =  createTextControl(slot);
        mButtonControl = createButtonControl(slot);
        mHangupControl = createHangupButton(slot);

        mAnswerControl.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1));
        textControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        mButtonControl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true, 1, 1));
        mHangupControl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true, 1, 1));

        // All action controls start hidden; the setters reveal them as runnables arrive.
        UIHelper.setGridDataVisibility(mButtonControl, false);
        UIHelper.setGridDataVisibility(mAnswerControl, false);
        UIHelper.setGridDataVisibility(mHangupControl, false);
        slot.layout(); // apply the new grid data

    }

}
