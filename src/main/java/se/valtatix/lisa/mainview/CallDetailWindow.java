/*
 * Shows the details of one incoming or outgoing call in an SWT panel: the caller, an optional
 * "wanted" contact, a callback source, a queue contact with its answer and information messages, a
 * call-mode hint, a running call timer and a coloured token that marks whether the call is linked.
 * Event bus callbacks registered in the constructor set the current call through setCall, and the
 * per-contact events are ignored unless they concern that same CallData instance. Widget changes
 * are deferred through UI.asyncExec, then each setter rebuilds its contact composite, toggles
 * visibility with layout exclusion, relayouts and refreshes the accessibility message. clear()
 * resets every section, cancels the timer and drops the current call.
 */
package se.valtatix.lisa.mainview;

import java.util.List;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.CallData;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.LisaTimer;
import se.valtatix.lisa.gui.ViewableContactComposite;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.ReturnCallController;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.EventbusCallbacks;

/**
 * Composite for a single call direction; the constructor argument decides which new/clear call
 * events it listens to, so one instance is needed per direction.
 */
public class CallDetailWindow extends AccessibleComposite implements ReturnCallController.ReturnCallCallback
{
    public CallDetailWindow( final Lisa application, Composite parent, Direction direction )
    {
        // The screen-reader preference read here is passed to the accessible base class.
        super( parent, SWT.NONE, application.getComponent( LisaPreferenceStorage.class ).useScreenReader );
        mLisa = application;

        // Vertical stack of four rows: caller and timer, separator, scrollable detail area, and
        // the bottom row with the hint and active-call token.
        setLayout( UIHelper.createGridLayout( 1, 0, 5, false ) );

        // Two-column row so the caller contact fills the left cell and the timer sits at the
        // right.
        Composite callerTimerWrapper = new Composite( this, SWT.NONE );
        callerTimerWrapper.setLayout( UIHelper.createGridLayout( 2, 0, 0, false ) );
        callerTimerWrapper.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
        mCallerComposite = new Composite( callerTimerWrapper, SWT.NONE );
        mCallerComposite.setLayout( new FillLayout() );
        mTimerLabel = new Label( callerTimerWrapper, SWT.NONE );

        // Separator starts hidden; it is shown only once a queue contact, answer message or
        // information message appears.
        mSeparator = new Label( this, SWT.SEPARATOR | SWT.HORIZONTAL );
        mSeparator.setLayoutData( new GridData( SWT.FILL, SWT.TOP, false, false ) );
        setVisible( false, mSeparator );

        // Only vertical scrolling; horizontal expansion makes the content follow the client width,
        // and recalculateScrollBars sets the minimum height that triggers the scroll bar.
        mScrolledComposite = new ScrolledComposite( this, SWT.V_SCROLL );
        mScrolledComposite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        mScrolledComposite.setExpandHorizontal( true );
        mScrolledComposite.setExpandVertical( true );
        mScrollArea = new Composite( mScrolledComposite, SWT.NONE );
        mScrollArea.setLayout( UIHelper.createGridLayout( 1, false ) );
        mScrolledComposite.setContent( mScrollArea );

        // Order of creation is the order on screen: callback source, wanted contact, queue, answer
        // message, information message.
        mTransferedCallLabel = new Label( mScrollArea, SWT.NONE );
        mTransferedCallComposite = new Composite( mScrollArea, SWT.NONE );
        mTransferedCallComposite.setLayout( new FillLayout() );
        mRdnisHintLabel = new Label( mScrollArea, SWT.NONE );
        mRdnisComposite = new Composite( mScrollArea, SWT.NONE );
        mRdnisComposite.setLayout( new FillLayout() );

        mQueueLabel = new Label( mScrollArea, SWT.NONE );
        mQueueComposite = new Composite( mScrollArea, SWT.NONE );
        mQueueComposite.setLayout( new FillLayout() );
        mAnswerMessageLabel = new Label( mScrollArea, SWT.WRAP );
        mAnswerMessage = new Label( mScrollArea, SWT.WRAP );
        mInformationMessageLabel = new Label( mScrollArea, SWT.WRAP );
        mInformationMessage = new Label( mScrollArea, SWT.WRAP );

        Composite bottomWrapper = new Composite( this, SWT.NONE );
        mCallModeLabel = new Label( bottomWrapper, SWT.NONE );
        mActiveCallToken = new Composite( bottomWrapper, SWT.NONE );
        
        // The timer name includes the direction, e.g. "CallDetailWindow_IN", so the two windows
        // get distinct timers; it drives the once-per-second timer label update started in
        // mOnLinkCallback.
        mPaintTimer = new LisaTimer( "CallDetailWindow_" + direction );
        application.registerComponent( mPaintTimer );

        // System colors belong to the display and are only referenced here, not created; blue
        // marks a linked call, dark gray an unlinked one.
        mActiveColor = getDisplay().getSystemColor( SWT.COLOR_BLUE );
        mInactiveColor = getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY );

        // Placements and configurations
        mCallerComposite.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );
        mTimerLabel.setFont( ResourceHolder.Fonts.STANDARD_HUGE2.getFont() );
        mTimerLabel.setVisible( false );
        mTimerLabel.setText( "00:00" );
        // The width hint is the pixel width of "00:00", so the timer column keeps a fixed width
        // while the shown time changes.
        GridData gd = new GridData( SWT.RIGHT, SWT.TOP, false, false );
        gd.widthHint = Utils.getStringWidth( mTimerLabel, "00:00" );
        mTimerLabel.setLayoutData( gd );

        mQueueLabel.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );
        mQueueLabel.setText( I18nString.From_Queue.toString() );
        mQueueLabel.setFont( ResourceHolder.Fonts.STANDARD_TINY.getFont() );
        mQueueLabel.setVisible( false );

        mAnswerMessageLabel.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );
        mAnswerMessageLabel.setFont( ResourceHolder.Fonts.STANDARD_TINY.getFont() );
        mAnswerMessageLabel.setText( I18nString.Answer_Message.toString() + ":" );
        setVisible( false, mAnswerMessageLabel );
        
        GridData informationMessageLabelData = new GridData( SWT.LEFT, SWT.TOP, false, false );
        informationMessageLabelData.verticalIndent = 5;
        mInformationMessageLabel.setLayoutData( informationMessageLabelData  );
        mInformationMessageLabel.setFont( ResourceHolder.Fonts.STANDARD_TINY.getFont() );
        mInformationMessageLabel.setText( I18nString.Information.toString() + ":" );
        setVisible( false, mInformationMessageLabel );

        mQueueComposite.setLayoutData( new GridData( SWT.FILL, SWT.TOP, false, false ) );
        setVisible( false, mQueueComposite );
        // Wrapping labels grab horizontal space so long messages wrap within the available width
        // instead of widening the area.
        GridData gd1 = new GridData( SWT.TOP, SWT.LEFT, true, false );
        gd1.horizontalIndent = 5;
        mAnswerMessage.setLayoutData( gd1 );
        mAnswerMessage.setFont( ResourceHolder.Fonts.STANDARD_ITALIC.getFont() );

        GridData gd2 = new GridData( SWT.TOP, SWT.LEFT, true, true );
        gd2.horizontalIndent = 5;
        mInformationMessage.setLayoutData( gd2 );
        mInformationMessage.setFont( ResourceHolder.Fonts.STANDARD_ITALIC.getFont() );

        mTransferedCallLabel.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );
        mTransferedCallLabel.setText( I18nString.Callback_from + ":" );
        mTransferedCallLabel.setFont( ResourceHolder.Fonts.STANDARD_TINY.getFont() );
        setVisible( false, mTransferedCallLabel );
        mTransferedCallComposite.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, true, false ) );
        setVisible( false, mTransferedCallComposite );

        mRdnisHintLabel.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );
        mRdnisHintLabel.setText( I18nString.Wanted + ":" );
        mRdnisHintLabel.setFont( ResourceHolder.Fonts.STANDARD_TINY.getFont() );
        setVisible( false, mRdnisHintLabel );
        mRdnisComposite.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, true, false ) );
        setVisible( false, mRdnisComposite );

        bottomWrapper.setLayoutData( new GridData( SWT.FILL, SWT.TOP, false, false ) );
        bottomWrapper.setLayout( UIHelper.createGridLayout( 1, 0, 0, true ) );
        mCallModeLabel.setLayoutData( new GridData( SWT.CENTER, SWT.BOTTOM, false, true ) );
        mCallModeLabel.setFont( ResourceHolder.Fonts.STANDARD_TINY.getFont() );
        setVisible( false, mCallModeLabel );

        // The token is a thin coloured strip: at least 10 by 10 pixels, filling the row width at
        // the bottom.
        GridData gd3 = new GridData( SWT.FILL, SWT.BOTTOM, true, false, 2, 1 );
        gd3.heightHint = 10;
        gd3.minimumHeight = 10;
        gd3.minimumWidth = 10;
        mActiveCallToken.setLayoutData( gd3 );

        mActiveCallToken.setBackground( mInactiveColor );
        mActiveCallToken.setVisible( false );

        // The accessible name is set only off Windows; on Windows it is left unset here.
        if ( !OSDetect.isWindows() )
        {
            setAxName( direction == Direction.IN ? I18nString.Incoming_Call.toString() : I18nString.Outgoing_Call.toString());
        }
        
        // Starts with an empty message because no caller is set yet.
        updateAxMessage();
        
        // New-call events assign the call directly, while clear events defer clear() through
        // UI.asyncExec because clear touches widgets.
        if ( direction == Direction.IN )
        {
            LisaExtensionTracker.OnNewIncomingCall onNewIncomingCall = new LisaExtensionTracker.OnNewIncomingCall()
            {

                @Override
                public void onNewIncomingCall( CallData call )
                {
                    setCall( call );
                }
            };

            LisaExtensionTracker.OnClearIncomingCall onClearIncomingCall = new LisaExtensionTracker.OnClearIncomingCall()
            {
                @Override
                public void onClearIncomingCall()
                {
                    final CallData clearedCall = mCall;
                    UI.asyncExec( new UI.UIRunnable()
                    {
                        @Override
                        public void run()
                        {
                            CallData currentCall = mCall;
                            clear();
                            if ( currentCall != clearedCall )
                            {
                                setCall( currentCall );
                            }
                        }
                    } );
                }

            };

            application.getEventBus().subscribe( LisaExtensionTracker.OnNewIncomingCall.class, onNewIncomingCall );
            application.getEventBus().subscribe( LisaExtensionTracker.OnClearIncomingCall.class, onClearIncomingCall );
        }
        else
        {
            LisaExtensionTracker.OnNewOutgoingCall onNewOutgoingCall = new LisaExtensionTracker.OnNewOutgoingCall()
            {

                @Override
                public void onNewOutgoingCall( CallData call )
                {
                    setCall( call );
                }
            };

            LisaExtensionTracker.OnClearOutgoingCall onClearOutgoingCall = new LisaExtensionTracker.OnClearOutgoingCall()
            {
                @Override
                public void onClearOutgoingCall()
                {
                    final CallData clearedCall = mCall;
                    UI.asyncExec( new UI.UIRunnable()
                    {
                        @Override
                        public void run()
                        {
                            CallData currentCall = mCall;
                            clear();
                            if ( currentCall != clearedCall )
                            {
                                setCall( currentCall );
                            }
                        }
                    } );
                }

            };

            application.getEventBus().subscribe( LisaExtensionTracker.OnNewOutgoingCall.class, onNewOutgoingCall );
            application.getEventBus().subscribe( LisaExtensionTracker.OnClearOutgoingCall.class, onClearOutgoingCall );
        }

        // These listeners apply to both directions; each one checks that the event belongs to the
        // current call before acting.
        application.getEventBus().subscribe( LisaExtensionTracker.OnNewCallerContact.class, mOnNewCallerContact );
        application.getEventBus().subscribe( EventbusCallbacks.OnLinkCallback.class, mOnLinkCallback );
        application.getEventBus().subscribe( EventbusCallbacks.OnUnlinkCallback.class, mOnUnLinkCallback );
        application.getEventBus().subscribe( LisaExtensionTracker.OnNewRdnisContact.class, mOnNewRdnisContact );
        application.getEventBus().subscribe( LisaExtensionTracker.OnNewQueueContact.class, mOnNewQueueContact );
        application.getEventBus().subscribe( LisaExtensionTracker.OnNewTransferedCallContact.class, mOnNewTransferedCallContact );

        // Any resize changes the width the wrapping labels can use, so layout and scroll size are
        // recomputed.
        addControlListener( new ControlAdapter()
        {
            @Override
            public void controlResized( ControlEvent ce )
            {
                updateLayout();
            }
        } );
    }

    /**
     * Skipped after disposal because deferred callbacks may still arrive; otherwise relayouts all
     * descendants and then resizes the scroll content to match.
     */
    private void updateLayout()
    {
        if ( !isDisposed() )
        {
            layout( true, true );
            recalculateScrollBars();
        }
    }

    /**
     * Computes the content height for the current client width (-1 leaves the height free), e.g. a
     * 300-pixel-wide area whose labels wrap to 420 pixels tall gets a 300x420 minimum, so the
     * vertical scroll bar appears when the visible area is shorter.
     */
    private void recalculateScrollBars()
    {
        Rectangle r = mScrolledComposite.getClientArea();
        Point size = mScrollArea.computeSize( r.width, -1 );
        mScrollArea.setSize( size );
        mScrolledComposite.setMinSize( size );
    }

    /**
     * Returns the window to its empty state; must run on the UI thread since it changes widgets,
     * which is why the clear events go through UI.asyncExec.
     */
    void clear()
    {
        // Passing null disposes the queue contact widgets and hides the queue label and composite.
        setQueueContact( null );

        if ( !mActiveCallToken.isDisposed() )
        {
            mActiveCallToken.setBackground( mInactiveColor );
            mActiveCallToken.setVisible( false );
        }

        // Cancelling and nulling the task lets the next link event start a fresh timer, since
        // mOnLinkCallback only schedules when mTimerTask is null.
        if ( mTimerTask != null )
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if ( !mTimerLabel.isDisposed() )
        {
            mTimerLabel.setText( "" );
            mTimerLabel.setVisible( false );
        }
        
        if ( !mCallModeLabel.isDisposed() )
        {
            mCallModeLabel.setText( "" );
        }

        // Contact widgets are created fresh for each call, so the old children are disposed rather
        // than reused.
        disposeChildren( mCallerComposite );
        disposeChildren( mRdnisComposite );
        disposeChildren( mTransferedCallComposite );

        // Hides every optional label and removes it from the layout; the label texts remain but
        // are rebuilt when the sections are set again.
        setVisible( false, mTransferedCallLabel, mRdnisHintLabel, mAnswerMessage, mAnswerMessageLabel,
                mInformationMessage, mInformationMessageLabel, mSeparator, mCallModeLabel );

        mCaller = null;
        mCallerId = null;
        mCaller = null;
        mQueue = null;
        mRdnis = null;
        mCallerId = null;

        // Dropping the current call makes matchesCall and the mCall == call checks fail, so late
        // events for the old call are ignored.
        setCall( null );
    }

    /**
     * Disposes only the children, keeping the composite itself so it can host the next contact
     * widget.
     */
    private void disposeChildren( Composite composite )
    {
        if ( !composite.isDisposed() )
        {
            for ( Control child : composite.getChildren() )
            {
                child.dispose();
            }
        }
    }

    /**
     * Every control passed in must have GridData as layout data, since exclude is set on it;
     * exclusion stops the grid from reserving space for hidden controls. Disposed controls are
     * skipped.
     */
    private void setVisible( boolean visible, Control... controls )
    {
        for ( Control control : controls )
        {
            if ( !control.isDisposed() )
            {
                control.setVisible( visible );
                ( (GridData)control.getLayoutData() ).exclude = !visible;
            }
        }
    }

    public enum Direction
    {
        IN, OUT
    };

    /**
     * A null message hides the answer label pair and blanks its text; a non-null one shows them
     * and the separator, whose visibility is never reduced here.
     */
    private void setAnswerMessage( String message )
    {
        boolean visible = message != null;
        if ( !visible )
        {
            message = "";
        }
        // Ampersands are escaped so SWT does not treat them as mnemonic markers.
        mAnswerMessage.setText( UIHelper.escapeAmpersand( message ) );
        setVisible( visible, mAnswerMessage, mAnswerMessageLabel );

        if ( visible )
        {
            setVisible( visible, mSeparator );
        }
    }
    
    /**
     * Null leaves the information labels as they were; only a non-null text shows them along with
     * the separator.
     */
    private void setInformationMessage( String information )
    {
        if ( information != null )
        {
            mInformationMessage.setText( UIHelper.escapeAmpersand(information) );
            setVisible( true, mInformationMessage, mInformationMessageLabel, mSeparator );
        }
    }

    /**
     * Rebuilds the queue section from the contact's answer-message and customer-description
     * fields, each of which may be null and then leaves its labels hidden or unchanged.
     */
    private void setQueueContact( ViewableContact queueContact )
    {
        disposeChildren( mQueueComposite );
        mQueue = queueContact;
        if ( queueContact != null )
        {
            new ViewableContactComposite( mQueueComposite, SWT.NONE, queueContact, mLisa );
            String message = queueContact.getValueForColumn( Contact.CommonFields.ANSWERMESSAGE, null );
            setAnswerMessage( message );

            String information = queueContact.getValueForColumn( Contact.CommonFields.CUSTOMER_DESCRIPTION, null );
            setInformationMessage( information );

            setVisible( true, mSeparator, mQueueComposite, mQueueLabel );
        }
        else
        {
            setVisible( false, mQueueComposite, mQueueLabel );
        }
        // Relayout first so label visibility is current when updateAxMessage reads it.
        updateLayout();
        updateAxMessage();
    }

    /**
     * Shows the "wanted" contact; a known contact gets the " [F9]" suffix in its label, an unknown
     * one does not, e.g. "Wanted [F9]:" versus "Wanted:".
     */
    private void setRdnisContact( ViewableContact contact )
    {
        disposeChildren( mRdnisComposite );
        mRdnis = contact;
        if ( contact != null )
        {
            if( contact instanceof ViewableContactUnknown )
                mRdnisHintLabel.setText( I18nString.Wanted + ":" );
            else
                mRdnisHintLabel.setText( I18nString.Wanted + " [F9]:" );

            new ViewableContactComposite( mRdnisComposite, SWT.NONE, contact, mLisa );
        }

        // Null hides both the hint label and the composite, which disposeChildren has already
        // emptied.
        setVisible( contact != null, mRdnisHintLabel, mRdnisComposite );
        updateLayout();
        updateAxMessage();
    }
    
    /**
     * Same pattern as setRdnisContact for the callback-source contact, with the " [F9]" suffix
     * only for known contacts.
     */
    private void setTransferedCallContact( ViewableContact transferedCallContact )
    {
        disposeChildren( mTransferedCallComposite );
        mTransferedCallContact = transferedCallContact;

        if ( transferedCallContact != null )
        {
            if( transferedCallContact instanceof ViewableContactUnknown )
                mTransferedCallLabel.setText(I18nString.Callback_from + ":");
            else
                mTransferedCallLabel.setText( I18nString.Callback_from + " [F9]:" );
            new ViewableContactComposite( mTransferedCallComposite, SWT.NONE, transferedCallContact, mLisa );
        }

        setVisible( transferedCallContact != null, mTransferedCallLabel, mTransferedCallComposite );
        updateLayout();
        updateAxMessage();
    }

    /**
     * Parked calls in any park state leave the caller area empty, with no hint, token or
     * accessibility update.
     */
    private void setCallerContact( CallData call )
    {
        disposeChildren( mCallerComposite );

        if ( !call.getCall().inState( CallState.PARKED, CallState.PARK_PENDING, CallState.PARK_STARTED ) )
        {
            String hint = getHint( call );
            // The number passed to the contact widget and stored in mCallerId is the normalized
            // one.
            String numberToSet = normalizePhonenumber( call.getCall().getCallerId() );
            // The hint label is shown only when there is a hint; a null hint leaves it as it was.
            if ( hint != null )
            {
                setVisible( true, mCallModeLabel );
                mCallModeLabel.setText( hint );
            }
            new ViewableContactComposite( mCallerComposite, SWT.NONE, call.getCallerContact(), numberToSet, mLisa );
            this.mCaller = call.getCallerContact();
            this.mCallerId = numberToSet;
            // The token becomes visible but keeps its colour; only link and unlink events change
            // the colour.
            mActiveCallToken.setVisible( true );
            updateLayout();
            updateAxMessage();
        }
    }

    /**
     * Strips a leading "*59*" or "*60*", e.g. "*60*12345" becomes "12345"; other numbers and null
     * are returned unchanged.
     */
    private String normalizePhonenumber( String number )
    {
        if ( number != null && ( number.startsWith( "*59*" ) || number.startsWith( "*60*" ) ) )
        {
            return number.substring( 4 );
        }

        return number;
    }

    /**
     * Voicemail takes precedence: a call that is both voicemail and override-diversion gets the
     * voicemail hint.
     */
    private String getHint( CallData call )
    {
        if ( call.isVoicemailCall() )
        {
            return I18nString.Hint_direct_to_voicemail.toString();
        }
        else if ( call.isOverrideDiversion() )
        {
            return I18nString.Hint_pass_through_redirects.toString();
        }
        return null;
    }

    /**
     * Identity check on the CallData instance; the widget update is deferred and tied to
     * mCallerComposite.
     */
    private final LisaExtensionTracker.OnNewCallerContact mOnNewCallerContact = new LisaExtensionTracker.OnNewCallerContact()
    {

        @Override
        public void onNewCallerContact( final CallData call )
        {
            if ( mCall == call )
            {
                UI.asyncExec( new UI.UIRunnable( mCallerComposite )
                {

                    @Override
                    public void run()
                    {
                        setCallerContact( call );
                    }
                } );
            }
        }
    };

    /**
     * The queue contact is read from the call before deferring, so the deferred update uses the
     * value present at event time.
     */
    private final LisaExtensionTracker.OnNewQueueContact mOnNewQueueContact = new LisaExtensionTracker.OnNewQueueContact()
    {
        @Override
        public void onNewQueueContact( CallData call )
        {
            if ( mCall == call )
            {
                final ViewableContact _queueContact = call.getQueueContact();
                UI.asyncExec( new UI.UIRunnable( mQueueComposite )
                {

                    @Override
                    public void run()
                    {
                        setQueueContact( _queueContact );
                    }

                } );
            }
        }
    };

    private final LisaExtensionTracker.OnNewRdnisContact mOnNewRdnisContact = new LisaExtensionTracker.OnNewRdnisContact()
    {
        @Override
        public void onNewCallRdnisContact( CallData call )
        {
            if ( mCall == call )
            {
                final ViewableContact _rdnisContact = call.getRdnisContact();
                UI.asyncExec( new UI.UIRunnable( mRdnisComposite )
                {

                    @Override
                    public void run()
                    {
                        setRdnisContact( _rdnisContact );
                    }

                } );
            }
        }
    };
    
    /**
     * Unlike the others, this deferral is not tied to a widget.
     */
    private final LisaExtensionTracker.OnNewTransferedCallContact mOnNewTransferedCallContact = new LisaExtensionTracker.OnNewTransferedCallContact()
    {
        @Override
        public void onNewTransferedCallContact( CallData call)
        {
            if ( mCall == call )
            {
                final ViewableContact transferedCallContact = call.getTransferedCallContact();
                UI.asyncExec( new UI.UIRunnable()
                {

                    @Override
                    public void run()
                    {
                        setTransferedCallContact( transferedCallContact );
                    }

                } );
            }
        }
    };

    /**
     * On unlink only the token turns gray; the call timer keeps running until clear() cancels it.
     */
    private final EventbusCallbacks.OnUnlinkCallback mOnUnLinkCallback = new EventbusCallbacks.OnUnlinkCallback()
    {

        public void onUnlink( Call call )
        {
            if ( matchesCall( call ) )
            {
                UI.asyncExec( new UI.UIRunnable( mActiveCallToken )
                {

                    @Override
                    public void run()
                    {
                        mActiveCallToken.setBackground( mInactiveColor );
                        layout( true, true );
                    }
                } );
            }
        }
    };

    /**
     * Turns the token blue and starts the timer once; a repeated link event reuses the existing
     * task, so the timer does not restart.
     */
    private final EventbusCallbacks.OnLinkCallback mOnLinkCallback = new EventbusCallbacks.OnLinkCallback()
    {

        @Override
        public void onLink( Call call )
        {
            if ( matchesCall( call ) )
            {
                UI.asyncExec( new UI.UIRunnable( mActiveCallToken )
                {

                    @Override
                    public void run()
                    {
                        mActiveCallToken.setBackground( mActiveColor );
                        if ( mTimerTask == null )
                        {
                            mTimerTask = Utils.timerLabel( mTimerLabel );
                            // Runs immediately and then every 1000 ms on mPaintTimer.
                            mPaintTimer.schedule( mTimerTask, 0, 1000 );
                            mTimerLabel.setVisible( true );
                        }
                        layout( true, true );
                    }
                } );
            }
        }
    };

    /**
     * Shown before any link and cancelled in clear(); at most one mTimerTask is scheduled on this
     * timer at a time.
     */
    private LisaTimer mPaintTimer;
    private Composite mCallerComposite;
    private Label mTimerLabel;

    private final Label mQueueLabel;
    private final Label mAnswerMessageLabel;
    private final Label mAnswerMessage;
    private final Label mInformationMessageLabel;
    private final Label mInformationMessage;
    private Composite mQueueComposite;

    private final Label mRdnisHintLabel;
    private Composite mRdnisComposite;

    private final Label mTransferedCallLabel;
    private Composite mTransferedCallComposite;

    private final Label mCallModeLabel;
    private Composite mActiveCallToken;

    private TimerTask mTimerTask;
    private Color mInactiveColor;
    private Color mActiveColor;
    /**
     * The caller, caller id, queue, wanted and callback contacts are kept only to build the
     * accessibility message.
     */
    private ViewableContact mCaller;
    private ViewableContact mQueue;
    private ViewableContact mRdnis;
    private String mCallerId;
    private ViewableContact mTransferedCallContact;
    private final Lisa mLisa;
    private final ScrolledComposite mScrolledComposite;
    private final Composite mScrollArea;
    private final Label mSeparator;
    /**
     * Current call; the per-call event listeners compare against it by identity, and null means
     * the window is idle.
     */
    private CallData mCall;
    private ReturnCallController.TransferedCall mLastPickedTransferedCall;

    /**
     * Builds the screen-reader message from the caller's display name followed by the caller id,
     * callback source, queue and wanted contact where present, e.g. "<name>, <Callerid text>:
     * 12345"; with no caller the message is empty, whatever else is shown.
     */
    private void updateAxMessage()
    {
        String message;
        if ( mCaller == null )
        {
            message = "";
        }
        else
        {
            message = mCaller.getDisplayName();
            if ( mCallerId != null )
            {
                message += ", " + I18nString.Callerid.toString() + ": " + mCallerId;
            }
            // Callback source and queue are added only while their labels are visible, and SWT's
            // isVisible also requires visible ancestors; the label text, which already ends in a
            // colon, is followed directly by the name.
            if ( !mTransferedCallLabel.isDisposed() && mTransferedCallLabel.isVisible() )
            {
                message += ", " + mTransferedCallLabel.getText() + mTransferedCallContact.getDisplayName();
            }
            if ( !mQueueLabel.isDisposed() && mQueueLabel.isVisible() )
            {
                message += ", " + mQueueLabel.getText() + mQueue.getDisplayName();
            }
            if ( mRdnis != null )
            {
                message += ", " + I18nString.Wanted.toString() + ": " + mRdnis.getDisplayName();
            }
        }
        setAxMessage( message );
    }

    @Override
    public void onNewReturnCall( ReturnCallController.TransferedCall transferedCall )
    {
    }

    @Override
    public void onTransferedCallListUpdated( List<ReturnCallController.TransferedCall> transferedCalls )
    {
    }

    /**
     * Records the most recently picked transferred call; the other two return-call callbacks do
     * nothing here.
     */
    @Override
    public void onTransferedCallPickedUp( ReturnCallController.TransferedCall transferedCall )
    {
        mLastPickedTransferedCall = transferedCall;
    }

    /**
     * Callback for receiving a contact chosen by the user.
     */
    public interface ContactSelectionListener
    {
        void onContactSelected( ViewableContact contact );
    }

    /**
     * Called from event bus callbacks without deferral; if the call is already linked, the link
     * handling is replayed so the token colour and timer match the call's current state.
     */
    void setCall( CallData call )
    {
        mCall = call;
        if ( mCall != null && mCall.getCall().isLinked() )
        {
            mOnLinkCallback.onLink( mCall.getCall() );
        }
    }

    /**
     * Compares the facade Call by identity with the current call; always false while no call is
     * set.
     */
    boolean matchesCall( Call call )
    {
        return mCall != null && mCall.getCall() == call;
    }

}
