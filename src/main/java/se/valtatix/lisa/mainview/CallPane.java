/*
 * Builds the call control area as a two-column grid: two parking-spot groups on top, the incoming
 * and outgoing line panes below, and a row of five buttons spanning both columns. It tracks the
 * current incoming and outgoing CallData, which are set from event-bus notifications of new calls
 * and cleared when a tracked call reaches FINISHED. Every change is applied on the UI thread and
 * then button enablement is recomputed from the extension tracker's canActivate and canBridge
 * answers. A button press disables that button at once and then either asks the tracker to
 * activate or bridge, or hangs up the tracked call; the button is enabled again only when a later
 * event triggers another refresh.
 */
package se.valtatix.lisa.mainview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.CallData;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.UI;
import se.valtatix.topclient.facade.Bridger;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.EventbusCallbacks;

public class CallPane extends Composite {
    /**
     * Identifiers attached to the five buttons through BotInstrumenter.setId, so an instrumented
     * UI test can find each button.
     */
    public enum BotID implements BotInstrumenter.SWTBotID {
        HANGUP_INCOMING,
        HANGUP_OUTGOING,
        TOGGLE_INCOMING,
        TOGGLE_OUTGOING,
        TRANSFER,
    }

    /**
     * Written only inside UI-thread runnables from setIncomingCall and setOutgoingCall; null means
     * no call on that line, which disables that line's hangup and activate buttons.
     */
    private CallData mIncomingCall;
    private CallData mOutgoingCall;

    private final Button mHangupIncoming;
    private final Button mToggleIncoming;
    private final Button mToggleOutgoing;
    private final Button mHangupOutgoing;
    private final Button mTransfer;
    /**
     * Decides whether activating and bridging are allowed, and performs activateLeft,
     * activateRight and bridge for the button handlers.
     */
    private final LisaExtensionTracker mCallHandler;
    private final LineComposite mLineInComposite, mLineOutComposite;
    private final ParkingSpotGroup mParkingSpotGroup1, mParkingSpotGroup2;

    /**
     * Call pane containing two parking spots, the incoming and outgoing lines and the
     * buttons for hanging up, activating and transferring calls.
     *
     * @param application
     * @param parent
     * @param style
     * @param callHandler
     */
    public CallPane(final Lisa application, Composite parent, int style, final LisaExtensionTracker callHandler) {
        super(parent, style);
        mCallHandler = callHandler;
        // Two equal-width columns; children fill cells in creation order, so the parking groups
        // take the first row, the line panes the second and the button wrapper, spanning two, the
        // third.
        GridLayout layout = new GridLayout(2, true);
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        setLayout(layout);

        mParkingSpotGroup1 = new ParkingSpotGroup(application, this, SWT.NONE, 1);
        mParkingSpotGroup1.setLabel(I18nString.Parking.toString() + " 1 [F5]");
        // Grabs horizontal space but not vertical, so the line panes below, which grab both,
        // receive all extra height.
        GridData group1Data = new GridData(SWT.FILL, SWT.FILL, true, false);
        mParkingSpotGroup1.setLayoutData(group1Data);
        mParkingSpotGroup2 = new ParkingSpotGroup(application, this, SWT.NONE, 2);
        mParkingSpotGroup2.setLabel(I18nString.Parking.toString() + " 2 [F6]");
        GridData group2Data = new GridData(SWT.FILL, SWT.FILL, true, false);
        mParkingSpotGroup2.setLayoutData(group2Data);

        mLineInComposite = new LineComposite(application, this, SWT.NONE, true);
        mLineInComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        mLineOutComposite = new LineComposite(application, this, SWT.NONE, false);
        mLineOutComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The instrumenter is looked up from the shell, so this pane must already be parented
        // inside one.
        final BotInstrumenter botInstrumenter = BotInstrumenter.getInstrumenter(getShell());

        final Composite buttonWrapper = new Composite(this, SWT.NONE);
        GridData wrapperData = new GridData();
        wrapperData.horizontalSpan = 2;
        wrapperData.horizontalAlignment = SWT.FILL;
        wrapperData.grabExcessHorizontalSpace = true;
        buttonWrapper.setLayoutData(wrapperData);
        // One column per button, in creation order: hangup incoming, activate incoming, transfer,
        // activate outgoing, hangup outgoing, keeping incoming controls on the left and outgoing
        // ones on the right.
        buttonWrapper.setLayout(new GridLayout(5, false));

        mHangupIncoming = new Button(buttonWrapper, SWT.PUSH);
        mHangupIncoming.setText(I18nString.Hangup.toString());
        // All buttons start disabled; only updateButtons enables them, once a call is tracked or
        // bridging becomes possible.
        mHangupIncoming.setEnabled(false);
        mHangupIncoming.setToolTipText(I18nString.Hangup_incoming_call.toString());
        botInstrumenter.setId(mHangupIncoming, BotID.HANGUP_INCOMING);
        GridData hangupIncomingData = new GridData();
        hangupIncomingData.horizontalAlignment = SWT.BEGINNING;
        mHangupIncoming.setLayoutData(hangupIncomingData);


        mToggleIncoming = new Button(buttonWrapper, SWT.PUSH);
        mToggleIncoming.setText(I18nString.Activate.toString());
        mToggleIncoming.setEnabled(false);
        mToggleIncoming.setToolTipText(I18nString.Activate_incoming_call.toString());
        botInstrumenter.setId(mToggleIncoming, BotID.TOGGLE_INCOMING);
        GridData toggleIncomingData = new GridData();
        toggleIncomingData.horizontalAlignment = SWT.BEGINNING;
        mToggleIncoming.setLayoutData(toggleIncomingData);


        mTransfer = new Button(buttonWrapper, SWT.PUSH);
        mTransfer.setText(I18nString.Transfer.toString());
        mTransfer.setEnabled(false);
        mTransfer.setToolTipText(I18nString.Connect_incoming_and_outgoing_call.toString());
        botInstrumenter.setId(mTransfer, BotID.TRANSFER);
        GridData transferData = new GridData();
        transferData.horizontalAlignment = GridData.CENTER;
        // Centred and grabbing the spare width, so transfer sits in the middle and pushes the
        // incoming buttons left and the outgoing hangup right.
        transferData.grabExcessHorizontalSpace = true;
        mTransfer.setLayoutData(transferData);

        mToggleOutgoing = new Button(buttonWrapper, SWT.PUSH);
        mToggleOutgoing.setText(I18nString.Activate.toString());
        mToggleOutgoing.setEnabled(false);
        mToggleOutgoing.setToolTipText(I18nString.Activate_outgoing_call.toString());
        botInstrumenter.setId(mToggleOutgoing, BotID.TOGGLE_OUTGOING);
        GridData toggleData = new GridData();
        toggleData.horizontalAlignment = SWT.BEGINNING;
        mToggleOutgoing.setLayoutData(toggleData);

        mHangupOutgoing = new Button(buttonWrapper, SWT.PUSH);
        botInstrumenter.setId(mHangupOutgoing, BotID.HANGUP_OUTGOING);
        mHangupOutgoing.setEnabled(false);
        GridData hangupOutgoingData = new GridData();
        hangupOutgoingData.horizontalAlignment = GridData.END;
        mHangupOutgoing.setLayoutData(hangupOutgoingData);
        mHangupOutgoing.setText(I18nString.Hangup.toString());

        mHangupOutgoing.setToolTipText(I18nString.Hangup_outgoing_call.toString());
        // The actions run on mouseDown rather than on selection. Disabling the button first blocks
        // a second press before the tracker's new state has been reflected by updateButtons.
        mToggleOutgoing.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent me) {
                mToggleOutgoing.setEnabled(false);
                // Outgoing maps to activateRight and incoming to activateLeft, matching the
                // incoming line in the left column and the outgoing line in the right.
                mCallHandler.activateRight();
            }
        });
        mToggleIncoming.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent me) {
                mToggleIncoming.setEnabled(false);
                mCallHandler.activateLeft();
            }
        });

        mHangupIncoming.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent me) {
                mHangupIncoming.setEnabled(false);
                // The field can already be null when a call finished before the deferred refresh
                // disabled this button, so hangup is skipped in that case.
                if (mIncomingCall != null)
                    mIncomingCall.getCall().hangup();
            }
        });
        mHangupOutgoing.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent me) {
                mHangupOutgoing.setEnabled(false);
                if (mOutgoingCall != null)
                    mOutgoingCall.getCall().hangup();
            }
        });
        mTransfer.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent me) {
                mTransfer.setEnabled(false);
                // Only a failed bridge is handled here: it is logged and the AlertListener proxy
                // on the event bus is told. Success needs no action because the resulting link and
                // state events refresh the buttons.
                Bridger.BridgeCallback cb = new Bridger.BridgeCallback() {
                    @Override
                    public void onCompleted(boolean successful) {
                        if (!successful) {
                            LoggerFactory.getLogger(CallPane.class).error("Failed to bridge channels. Alerting user.");
                            AlertListener alertListener = application.getEventBus().getProxy(AlertListener.class);
                            alertListener.bridgeFailed();
                        }
                    }
                };

                callHandler.bridge(cb);
            }
        });
        // The listener fields are initialised before the constructor body runs, so they are
        // non-null here; subscribing last means no event can arrive before all widgets exist.
        application.getEventBus().subscribe(EventbusCallbacks.OnLinkCallback.class, mLinkListener);
        application.getEventBus().subscribe(EventbusCallbacks.OnUnlinkCallback.class, mUnlinkListener);
        application.getEventBus().subscribe(LisaExtensionTracker.OnNewIncomingCall.class, mOnNewIncomingCall);
        application.getEventBus().subscribe(LisaExtensionTracker.OnNewOutgoingCall.class, mOnNewOutgoingCall);
        application.getEventBus().subscribe(EventbusCallbacks.OnNewCallStateCallback.class, mCallStateListener);
    }

    public Parkingspot getFirstParkingspot() {
        return mParkingSpotGroup1.getParkingSpot();
    }

    public Parkingspot getSecondParkingspot() {
        return mParkingSpotGroup2.getParkingSpot();
    }

    /**
     * Example: an incoming call with canActivate false leaves hangup enabled and activate
     * disabled; a null call disables both buttons whatever enableActivate says.
     */
    private void updateButtons(CallData callData, Button hangupButton, Button toggleButton, boolean enableActivate) {
        if (callData != null) {
            hangupButton.setEnabled(true);
            toggleButton.setEnabled(enableActivate);
        } else {
            hangupButton.setEnabled(false);
            toggleButton.setEnabled(false);
        }
    }

    /**
     * Runs on the UI thread. canActivate is asked with the line's own call first and the other
     * line's call second, and transfer follows canBridge whether or not any call is tracked.
     */
    private void updateButtons() {
        UI.asyncExec(new UI.UIRunnable(mHangupIncoming, mToggleIncoming, mHangupOutgoing, mToggleOutgoing) {
            @Override
            public void run() {
                updateButtons(mIncomingCall, mHangupIncoming, mToggleIncoming, mCallHandler.canActivate(mIncomingCall, mOutgoingCall));
                updateButtons(mOutgoingCall, mHangupOutgoing, mToggleOutgoing, mCallHandler.canActivate(mOutgoingCall, mIncomingCall));
                mTransfer.setEnabled(mCallHandler.canBridge());
            }
        });
    }

    /**
     * The field is assigned on the UI thread, the same thread as the button handlers and refresh
     * that read it. updateButtons then posts another runnable, so the buttons change in a later UI
     * cycle.
     */
    private void setOutgoingCall(final CallData outgoingcall) {
        UI.asyncExec(new UI.UIRunnable(mLineOutComposite.mCallDetailWindow) {
            @Override
            public void run() {
                mOutgoingCall = outgoingcall;
                updateButtons();
            }
        });
    }

    private void setIncomingCall(final CallData incomingCall) {
        UI.asyncExec(new UI.UIRunnable(mLineInComposite.mCallDetailWindow) {
            @Override
            public void run() {
                mIncomingCall = incomingCall;
                updateButtons();
            }
        });
    }

    /**
     * Compares Call objects by identity, not equals; a null slot never matches.
     */
    private boolean matches(CallData callData, Call call) {
        return callData != null && callData.getCall() == call;
    }

    private boolean isIncomingOrOutgoing(Call call) {
        return matches(mIncomingCall, call) || matches(mOutgoingCall, call);
    }

    /**
     * Link and unlink of a tracked call only refresh the buttons, so that enablement reflects the
     * new link state; events for other calls are ignored.
     */
    private final EventbusCallbacks.OnLinkCallback mLinkListener = new EventbusCallbacks.OnLinkCallback() {
        public void onLink(Call call) {
            if (isIncomingOrOutgoing(call)) {
                updateButtons();
            }
        }
    };
    private final EventbusCallbacks.OnUnlinkCallback mUnlinkListener = new EventbusCallbacks.OnUnlinkCallback() {
        public void onUnlink(Call call) {
            if (isIncomingOrOutgoing(call)) {
                updateButtons();
            }
        }
    };
    private final LisaExtensionTracker.OnNewIncomingCall mOnNewIncomingCall = new LisaExtensionTracker.OnNewIncomingCall() {
        public void onNewIncomingCall(CallData call) {
            setIncomingCall(call);
        }
    };
    private final LisaExtensionTracker.OnNewOutgoingCall mOnNewOutgoingCall = new LisaExtensionTracker.OnNewOutgoingCall() {
        public void onNewOutgoingCall(CallData call) {
            setOutgoingCall(call);
        }
    };
    /**
     * FINISHED on a tracked call clears its slot; incoming is checked first, so if the same Call
     * sits in both slots only incoming is cleared. The button refresh runs on every state change
     * of any call, tracked or not.
     */
    private final EventbusCallbacks.OnNewCallStateCallback mCallStateListener = new EventbusCallbacks.OnNewCallStateCallback() {
        public void onNewCallState(Call call, CallState newState, CallState oldState) {
            if (newState == CallState.FINISHED && isIncomingOrOutgoing(call)) {
                if (matches(mIncomingCall, call)) {
                    setIncomingCall(null);
                } else if (matches(mOutgoingCall, call)) {
                    setOutgoingCall(null);
                }
            }
            updateButtons();
        }
    };
}
