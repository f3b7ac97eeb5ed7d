/*
 * Shows the user's own extension as an SWT panel: a state icon, the name, a profile label that
 * opens a menu, an operator note that can be edited in place, and an embedded CallControl that is
 * shown only while calls exist. Extension tracker callbacks update the state and profile fields,
 * and labels are refreshed through UI.syncExec or UI.asyncExec, so callers need not be on the UI
 * thread. Calls arrive through onNewCall into the mCalls list, and only the head of that list is
 * rendered. updateCallInfo builds the caller texts, pushes them to CallControl and keeps a lazily
 * created call notification in step. Edits to the operator note are sent to the binding on a
 * separate daemon thread.
 */
package se.valtatix.ida.control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.CallControlBinding;
import se.valtatix.ida.IdaUtility;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListener;

/**
 * Registered as an ExtensionTrackerListener, so every tracker callback below may arrive off the UI
 * thread; shared fields are therefore atomic, volatile or guarded by locks.
 */
public final class PersonalExtensionControl extends Composite implements ExtensionTrackerListener
{
	private static final Logger LOG = LoggerFactory.getLogger(PersonalExtensionControl.class);
    /**
     * Localized texts are resolved once, when the class loads, and reused for every call.
     */
    private static final String TEXT_CALL_ON_MEX = I18nString.Call_on_mex.toString();
    private static final String TEXT_CALL_FROM_QUEUE = I18nString.Call_from_queue.toString();
    
    private Composite mUserControl;
    private Label mIcon;
    private CLabel mName;
    private CLabel mProfile;
    private CLabel mOperatorNote;
    private Text mEditOperatorNote;

    private CallControl mCallControl;
    private InfoTooltip mInfoTooltip;
    private final ContactDirectory2 mContactDirectory2;
    private final ActionBinding mActionBinding;
    private final CallControlBinding mCallControlBinding;
    /**
     * Written by setProfile and read by pushOperatorNoteChange on a worker thread, which is why it
     * is atomic.
     */
    private final AtomicReference<Profile> mCurrentProfileRef = new AtomicReference<Profile>();
    private final ConversationContactAdapter mContactAdapter; 
    private final ContactAvatarCache mContactAvatarCache;
    /**
     * Creation and clearing both run under mCallNotificationMutex, so a check followed by a create
     * can never produce two notifications.
     */
    private final AtomicReference<NotificationService.CallNotification> mCallNotification = new AtomicReference<NotificationService.CallNotification>();
    private final Object mCallNotificationMutex = new Object();
    /**
     * Records an answer request made before any notification existed; updateCallInfo consumes it
     * once, when it attaches the answer action to a new notification.
     */
    private final AtomicBoolean mPendingAnswerButton = new AtomicBoolean(false);
    /**
     * Written by tracker callbacks and read inside updateStateIcon's UI runnable; volatile makes
     * the latest value visible to that runnable.
     */
    private volatile ExtensionState mCurrentState;
    private final BotInstrumenter mInstrumenter;
    
	/**
	 * Test ids that mInstrumenter attaches to widgets at the end of createContents.
	 */
	public enum BotID implements BotInstrumenter.SWTBotID {
    	BLF_LABEL,
    	NAME_LABEL,
    	PROFILE_LABEL,
    	OPERATORNOTE_LABEL
    }
    /**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public PersonalExtensionControl(Composite parent, int style, ConversationContactAdapter contactAdapter, ActionBinding actionBinding, CallControlBinding binding, Application application) {
		super(parent, style);
		// Assigned before createContents, because that method passes mApplication to the
		// CallControl constructor.
		mApplication = application;
        mContactAdapter = contactAdapter;
        mContactAvatarCache = application.getComponent(ContactAvatarCache.class );
        mContactDirectory2 = application.getComponent(ContactDirectory2.class);
        mActionBinding = actionBinding;
        mCallControlBinding = binding;
        
        mInfoTooltip = new InfoTooltip(getShell());
        
        // mCalls is final and must exist before the tracker can call onNewCall.
        mCalls = new ArrayList<Call>();
        mInstrumenter = BotInstrumenter.getInstrumenter(getShell());

		// Notification actions call straight into the binding; a false result is only logged and
		// is not retried.
		mAnswerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                LOG.info("Answering call using call notification (2)");
                if (!mCallControlBinding.answer())
                    LOG.error("Failed to answer incoming call from call notification");
            }
        };
        
        mHangupRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                LOG.info("Hanging up call using call notification (2)");
                if (!mCallControlBinding.hangup())
                    LOG.error("Failed to hang up incoming call from call notification");
            }
        };		
        
        setLayout(UIHelper.createGridLayout(1, false));
		
		// A display-wide KeyDown filter closes the tooltip when any key is pressed anywhere in the
		// application. It is removed on dispose because display filters outlive this composite.
		final Listener listener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				mInfoTooltip.close();
			}
		};
		getDisplay().addFilter(SWT.KeyDown, listener);
		this.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent event) {
				getDisplay().removeFilter(SWT.KeyDown, listener);
			}
		});

		
		// Runs last, because the widget tree needs the bindings, the application and the tooltip
		// assigned above.
		createContents();
	}
	
	protected ExtensionState getCurrentState() {
        return mCurrentState;
    }
	
    /**
     * Auto-answer needs no button, so it stops after CallControl. Otherwise the answer action goes
     * onto an existing notification. With no notification yet, which getCallNotification(false)
     * never creates, the pending flag defers it to updateCallInfo.
     */
    public void activateSoftphoneAnswerControl(boolean autoAnswer)
    {
        mCallControl.activateSoftphoneAnswerControl(autoAnswer);
		
        if (autoAnswer)
            return;

        NotificationService.CallNotification cn = getCallNotification(false);
        if (cn != null && mAnswerRunnable != null)
            cn.setAnswerRunnable(mAnswerRunnable);
        else
            mPendingAnswerButton.set(true);
    }

    /**
     * Enabling or disabling the softphone controls also marks the call as answered in CallControl.
     */
    public void setSoftphoneControlsEnabled(boolean enabled)
    {
        mCallControl.setSoftphoneControlsEnabled(enabled);
        mCallControl.setHasAnswered();
    }

    /**
     * Under the mCalls lock, redraws the head call, or clears CallControl when no call is active.
     */
    public void reset()
    {
    	synchronized ( mCalls )
        {
            if ( !mCalls.isEmpty() )
            {
                final Call call = mCalls.get(0);
                updateCallInfo(call);
            }
            else
            {
                mCallControl.reset();
            }
        }     
    }
	
	/**
	 * The argument refers to the text box: true shows the editor and hides the label, false does
	 * the reverse. Setting exclude removes the hidden widget from the grid so it takes no space.
	 */
	private void setEditOperatorNoteVisible(boolean visible) 
	{
		((GridData)mOperatorNote.getLayoutData()).exclude = visible;
		mOperatorNote.setVisible(!visible);
		((GridData)mEditOperatorNote.getLayoutData()).exclude = !visible;
		mEditOperatorNote.setVisible(visible);
		

		// Relayouts mUserControl, this composite and its parent in turn, so the change in height
		// reaches the surrounding layout.
		mEditOperatorNote.getParent().layout();
		mEditOperatorNote.getParent().getParent().layout();

		mEditOperatorNote.getParent().getParent().getParent().layout();
	}
	
	/**
	 * Builds the widget tree. It must run after the constructor has set the bindings, because
	 * CallControl is created here.
	 */
	private void createContents() {
		// These are SWT system colors, so this class never disposes them.
		mOperatorNoteDarkForeground = getDisplay().getSystemColor( SWT.COLOR_BLACK );
		mOperatorNoteLightForeground = getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY );

		mUserControl = new Composite(this, SWT.NONE);
		// Two columns: the icon on the left, with name, profile and note stacked on the right.
		GridLayout layout = UIHelper.createGridLayout(2, 8, false);
		layout.verticalSpacing=4;
		mUserControl.setLayout(layout);
		mUserControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		mIcon = new Label(mUserControl, SWT.NONE);
		// Spans three rows: name, profile, and whichever of note label or note editor is not
		// excluded.
		mIcon.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, true, 1, 3));
		
		mName = new CLabel(mUserControl, SWT.NONE);
        mName.setLayoutData( new GridData( SWT.FILL, GridData.CENTER, true, false) );
        mName.setFont(ResourceHolder.Fonts.STANDARD_LARGE_BOLD.getFont());
        mName.setMargins(0, 0, 3, 0);
		
        // The wrapper holds the profile label and a small folder image that shows only while the
        // pointer is over the profile.
        final Composite profilewrapper = new Composite(mUserControl, SWT.NONE);
        profilewrapper.setLayout(UIHelper.createGridLayout(2, false));
        profilewrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
       
        mProfile = new CLabel(profilewrapper, SWT.NONE);
        mProfile.setMargins(0, 0, 3, 0);
        mProfile.setLayoutData( new GridData( SWT.FILL, SWT.DEFAULT, true, false) );
        
        final Label indicator = new Label(profilewrapper, SWT.NONE);
        indicator.setImage(ResourceHolder.Images.FOLDER_OPEN_SMALL.getImage());
        indicator.setVisible(false);
        // One listener serves the wrapper, the label and the indicator, so hovering or clicking
        // any of them behaves the same. A click opens the menu set through setMenu, or logs an
        // error if none was set.
        final Listener listener = new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				switch(event.type)
				{
				case SWT.MouseDown:
				{
					final Menu menu = mProfile.getMenu();
					if (menu != null)
					{
						// Places the menu 5 pixels below the label's bottom edge: for a label 20
						// pixels high, the point is (0, 25) relative to its top-left corner.
						final Point point = mProfile.toDisplay(0, mProfile.getBounds().height+5);
						menu.setLocation(point);
						menu.setVisible(true);
					}
					else
						LOG.error("No registered profile menu");
					break;
				}
				case SWT.MouseEnter:
				{
					mProfile.setForeground(event.display.getSystemColor(SWT.COLOR_DARK_GRAY));
					indicator.setVisible(true);
					indicator.getParent().layout();
					break;
				}
				case SWT.MouseExit:
				{
					mProfile.setForeground(event.display.getSystemColor(SWT.COLOR_BLACK));
					indicator.setVisible(false);
					indicator.getParent().layout();
					break;
				}
				}
			}
		};
		// Registers the three event types on all three controls.
		for (final Control c : new Control[] {profilewrapper, mProfile, indicator})
			for (final int type : new int[] {SWT.MouseEnter, SWT.MouseExit, SWT.MouseDown})
				c.addListener(type, listener);
		
		mOperatorNote = new CLabel(mUserControl, SWT.NONE);
        mOperatorNote.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        mOperatorNote.setFont(ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
        mOperatorNote.setForeground( mOperatorNoteDarkForeground );
        mOperatorNote.setMargins(0, 0, 3, 0);
        
        mEditOperatorNote = new Text(mUserControl, SWT.BORDER);
        mEditOperatorNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        mEditOperatorNote.setMessage(I18nString.Empty_operator_note.toString());
        // The panel starts in display mode with the editor excluded from the layout.
        setEditOperatorNoteVisible(false);
        
        // Holds the control that had focus before editing began, so focus can go back there
        // afterwards.
        mRestoreFocusControl = new AtomicReference<Control>();
        
        // Shared by the traverse and focus listeners: it decides whether focusLost sends the
        // edited note or discards it.
        final AtomicBoolean performUpdate = new AtomicBoolean(false);
        mEditOperatorNote.addListener(SWT.Traverse, new Listener(){

            @Override
            public void handleEvent(Event event)
            {
                // Return commits and Escape discards. Clearing doit and the event type stops the
                // default traversal, and the flag is read later in focusLost.
                if (event.detail==SWT.TRAVERSE_RETURN || event.detail==SWT.TRAVERSE_ESCAPE)              
                {
                    performUpdate.set(event.detail==SWT.TRAVERSE_RETURN);
                    event.doit=false;
                    event.type = SWT.None;
                    setEditOperatorNoteVisible(false);
                }
            }
          
        });
        mEditOperatorNote.addFocusListener(new FocusAdapter(){

            @Override
            public void focusGained(FocusEvent event)
            {
            	// Gaining focus arms a commit by default, so clicking elsewhere saves the note.
            	// mDisplayFilter is registered to restore focus on the next mouse-up or shell
            	// deactivation.
            	performUpdate.set(true);
                getDisplay().addFilter(SWT.MouseUp, mDisplayFilter);
                getShell().addListener(SWT.Deactivate, mDisplayFilter);
            }
            
            @Override
            public void focusLost(FocusEvent event)
            {
                // The text is read on the UI thread before the worker starts, since SWT widgets
                // may only be touched there. The label stays empty until
                // updateExtensionInformation sets it again.
                if (performUpdate.get())
                {
                	mOperatorNote.setText("");
                	final String operatornote = mEditOperatorNote.getText();
                	new Thread() {
                		{
                    		setDaemon(true);
                    		setName("personalextension-set-operatornote");
                    	}
                    	
                		@Override
                    	public void run() {
                    		pushOperatorNoteChange(operatornote);
                    	}
                	}.start();
                }
                
                setEditOperatorNoteVisible(false);
                focusOnLastControl();
            }
            
        });
        
        mOperatorNote.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseUp(MouseEvent event)
            {
                // Remembers the current focus owner, then fills the editor. A placeholder or null
                // note gives an empty box, so the editor's hint message shows.
                mRestoreFocusControl.set( event.display.getFocusControl() );
                final String opNote = mOperatorNote.getText();
                
                if ( !I18nString.Empty_operator_note.toString().equals( opNote ) && opNote != null )
                    mEditOperatorNote.setText( opNote );
                else
                    mEditOperatorNote.setText( "" );
                
                setEditOperatorNoteVisible(true);
                mEditOperatorNote.setFocus();
            }            
        } );
        
        mOperatorNote.addMouseTrackListener( new MouseTrackAdapter()
        {
            // Hover reverses the color: the placeholder turns dark and a real note turns light,
            // and mouseExit undoes it. For example, a real note goes dark, then light on enter,
            // then dark on exit.
            public void mouseEnter( MouseEvent event )
            {
                final CLabel widget = (CLabel) event.widget;
                
                if ( I18nString.Empty_operator_note.toString().equals( widget.getText() ) )
                    widget.setForeground( mOperatorNoteDarkForeground );
                else
                    widget.setForeground( mOperatorNoteLightForeground );
            }
            
            public void mouseExit( MouseEvent event )
            {           
                final CLabel widget = (CLabel) event.widget;
                
                if ( I18nString.Empty_operator_note.toString().equals( widget.getText() ) )
                    widget.setForeground( mOperatorNoteLightForeground );
                else
                    widget.setForeground( mOperatorNoteDarkForeground );
            }
            
            
        });
        
        // Drops the remembered focus target when the note label is disposed.
        mOperatorNote.addDisposeListener( new DisposeListener()
        {
            @Override
            public void widgetDisposed( DisposeEvent event )
            {
                mRestoreFocusControl.set( null );
            }
            
        } );
		
		// mCurrentState is still null here, so the icon starts as the available image, which is
		// updateStateIcon's default branch.
		updateStateIcon();
		// Hovering the icon opens the info tooltip next to the pointer; leaving it or pressing the
		// mouse closes it.
		final Listener tooltipListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				switch (event.type)
				{
				case SWT.MouseHover:
					mInfoTooltip.openRelative(event);
					break;
				case SWT.MouseExit:
				case SWT.MouseDown:
					mInfoTooltip.close();
				}
			}
		};
		
		mIcon.addListener(SWT.MouseHover, tooltipListener);
		mIcon.addListener(SWT.MouseExit, tooltipListener);
		mIcon.addListener(SWT.MouseDown, tooltipListener);
				
		
		// CallControl receives this composite both as its SWT parent and as a second argument. It
		// stays hidden until the first call is added.
		mCallControl = new CallControl(this, this, SWT.NO_REDRAW_RESIZE, mCallControlBinding, mApplication);
		mCallControl.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		setCallControlVisible(false);
		
		// The parent is laid out so the new children get their sizes.
		getParent().layout();
		
		mInstrumenter.setId(mIcon, BotID.BLF_LABEL);
		mInstrumenter.setId(mName, BotID.NAME_LABEL);
		mInstrumenter.setId(mProfile, BotID.PROFILE_LABEL);
		
	}
	
	/**
	 * This is the menu that a click on the profile area opens.
	 */
	public void setMenu(Menu menu)
	{
	    mProfile.setMenu(menu);
	}
	
	/**
	 * Uses asyncExec, so any thread can call this without waiting for the UI thread.
	 */
	public void setName(final String name) {
	    UI.asyncExec(new UI.UIRunnable(mName) {
            
            @Override
            public void run()
            {
                mName.setText(name);
            }
        });
	}
	
	/**
	 * Stores the profile for later operator-note pushes. The label texts themselves are taken from
	 * mContactAdapter, not from this object.
	 */
	public void setProfile(Profile profile) {
		mCurrentProfileRef.set(profile);
		updateExtensionInformation();
		updateStateIcon();
	}
	
	
	
	/**
	 * getAndSet(null) makes the restore happen only once: when both focusLost and mDisplayFilter
	 * call this, the second call does nothing.
	 */
	private void focusOnLastControl()
    {
        Control focusControl = mRestoreFocusControl.getAndSet( null );
        if ( focusControl != null && !focusControl.isDisposed() )
            focusControl.setFocus();
    }
	
	/**
	 * The contact for the current caller. It is filled by updateCallerId's lookup and cleared only
	 * when the last call ends; while it is set, updateCallerId skips the lookup.
	 */
	private final AtomicReference<ContactDTO> mContactCache = new AtomicReference<ContactDTO>();
	private final AtomicReference<String> mCallerTextAbove = new AtomicReference<String>("");
	private final AtomicReference<String> mCallerTextBelow = new AtomicReference<String>("");
	/**
	 * An empty value means the "Wanted" line has not been built yet. updateCallInfo fills it at
	 * most once until updateCallerId or the end of the last call clears it.
	 */
	private final AtomicReference<String> mCallerWanted = new AtomicReference<String>("");
	private Runnable mAnswerRunnable, mHangupRunnable;
	private Color mOperatorNoteLightForeground;
	private Color mOperatorNoteDarkForeground;
	private AtomicReference<Control> mRestoreFocusControl;
	
	/**
	 * Builds the top, bottom and "Wanted" caller texts for a call, pushes them to CallControl and
	 * the notification, then updates the answered and toggle state.
	 */
	private void updateCallInfo(Call call) {
		final String number = call.getCallerId();
		// The own number may be null when the adapter has no extension; it is passed through to
		// the presentation helper either way.
		final String myNumber = mContactAdapter.getExtension() != null ? mContactAdapter.getExtension().getAnumber(): null;
        final String sanitized = Utils.getPresentationOfRoutingNumber(number, myNumber);
		final long starttime = call.getStarttime();
		
		final ContactDTO contact = mContactCache.get();
		
		String queueText = null;
			
        // Queue text prefers a non-empty queue description, then the queue's number, then the bare
        // label, giving for example "<queue label>: <description>".
        if ( call.isQueueCall() )
        {
            if (  call.getQueue() != null && call.getQueue().getDescription() != null && call.getQueue().getDescription().length() > 0  )
                queueText = TEXT_CALL_FROM_QUEUE + ": " + call.getQueue().getDescription();
            else
            	if (  call.getQueue() != null )
            		queueText = TEXT_CALL_FROM_QUEUE + ": " + call.getQueue().getAnumber();
            	else
            		queueText = TEXT_CALL_FROM_QUEUE;
        }
		
		// With a number: a found contact's display name goes on top and the number below, with the
		// queue text in parentheses when present. Without a contact, the number goes on top and
		// only the queue text, if any, goes below.
		if (number != null)
		{
			if (contact != null)
			{
				final String displayName = ContactDirectory2.getDisplayName(contact, true);
				mCallerTextAbove.set(displayName != null ? displayName : ""); 
			}
			else
			{
			    mCallerTextAbove.set(sanitized);
			}
			
			// When the top line already shows the number, it is not repeated below. A null display
			// name leaves the top empty, which differs from the number, so the number moves below.
			if (!mCallerTextAbove.get().equals(sanitized))
			{
			    if (queueText != null)
			        mCallerTextBelow.set(sanitized + " (" + queueText + ")");
			    else
			        mCallerTextBelow.set(sanitized);
			}
			else
			{
			    if (queueText != null)
			        mCallerTextBelow.set(queueText);
			}
		}
		else if (call.localIsMex())
		{
		    mCallerTextAbove.set(TEXT_CALL_ON_MEX);
		}
        else if (call.isQueueCall())
        {
            mCallerTextAbove.set(queueText);
        }
		else
		{
			mCallerTextAbove.set(sanitized);
		}
		
		if (number != null) {
		    mCallControl.activateNumberLookupIcon(number);
		} else {
		    mCallControl.deactivateNumberLookupIcon();
		}

        final String rdnis;
        if (call.isQueueCall() && !call.isPicked())
        {
            // queue call not yet picked: use the original rdnis
            rdnis = Utils.trimToNull(call.getOriginalRdnis());
        }
        else
        {
            rdnis = Utils.trimToNull(call.getRdnis());
        }
            
		// Runs only the first time for a call. The number-only "Wanted" text is shown at once, and
		// the lookup may later replace it with "Wanted: <name> (<number>)".
		if (rdnis != null && (mCallerWanted.get().length() == 0) )
		{
            final String presentationOfRdnis = Utils.getPresentationOfRoutingNumber(rdnis, myNumber);
			mCallerWanted.set(I18nString.Wanted.toString() + ": " + presentationOfRdnis);
			mContactDirectory2.lookupAsync(rdnis, new ContactDirectory2.LookupCallable()
            {                
                @Override
                public void onResult(List<ContactDTO> contacts)
                {
                    final ContactDTO contact = contacts.isEmpty() ? null : contacts.get(0);
                    final String displayName = ContactDirectory2.getDisplayName(contact, true);
                    
                    if (displayName != null)                   
                        mCallerWanted.set(I18nString.Wanted.toString() + ": " + displayName + " ("+presentationOfRdnis+")");             
                    
                    // The callback can run after later updates, so it reads the current texts and
                    // reuses the start time captured for this call.
                    mCallControl.updateCallInfo(mCallerTextAbove.get(), mCallerTextBelow.get(), mCallerWanted.get(), starttime);
                }
                

            });
		}
        // Pushes the texts right away, without waiting for the lookup.
        mCallControl.updateCallInfo(mCallerTextAbove.get(), mCallerTextBelow.get(), mCallerWanted.get(), starttime);
        
        // A notification is created or updated only for connected, incoming, unlinked calls. Any
        // answer action deferred by activateSoftphoneAnswerControl is attached here, once.
        if (call.getState() == CallState.CONNECTED && call.getDirection() == Call.Direction.IN && !call.isLinked() ) {
            NotificationService.CallNotification cn = getCallNotification(true);
            if (cn != null) {
            cn.setTexts(mCallerTextAbove.get(), mCallerTextBelow.get());
            if (mPendingAnswerButton.getAndSet(false))
                cn.setAnswerRunnable(mAnswerRunnable);
            }
        }
        
        // Once linked, the call counts as answered, and the toggle button is enabled only while
        // the call stays linked.
        if ( call.isLinked() )
            mCallControl.setHasAnswered();
        
        mCallControl.setToggleButtonEnabled(call.isLinked());
        
        reloadFromBinding();
	}
	/**
	 * Returns the current notification, or null. A new one is made only when createIfNonExisting
	 * is true and the binding allows call balloons, and every new one gets the hangup action.
	 */
	private NotificationService.CallNotification getCallNotification(boolean createIfNonExisting) {
        synchronized (mCallNotificationMutex) {
        	NotificationService.CallNotification callNotification = mCallNotification.get();
            if (callNotification == null && createIfNonExisting && mCallControlBinding.showCallInfoBalloon()) {
                callNotification = NotificationService.newCallNotification();
                callNotification.setHangupRunnable(mHangupRunnable);
                mCallNotification.set(callNotification);
            }
            return callNotification;
        }
    }
    /**
     * Detaches the notification under the mutex before clearing it, so the next
     * getCallNotification(true) builds a fresh one.
     */
    private void clearCallNotification() {
        synchronized (mCallNotificationMutex) {
            NotificationService.CallNotification cn = mCallNotification.getAndSet(null);
            if (cn != null)
                cn.clear();
        }
    }
	
	/**
	 * CallControl is reset on the calling thread before hiding. syncExec then sets exclude so the
	 * hidden control takes no space, and relayouts the parent.
	 */
	public void setCallControlVisible(final boolean visible) {
        LOG.info("Setting call control visible: " + visible);
	    if (!visible)
	        mCallControl.reset();
	    UI.syncExec(new UI.UIRunnable(this, mCallControl) {
            
            @Override
            public void run()
            {

                ((GridData)mCallControl.getLayoutData()).exclude = !visible;
                mCallControl.setVisible(visible);
                getParent().layout();
            }
        });
	}
	
	/**
	 * Runs on the worker thread started in focusLost. It does nothing before setProfile has
	 * supplied a profile, and a failed update is only logged.
	 */
	private void pushOperatorNoteChange(final String operatornote)
	{
		final Profile profile = mCurrentProfileRef.get();
		if (profile != null) 
		{
			Profile.Activation activation = new Profile.Activation(profile);
			activation.setOperatorNote(operatornote);
			if (!mActionBinding.updateProfile(activation))
				LOG.error("Unable to update operator note");
		}
	}
	
	/**
	 * Reads the status and note from the adapter on the caller's thread, then applies them on the
	 * UI thread. A null status leaves the profile label unchanged, and an empty note shows the
	 * placeholder in the light color.
	 */
	private void updateExtensionInformation() {
		final String profile = mContactAdapter.getCurrentProfileStatus();
		final String operatornote = mContactAdapter.getCurrentOperatorMessage();
		
		UI.syncExec(new UI.UIRunnable(mProfile, mOperatorNote) {
			
			@Override
			public void run() {
                
				if (profile != null)
				{
	                mProfile.setText(profile);
	                mProfile.getParent().layout();
				}
                
                if (operatornote != null && operatornote.length() > 0)
                {
                    mOperatorNote.setText(operatornote);
                    mOperatorNote.setForeground( mOperatorNoteDarkForeground );
                }
                else
                {
                    mOperatorNote.setText(I18nString.Empty_operator_note.toString());
                    mOperatorNote.setForeground( mOperatorNoteLightForeground );
                }
                    
                // The tooltip content is rebuilt whenever the profile or note changes.
                mInfoTooltip.populate(mContactAdapter);
            }

		});
		
	}
	
	/**
	 * Maps the current state to an image. Any other value, including null, falls through to the
	 * available image.
	 */
	private void updateStateIcon() {
		UI.syncExec(new UI.UIRunnable(mIcon) {
			
			@Override
			public void run() {
				Image image;
				if (mCurrentState == ExtensionState.UNKNOWN)
					image = ResourceHolder.Images.UNKNOWN_GRAY_LARGE.getImage();
				else if (mCurrentState == ExtensionState.BUSY)
					image = ResourceHolder.Images.STATUS_BUSY_LARGE.getImage();
				else if (mCurrentState == ExtensionState.RINGING)
					image = ResourceHolder.Images.STATUS_RINGING_LARGE.getImage();
				else if (mCurrentState == ExtensionState.UNVAILABLE)
					image = ResourceHolder.Images.STATUS_UNAVAILABLE_LARGE.getImage();
				else
					image = ResourceHolder.Images.STATUS_AVAILABLE_LARGE.getImage();
				mIcon.setImage(image);
			}
		});
	}
	
	public void reloadFromBinding() {
	    mCallControl.reloadFromBinding();
	}
	
    /**
     * Calls in arrival order. The head is the call shown, and every access synchronizes on the
     * list itself.
     */
    private final List<Call> mCalls;

    private Application mApplication;
	

    /**
     * With the tracker connection lost, the state is unknown until onReconnect reads it again.
     */
    @Override
	public void onDisconnect(ExtensionTracker extensionTracker) {
		mCurrentState = ExtensionState.UNKNOWN;
		updateStateIcon();
	}

	@Override
	public void onReconnect(ExtensionTracker extensionTracker) {
		mCurrentState = extensionTracker.getCurrentState();
		updateStateIcon();
	}
	
	/**
	 * Clears the caller texts so updateCallInfo rebuilds them, including the "Wanted" line. A
	 * contact lookup runs only when there is a number and no cached contact; otherwise the call is
	 * redrawn at once.
	 */
	private void updateCallerId(final Call call)
	{
	    final String number = IdaUtility.sanitizeNumber(call.getCallerId());
        
        mCallerTextAbove.set("");
        mCallerTextBelow.set("");
        mCallerWanted.set("");
        
        final ContactDTO contact = mContactCache.get();
        
        if (number != null)
            mActionBinding.lookupContactAdapter(number);
        
        if (number != null && contact == null)
        {
            mContactDirectory2.lookupAsync(number, new ContactDirectory2.LookupCallable()
            {
                
                @Override
                public void onResult(List<ContactDTO> contacts)
                {
                    // The first match becomes the cached contact, and a null value is stored when
                    // nothing is found.
                    final ContactDTO contact = contacts.isEmpty() ? null : contacts.get(0);
                    mContactCache.set(contact);
                    
                    updateCallInfo(call);
                    
                    final NotificationService.CallNotification callNotification = getCallNotification(false);
                    if (callNotification != null) {
                    	// retrieveAvatar returns an image straight away, and the callback replaces
                    	// it later if a non-null image arrives. A missing contact or key gives the
                    	// unknown-contact image.
                    	if (contact != null && contact.getKey() != null)
                    		callNotification.setAvatar(mContactAvatarCache.retrieveAvatar(contact.getKey(), new ContactAvatarCache.AvatarCallback() {
                                
                                @Override
                                public void onAvatar(Image image)
                                {
                                    if (image != null)
                                        callNotification.setAvatar(image);
                                }
                            }, contact.getAvatarResource() != null));
                    	else
                    		callNotification.setAvatar(ResourceHolder.Images.UNKNOWN_CONTACT.getImage());

                        // Lets the notification open this contact through the action binding.
                        callNotification.setContactRunnable(new Runnable() {
                        	@Override
                        	public void run() {
                        		mActionBinding.showContact(ContactDirectory2.wrapContactDTOinContact(contact));
                        	}
                        });
                    }
                }
                
            });
        }
        else
        {
            updateCallInfo(call);
        }
	}
	
	
	/**
	 * Incoming calls are ignored while an outgoing call is pending. The first call shows and draws
	 * CallControl; later calls queue behind it.
	 */
	void addCall(final Call call)
	{
	    if (isIncomingOnPendingOutgoingCall(call))
	    {
	        LOG.info("Not showing incoming call because we are waiting for an outgoing call to start");
	        return;
	    }
	    
	    synchronized ( mCalls )
        {
            mCalls.add(call);
            LOG.info("Adding " + call);
            if ( mCalls.size() == 1 )
            {
                setCallControlVisible(true);
                updateCallInfo(call);
            }
        }
        // Each handler compares the event's call against the head of mCalls and redraws only for
        // that head.
        call.addListener(new CallListenerAdapter() {
            
            @Override
            public void onNewCallerId(Call call)
            {
                synchronized(mCalls)
                {
                    final Call firstCall = mCalls.get(0);
                    LOG.debug("onNewCallerId: callState = " + call.getState() + ", is current call: " + (call == firstCall));
                    if (call == firstCall)
                        updateCallerId(call);
                }
            }
            
            @Override
            public void onNewCallState(Call call, CallState newState, CallState oldState)
            {
                synchronized ( mCalls )
                {
                    final Call firstCall = mCalls.get( 0 );
                    LOG.debug( "onNewCallState: callState = " + call.getState() + ", is current call: " + ( call == firstCall ) );
                    
                    // On FINISHED the call is removed. If none remain, caller state and the
                    // notification are cleared and the control is hidden. Otherwise, for calls [A,
                    // B] where A ends, firstCall was A, so B is drawn; if B ends instead, nothing
                    // is redrawn.
                    if ( newState == CallState.FINISHED )
                    {
                        mCalls.remove( call );
                        LOG.debug( "Number of calls after removing current call: " + mCalls.size() );
                        if ( mCalls.isEmpty() )
                        {
                            mContactCache.set( null );
                            mCallerTextAbove.set("");
                            mCallerTextBelow.set("");
                            mCallerWanted.set("");
                            
                            clearCallNotification();
                            setCallControlVisible( false );
                            
                            return;
                        }
                    }
                    
                    if ( call == firstCall )
                        updateCallInfo(mCalls.get(0));
                }
            }
            @Override
            public void onLink(Call call)
            {
                synchronized ( mCalls )
                {
                    final Call firstCall = mCalls.get(0);
                    LOG.debug("onLink: callState = " + call.getState() + ", is current call: " + (call == firstCall));
                    // The notification is cleared first, and the redraw does not recreate it
                    // because a linked call is excluded there.
                    if (call == firstCall) {
                        clearCallNotification();
                        updateCallInfo(call);
                    }
                }
            }
            @Override
            public void onUnlink(Call call)
            {
                synchronized ( mCalls )
                {
                    final Call firstCall = mCalls.get( 0 );
                    LOG.debug( "onUnlink: callState = " + call.getState() + ", is current call: " + ( call == firstCall ) );
                    // Clearing runs after the redraw, so a notification that the redraw created or
                    // updated is removed too.
                    if ( call == firstCall )
                    {
                        updateCallInfo(call);
                        
                        clearCallNotification();
                    }
                }

            }
            @Override
            public void onQueueCallInfo( Call call )
            {
                synchronized ( mCalls )
                {
                    final Call firstCall = mCalls.get( 0 );
                    LOG.debug( "onQueueCallInfo: callState = " + call.getState() + ", is current call: " + ( call == firstCall ) );
                    
                    if ( call == firstCall )
                        updateCallInfo(call);
                }
            }
        });
	}
	/**
	 * Tracker entry point for new calls; all handling is in addCall.
	 */
	public void onNewCall(Call call) {
	    addCall(call);        
	}

	@Override
	public void onVoicemailChanged(ExtensionTracker extensionTracker) {
	}


	/**
	 * Profile and operator-note changes both refresh the same labels from the adapter.
	 */
	@Override
	public void onProfileUpdated(
			ExtensionTracker extensionTracker) {
		updateExtensionInformation();
	}

	@Override
	public void onOperatorNoteUpdated(
			ExtensionTracker extensionTracker) {
		updateExtensionInformation();
	}

    /**
     * Stores the new state and redraws the icon.
     */
    @Override
    public void onNewExtensionState(ExtensionState newState) {
        mCurrentState = newState;
        updateStateIcon();
    }
    
    /**
     * True only for incoming calls while the action binding reports an outgoing call being set up.
     */
    private boolean isIncomingOnPendingOutgoingCall(Call call)
    {
        return mActionBinding.hasPendingOutgoingCall() && call.getDirection() == Call.Direction.IN;
    }

    /**
     * One-shot handler: the first mouse-up anywhere, or the shell being deactivated, restores
     * focus and then removes itself from both places. It does nothing once the display is
     * disposed.
     */
    private final Listener mDisplayFilter = new Listener()
    {
       
        @Override
        public void handleEvent(Event event)
        {
            if (UI.isDisplayDisposed()) 
                return;
            focusOnLastControl();
            getDisplay().removeFilter(SWT.MouseUp, this);
            getShell().removeListener(SWT.Deactivate, this);
        }

    };

}
