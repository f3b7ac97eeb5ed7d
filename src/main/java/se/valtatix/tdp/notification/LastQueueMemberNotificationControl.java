/*
 * Shows a two-row notification in a slot: bold first text and an OK button on the top row, the
 * second text below. A mouse-up anywhere on the slot, the labels or the button dismisses the
 * notification by disposing the slot. setupContent creates the widgets and must run before
 * setTexts.
 */
package se.valtatix.tdp.notification;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.UIHelper;

public class LastQueueMemberNotificationControl implements NotificationService.LastQueueMemberNotification {

    private CLabel mText1Label;
    private CLabel mText2Label;
    private Composite mSlot;
    private Button mButton;

    void setupContent(Composite slot, String text1, String text2) {
        mSlot = slot;

        GridLayout gridLayout = UIHelper.createGridLayout(2, false);
        gridLayout.marginRight = 4;
        gridLayout.marginLeft = 4;
        gridLayout.horizontalSpacing = 4;
        slot.setLayout(gridLayout);

        // With two columns, creation order fixes the placement: first text then button on row one,
        // second text at the start of row two.
        mText1Label = new CLabel(mSlot, SWT.NONE);
        mText1Label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1));
        mText1Label.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());

        mButton = new Button(mSlot, SWT.NONE);
        mButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true, 1, 1));
        mButton.setText(I18nString.OK.toString());

        mText2Label = new CLabel(mSlot, SWT.NONE);
        mText2Label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1));

        setTexts(text1, text2);

        slot.layout(); // this will apply the grid data

        // One listener is shared by the slot and all its children, so clicking any part of the
        // notification dismisses it.
        Listener clickListener = new Listener() {

            @Override
            public void handleEvent(Event event) {
                clear();
            }
        };

        mSlot.addListener(SWT.MouseUp, clickListener);
        mText1Label.addListener(SWT.MouseUp, clickListener);
        mText2Label.addListener(SWT.MouseUp, clickListener);
        mButton.addListener(SWT.MouseUp, clickListener);
    }

    @Override
    public void setAvatar(Image image) {
        // avatars are not shown
    }

    /**
     * Touches the widgets directly rather than through UI.asyncExec, so it must be called on the
     * SWT UI thread. Null texts become empty strings.
     */
    @Override
    public void setTexts(String text1, String text2) {
        mText1Label.setText(text1 != null ? text1 : "");
        mText2Label.setText(text2 != null ? text2 : "");
        mText1Label.getParent().layout(); // re-layout for the new texts
    }

    @Override
    public void clear() {
        // Disposal is posted to the UI thread and removes the slot together with all its children.
        UI.asyncExec(new UI.UIRunnable(mSlot) {

            @Override
            public void run() {
                mSlot.dispose();
            }
        });
    }
}
