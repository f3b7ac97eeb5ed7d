/*
 * Builds and drives one subscriber notification row inside a Composite slot supplied by the
 * caller: an avatar, two text lines, a call button and a cancel button. setupContent must run
 * once, on the UI thread, before any other method, because every setter touches the widgets it
 * creates. The setters store state on the caller's thread and push widget changes through
 * UI.asyncExec. clear disposes the whole slot, which also frees the avatar image through its
 * dispose listener.
 */
package se.valtatix.tdp.notification;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.UIHelper;

class SubscriberNotificationControl implements NotificationService.SubscriberNotification
{
    /**
     * Guards only the check-and-set of mSlot, so a second setupContent call throws instead of
     * building more widgets into the slot.
     */
    private final Object mMutex = new Object();
    private Label mAvatarLabel;
    private Label mText1;
    private Label mText2;
    private Button mCall;
    private Button mUnsubscribe;
    private Composite mSlot;
    private Runnable mCallRunnable;
    private Runnable mUnsubscribeRunnable;
    private Color mRoundedBorderColor;

    /**
     * Widgets are created directly here, so this must run on the SWT display thread, since SWT
     * rejects widget creation from other threads.
     */
    void setupContent(Composite slot, final String text1, final String text2)
    {
        mRoundedBorderColor = slot.getDisplay().getSystemColor(SWT.COLOR_WHITE);

        synchronized(mMutex)
        {
            if(mSlot != null)
            {
                throw new IllegalStateException("Content thas already been set up");
            }

            mSlot = slot;
        }

        //setup all components
        GridLayout gridLayout = UIHelper.createGridLayout(4, true);
        gridLayout.horizontalSpacing = 5;
        gridLayout.marginRight = 5;
        gridLayout.marginLeft = 5;
        mSlot.setLayout(gridLayout);

        mAvatarLabel = new Label(mSlot, SWT.CENTER);
        // The label's image is only ever set to the createRoundedImage result in setAvatar, so
        // this listener frees that result when the row is disposed.
        mAvatarLabel.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(final DisposeEvent event)
            {
                Label label = (Label) event.widget;
                if(label.getImage() != null)
                {
                    label.getImage().dispose();
                }
            }
        });

        mText1 = new Label(mSlot, SWT.NONE);
        mText1.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());
        mText1.setText(text1 != null ? text1 : "");


        mCall = new Button(mSlot, SWT.PUSH);
        mCall.setText(I18nString.Make_call.toString());

        mCall.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent event)
            {
                // The field is read at click time, so a runnable set after setup is used without
                // re-registering the listener, and a null runnable makes the click do nothing.
                if(mCallRunnable != null)
                {
                    mCallRunnable.run();
                }
            }
        });


        mText2 = new Label(mSlot, SWT.NONE);
        mText2.setText(text2 != null ? text2 : "");

        mUnsubscribe = new Button(mSlot, SWT.PUSH);
        mUnsubscribe.setText(I18nString.Cancel.toString());
        mUnsubscribe.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent event)
            {
                if(mUnsubscribeRunnable != null)
                {
                    mUnsubscribeRunnable.run();
                }
            }
        });

        //set all layoutdata
        mAvatarLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 2));

        mText1.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, true, true, 2, 1));

        mCall.setLayoutData(new GridData(SWT.FILL, SWT.END, false, true, 1, 1));

        mText2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true, 2, 1));

        mUnsubscribe.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, true, 1, 1));

        // setAvatar queues its work, so the unknown-contact image appears only after this method
        // has returned.
        setAvatar(ResourceHolder.Images.UNKNOWN_CONTACT.getImage());

        mSlot.layout();
    }

    @Override
    public void setAvatar(final Image image)
    {
        // A null image is ignored and the current avatar stays. Rounding runs on the UI thread. If
        // it yields null, the old image stays. Otherwise the old image is disposed before the new
        // one replaces it, so each swap frees exactly one image.
        if(image != null)
        {
            UI.asyncExec(new UI.UIRunnable(mAvatarLabel, mSlot)
            {
                @Override
                public void run()
                {
                    Image avatar = Utils.createRoundedImage(image, NotificationService.DEFAULT_AVATAR_SIZE, mRoundedBorderColor);
                    if(avatar != null)
                    {
                        if(mAvatarLabel.getImage() != null)
                        {
                            mAvatarLabel.getImage().dispose();
                        }
                        mAvatarLabel.setImage(avatar);
                        mSlot.layout(new Control[]{mAvatarLabel});
                    }
                }
            });
        }
    }

    @Override
    public void setCallRunnable(final Runnable runnable)
    {
        mCallRunnable = runnable;

        UI.asyncExec(new UI.UIRunnable(mCall)
        {
            @Override
            public void run()
            {
                // The slot is shown while either action exists and hidden when both are null.
                // Example: with call null and unsubscribe set, the slot stays visible and only the
                // call button is hidden.
                mCall.getParent().setVisible(mCallRunnable != null || mUnsubscribeRunnable != null);
                mCall.setVisible(mCallRunnable != null);
            }
        });
    }

    @Override
    public void setUnsubscribeRunnable(final Runnable runnable)
    {
        mUnsubscribeRunnable = runnable;
        UI.asyncExec(new UI.UIRunnable(mUnsubscribe)
        {

            @Override
            public void run()
            {
                mUnsubscribe.getParent().setVisible(mUnsubscribeRunnable != null || mCallRunnable != null);
            }
        });
    }

    @Override
    public void setTexts(final String text1, final String text2)
    {
        // Both lines update in one queued step, so the layout pass sees the pair together; a null
        // text becomes an empty string.
        UI.asyncExec(new UI.UIRunnable(mText1, mText2)
        {

            @Override
            public void run()
            {
                mText1.setText(text1 != null ? text1 : "");
                mText2.setText(text2 != null ? text2 : "");
                mText1.getParent().layout(new Control[]{mText1, mText2});
            }
        });

    }

    @Override
    public void clear()
    {
        // Disposing the slot disposes every child widget, which fires the avatar label's dispose
        // listener and releases its image.
        UI.asyncExec(new UI.UIRunnable()
        {
            @Override
            public void run()
            {
                mSlot.dispose();
            }
        });
    }
}
