/*
 * Shows who the next call is from, inside an SWT group: a contact badge for the caller, one for
 * the wanted (redirect) destination and one for the queue the call came through. Alongside these
 * it shows the queue's answer message and, in multi tenant mode, a customer description. Input
 * arrives through setQueueEntry or through return-call events on the event bus, and
 * updateComposite picks which source to show. setNextInLine then posts a UI-thread rebuild that
 * clears every badge, looks the contacts up in the directory, recreates the badges, refreshes the
 * accessibility text and lays the group out again. Directory events repeat this with the stored
 * queue entry so that the badges reflect refreshed contacts.
 */
package se.valtatix.lisa.mainview;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.gui.ViewableContactComposite;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.ReturnCallController;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;

/**
 * Also receives return-call events itself, because the constructor subscribes this instance on the
 * event bus.
 */
public class NextCallerComposite extends AccessibleComposite implements Application.ApplicationComponent, ReturnCallController.ReturnCallCallback
{
	private static final Logger logger = Logger.getLogger(NextCallerComposite.class);

	private final Composite mCallerComposite;
	private final Label mQueueLabel;
	private final Label mAnswerMessageLabel; // label which will indicate the presentation of the answermessage
	private final Label mAnswerMessage;
	private final Composite mQueueComposite;
	private final Label mNextCallerLabel;
	private final Label mRdnisLabel;
	private final Composite mRdnisComposite;
	private final Group mGroup;
	private final ViewableContactDirectory mContactDirectory;
	private final Lisa mLisa;
	/**
	 * Contacts currently shown; read by the getters and by updateAxMessage, and nulled by
	 * clearNextInLine except mQueueContact.
	 */
	private ViewableContact mCallerContact;
	private ViewableContact mRdnisContact;
	private ViewableContact mQueueContact;
	/**
	 * The two inputs: a stored transferred call always takes precedence over the queue entry in
	 * updateComposite.
	 */
	private QueueEntry mQueueEntry;
	private ReturnCallController.TransferedCall mTransferedCall;
	/**
	 * Caller id of the displayed call, kept only for the accessibility message.
	 */
	private String mCallerId;
	private final Label mInfoLabel;
	private final Label mInfoMessage;
	/**
	 * Proxy through which each queue entry that becomes next in line is announced to OnNextInLine
	 * listeners.
	 */
	private final OnNextInLine mOnNextInLineProxy;

	public static interface OnNextInLine {
		@EventBus.Callback
		public void onNextInline(QueueEntry queueEntry);
	}

	private final EventBus mEventBus;

	public NextCallerComposite(Lisa lisa, ViewableContactDirectory contactDirectory, Composite parent)
	{
		// The screen reader preference decides whether AccessibleComposite exposes the
		// accessibility name and message set below.
		super(parent, SWT.NONE,
				lisa.getComponent(LisaPreferenceStorage.class).useScreenReader);
		mLisa = lisa;
		mEventBus = mLisa.getEventBus();
		setLayout(new FillLayout());
		mContactDirectory = contactDirectory;
		mGroup = new Group(this, SWT.NONE);
		// Two equal columns filled row by row in creation order, so the order of the widget
		// constructions below decides where each one appears.
		mGroup.setLayout(new GridLayout(2, true));
	
		mNextCallerLabel = new Label(mGroup, SWT.NONE);
		mNextCallerLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
		// The first label's text is also the prefix of the accessibility message.
		mNextCallerLabel.setText(I18nString.Next_call.toString() + " [,]");
		mNextCallerLabel.setVisible(false);
		
		mRdnisLabel = new Label(mGroup, SWT.NONE);
		mRdnisLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
		mRdnisLabel.setText(I18nString.Wanted.toString());
		mRdnisLabel.setVisible(false);

		mCallerComposite = new Composite(mGroup, SWT.NONE);

		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.widthHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.x;
		gd.heightHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.y;
		mCallerComposite.setLayoutData(gd);

		mCallerComposite.setLayout(new FillLayout());
		
		mRdnisComposite = new Composite(mGroup, SWT.NONE);
		mRdnisComposite.setLayout(new FillLayout());
		GridData gd1 = new GridData();
		gd1.grabExcessHorizontalSpace = true;
		gd1.grabExcessVerticalSpace = true;
		gd1.horizontalAlignment = SWT.FILL;
		gd1.verticalAlignment = SWT.FILL;
		gd1.widthHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.x;
		gd1.heightHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.y;		
		mRdnisComposite.setLayoutData(gd1);
		
		mQueueLabel = new Label(mGroup, SWT.NONE);
		mQueueLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
		mQueueLabel.setText(I18nString.From_Queue.toString());
		mQueueLabel.setVisible(false);
		GridData gd2 = new GridData();
		gd2.grabExcessHorizontalSpace = true;
		gd2.grabExcessVerticalSpace = false;
		gd2.verticalAlignment = SWT.BEGINNING;
		mQueueLabel.setLayoutData(gd2);

		Composite infoLabelWrapper = new Composite(mGroup, SWT.NONE);
		
		mAnswerMessageLabel = new Label(infoLabelWrapper, SWT.NONE);
		mAnswerMessageLabel.setText(I18nString.Answer_Message.toString() + ":");
		mAnswerMessageLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
		mAnswerMessageLabel.setVisible(false);
		
		// Because infoLabelWrapper spans two rows in the right column, this badge lands in the
		// left column of the row below the queue label.
		mQueueComposite = new Composite(mGroup, SWT.NONE);
		mQueueComposite.setLayout(new FillLayout());
		GridData gd3b = new GridData();
		gd3b.grabExcessHorizontalSpace = true;
		gd3b.grabExcessVerticalSpace = true;
		gd3b.horizontalAlignment = SWT.FILL;
		gd3b.verticalAlignment = SWT.FILL;
		gd3b.widthHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.x;
		gd3b.heightHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.y;		
		mQueueComposite.setLayoutData(gd3b);

		// One column, so the answer label, answer text and, in multi tenant mode, the info label
		// and text stack vertically.
		infoLabelWrapper.setLayout(new GridLayout(1, false));
		GridData g5 = new GridData();
		g5.verticalIndent = 0;
		g5.horizontalAlignment = SWT.FILL;
		g5.grabExcessHorizontalSpace = true;
		g5.verticalAlignment = SWT.BEGINNING;
		// Spans two rows so the wrapper sits beside both the queue label and the queue badge.
		g5.verticalSpan = 2;
		infoLabelWrapper.setLayoutData(g5);
		
		mAnswerMessage = new Label(infoLabelWrapper, SWT.WRAP);

		GridData g6 = new GridData();
		g6.horizontalAlignment = SWT.FILL;
		g6.grabExcessHorizontalSpace = true;
		g6.verticalAlignment = SWT.BEGINNING;
		g6.horizontalIndent = 5;
		mAnswerMessage.setLayoutData(g6);

		mAnswerMessage.setFont(ResourceHolder.Fonts.STANDARD_ITALIC.getFont());
		
		// Only show information in multi tenant mode.
		if(lisa.getRuntimeConfig().multiTenantMode.get()) {
			// When not in multi tenant mode both info fields stay null, and every later use checks
			// for that.
			mInfoLabel = new Label(infoLabelWrapper, SWT.WRAP);
			GridData g7 = new GridData();
			g7.verticalAlignment = SWT.BEGINNING;
			mInfoLabel.setLayoutData(g7);
			mInfoLabel.setText(I18nString.Information.toString() + ":");
			mInfoLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY.getFont());
			mInfoLabel.setVisible(false);

			mInfoMessage = new Label(infoLabelWrapper, SWT.WRAP);
			GridData g8 = new GridData();
			g8.grabExcessHorizontalSpace = false;
			g8.verticalAlignment = SWT.BEGINNING;
			// A fixed size lets long descriptions wrap; setInfoMessage also puts the full text in
			// the tooltip.
			g8.widthHint = 250;
			g8.heightHint = 100;
			g8.horizontalIndent = 5;
			mInfoMessage.setLayoutData(g8);

			mInfoMessage.setFont(ResourceHolder.Fonts.STANDARD_ITALIC.getFont());
		} else {
			mInfoLabel = null;
			mInfoMessage = null;
		}

		setAxName(I18nString.Next_call.toString());
		updateAxMessage();
		
		mOnNextInLineProxy = lisa.getProxy(OnNextInLine.class);
		
		mEventBus.subscribe(ViewableContactDirectory.OnDirectoryRefreshed.class, mOnDirectoryRefreshed);
		mEventBus.subscribe(ViewableContactDirectory.OnNewVirtualContact.class, mOnNewVirtualContact);
		mEventBus.subscribe(ViewableContactDirectory.OnViewableContactDirectoryReady.class, mOnViewableContactDirectoryReady);
		// Return-call events reach onNewReturnCall; releaseApplicationResources removes this
		// subscription along with the directory ones above.
		mEventBus.subscribe(ReturnCallController.ReturnCallCallback.class, this);
	}
	
	/**
	 * Builds a single line from the shown state: the next-caller label text plus the caller name,
	 * then caller id, queue name and wanted contact when each is known. With no caller contact the
	 * message is empty.
	 */
	private void updateAxMessage()
	{
		String message;
		if(mCallerContact == null)
		{
			message = "";
		}
		else {
			message = mNextCallerLabel.getText() + mCallerContact.getDisplayName();
			if(mCallerId != null) {
			   message += ", " + I18nString.Callerid.toString() + ": " + mCallerId;
			}
			if(mQueueEntry != null && mQueueContact != null)
			{
				message += ", " + I18nString.From_Queue.toString() + mQueueContact.getDisplayName();
			}
			if(mRdnisContact != null)
			{
				message += ", " + mRdnisLabel.getText() + mRdnisContact.getDisplayName();
			}
		}
		
		setAxMessage(message);		
	}

	/**
	 * A null entry clears the display, unless a transferred call is stored.
	 */
	public void setQueueEntry(QueueEntry queueEntry)
	{
		mQueueEntry = queueEntry;
		updateComposite();
	}

	public void setCallback(se.valtatix.tdp.ReturnCallController.TransferedCall transferedCall) {
		mTransferedCall = transferedCall;
		updateComposite();
	}

	/**
	 * A stored transferred call wins over the queue entry; with neither, the display is cleared on
	 * the UI thread.
	 */
	private void updateComposite()
	{
		String callerId = null;
		Queue queue = null;
		String rdnis = null;
		boolean isCallback = false;
		
		if(mTransferedCall != null) {
			callerId = mTransferedCall.getCaller();
			rdnis = mTransferedCall.getRedirectDestination();
			isCallback = true;
			logger.info("Setting next in queue to: " + mTransferedCall);
			// For callbacks the queue stays null, so no queue badge is shown.
			setNextInLine(callerId, rdnis, queue, isCallback);
		} else if(mQueueEntry != null) {
			callerId = Utils.getCallerId(mQueueEntry);
			queue = mQueueEntry.getQueue();
			rdnis = mQueueEntry.getRDNIS();
			logger.info("Setting next in queue to: " + mQueueEntry);
			setNextInLine(callerId, rdnis, queue, isCallback);
			// Listeners are told synchronously, while the widgets are updated later on the UI
			// thread.
			mOnNextInLineProxy.onNextInline(mQueueEntry);
		} else {
			UI.asyncExec(new UI.UIRunnable(this, mCallerComposite) {
				@Override
				public void run() {
					clearNextInLine();
				}
			});
		}
	}

	/**
	 * Everything runs in one UI-thread task so the clear, the lookups and the badge creation
	 * happen together in order.
	 */
	private void setNextInLine(final String callerId, final String rdnis, final Queue queue, final boolean isCallback) {
		UI.asyncExec(new UI.UIRunnable(mGroup, mCallerComposite, mQueueComposite,mQueueLabel, mRdnisLabel) {
			@Override
			public void run() {
				// Each call below creates new ViewableContactComposite children, so old badges
				// must be disposed first or they would pile up.
				clearNextInLine();
				// Get the caller contact from the directory
				ViewableContact callerContact = mContactDirectory.getBestCallerContact(rdnis, queue, callerId);
				setNextInLineCallerContact(callerContact, callerId, isCallback);
				setNextInLineQueue(queue);
				setRdnisContact(rdnis, isCallback);
				updateAxMessage();
				// Layout is posted again so it runs after the badges created above exist.
				triggerLayout();
			}
		});
	}

	/**
	 * Creates the caller badge and switches the label between the callback and next-call texts;
	 * the label text then also feeds updateAxMessage.
	 */
	private void setNextInLineCallerContact(final ViewableContact callerContact, final String callerid, final boolean isCallback) {
		mCallerContact = callerContact;
	    new ViewableContactComposite(mCallerComposite, SWT.NONE, mCallerContact, callerid, mLisa);

	    if(isCallback) {
	       mNextCallerLabel.setText(I18nString.Callback.toString() + " [,]");
	    } else {
		   mNextCallerLabel.setText(I18nString.Next_call.toString() + " [,]");
	    }

		mCallerComposite.setVisible(true);
		mNextCallerLabel.setVisible(true);

		// Store callerid for the accessibility message
		mCallerId = callerid;
	}

	/**
	 * Nothing is shown when there is no queue or the directory has no contact for it.
	 */
	private void setNextInLineQueue(final Queue queue) {
		mQueueContact = null;
		if(queue != null) {
			ViewableContact queueContact =  mContactDirectory.getQueueContact(queue);
			if(queueContact != null) {
				setNextQueueContact(queueContact);
				setInfoMessage(queueContact);
			}
		}
	}

	private void setInfoMessage(ViewableContact queueContact) {
			// The information message only exists in multi tenant mode
			if(mInfoMessage != null) {
				// A missing description leaves the info label and text hidden.
				String desc = queueContact.getValueForColumn(Contact.CommonFields.CUSTOMER_DESCRIPTION,null);
				if(desc != null) {
					// SWT labels treat an ampersand as a mnemonic marker, so the text is escaped
					// to show literally.
					mInfoMessage.setText(UIHelper.escapeAmpersand(desc));
					// Also set as tooltip, since long text may not fit the label
					mInfoMessage.setToolTipText(UIHelper.escapeAmpersand(desc));
					mInfoMessage.setVisible(true);
					mInfoLabel.setVisible(true);
				}
			}
	}

	/**
	 * The answer message widgets only become visible when the queue contact has an answer message
	 * value.
	 */
	private void setNextQueueContact(final ViewableContact queueContact) {

			mQueueLabel.setVisible(true);
			mQueueContact = queueContact;
			
			new ViewableContactComposite(mQueueComposite, SWT.NONE, queueContact, mLisa);
		
			// Show the answer message only if there is anything to show
			String answerMessage = queueContact.getValueForColumn(
					Contact.CommonFields.ANSWERMESSAGE, null);
			
			// Show all controls and set the text that is to be shown in the correct format.
			if (answerMessage != null) {
					mAnswerMessageLabel.setVisible(true);
					mAnswerMessage.setVisible(true);
					mAnswerMessage.setText(UIHelper.escapeAmpersand(answerMessage));
			}
			
			mQueueComposite.setVisible(true);
	}
	
	/**
	 * Label choice: a callback gets the callback-from text, an unknown contact gets plain Wanted,
	 * and any other contact gets the Wanted text with its suffix.
	 */
	private void setRdnisContact(String rdnis, boolean isCallback) {
		if(rdnis != null)
		{
			logger.debug("setRdnisContact(" + rdnis + ")");
			// The directory may return null, in which case the wanted label and badge stay hidden.
			mRdnisContact =  mContactDirectory.getRdnisContact(rdnis);
			if(mRdnisContact != null) {
				String rdnisPresentation;
				if(isCallback) {
					rdnisPresentation = I18nString.Callback_from + ":";
				} else {
					if(mRdnisContact instanceof ViewableContactUnknown) {
						rdnisPresentation = I18nString.Wanted.toString() + ":";
					} else {
						rdnisPresentation = I18nString.Wanted.toString() + "[F8]:";
					}
				}
				setNextInLineRdnis(mRdnisContact, rdnisPresentation);
			}
		}
	}

   /**
    * Recursive layout of the group and all its descendants, posted to the UI thread.
    */
   void triggerLayout() {
		UI.asyncExec(new UI.UIRunnable(mGroup) {

			@Override
			public void run() {
				mGroup.layout(true, true);
			}
        });
   }

	public ViewableContact getNextInLineRdnis() {
		return mRdnisContact;
	}
	
	private void setNextInLineRdnis(final ViewableContact contact, String rdnisPresentation)
	{
		mRdnisLabel.setText(rdnisPresentation);
		mRdnisLabel.setVisible(true);
		new ViewableContactComposite(mRdnisComposite, SWT.NONE, contact, mLisa);
	}

	/**
	 * Must run on the UI thread because it disposes widgets. It empties the three badge
	 * composites, hides every optional label and resets the shown state. mQueueEntry,
	 * mTransferedCall and mQueueContact are left unchanged.
	 */
	private void clearNextInLine()
	{
		logger.info("Clearing next in queue");
		Control[] children = mCallerComposite.getChildren();
		for (Control control : children)
		{
			control.dispose();
		}
		children = mQueueComposite.getChildren();
		for (Control control : children)
		{
			control.dispose();
		}
		mQueueLabel.setVisible(false);
		mRdnisLabel.setVisible(false);

		children = mRdnisComposite.getChildren(); 
		for (Control control: children) {
			control.dispose();
		}
		
		// Only relays out the group's direct children; setNextInLine follows up with the recursive
		// triggerLayout.
		mGroup.layout(true);
		mRdnisContact = null;
		mAnswerMessageLabel.setVisible(false);
		mAnswerMessage.setVisible(false);
		mNextCallerLabel.setVisible(false);
		mCallerContact = null;
		mCallerId = null;
		
		if(mInfoLabel != null) {
			mInfoLabel.setVisible(false);
		}

		if(mInfoMessage != null) {
			mInfoMessage.setVisible(false);
			mInfoMessage.setText("");
		}

		// Leaves an empty accessibility message, since mCallerContact is now null.
		updateAxMessage();
	}

	public Group getGroup()
	{
		return mGroup;
	}

	public ViewableContact getRdnisContact() {
		return mRdnisContact;
	}

	public ViewableContact getCallerContact() {
		return mCallerContact;
	}

	public ViewableContact getQueueContact() {
		return mQueueContact;
	}

	public String getCallerId() {
		// Derived from the queue entry, not from mCallerId, so it returns null when only a
		// transferred call is shown.
		return mQueueEntry != null ? Utils.getCallerId(mQueueEntry) : null;
	}

	/**
	 * Redisplays the stored queue entry once the directory can resolve contacts.
	 */
	private final ViewableContactDirectory.OnViewableContactDirectoryReady mOnViewableContactDirectoryReady = new ViewableContactDirectory.OnViewableContactDirectoryReady() {

		@Override
		public void onViewableContactDirectoryReady(ViewableContactDirectory directory) {
			if (mQueueEntry != null) {
				setQueueEntry(mQueueEntry);
			}

		}
	};

	private final ViewableContactDirectory.OnDirectoryRefreshed mOnDirectoryRefreshed = new ViewableContactDirectory.OnDirectoryRefreshed() {

		@Override
		public void onDirectoryRefreshed() {
			// Runs even when mQueueEntry is null, which leads updateComposite to the transferred
			// call or to a clear.
			setQueueEntry(mQueueEntry);
		}
	};

	/**
	 * A new virtual contact may match the caller, queue or wanted number, so the stored entry is
	 * redisplayed.
	 */
	private final ViewableContactDirectory.OnNewVirtualContact mOnNewVirtualContact = new ViewableContactDirectory.OnNewVirtualContact() {

		@Override
		public void onNewVirtualContact(ViewableContact newVirtualContact) {

			if (mQueueEntry != null) {
				setQueueEntry(mQueueEntry);
			}

		}

	};

	@Override
	public void releaseApplicationResources() {
		mEventBus.unsubscribe(ReturnCallController.ReturnCallCallback.class, this);
		mEventBus.unsubscribe(ViewableContactDirectory.OnDirectoryRefreshed.class, mOnDirectoryRefreshed);
		mEventBus.unsubscribe(ViewableContactDirectory.OnNewVirtualContact.class, mOnNewVirtualContact);
		mEventBus.unsubscribe(ViewableContactDirectory.OnViewableContactDirectoryReady.class, mOnViewableContactDirectoryReady);
	}

	@Override
	public boolean hasApplicationResources() {
		return false;
	}

	@Override
	public void onNewReturnCall(ReturnCallController.TransferedCall call) {
		setCallback(call);
	}

	@Override
	public void onTransferedCallListUpdated(List<ReturnCallController.TransferedCall> transferedCallList) {
	}

	@Override
	public void onTransferedCallPickedUp(ReturnCallController.TransferedCall call) {
	}

}
