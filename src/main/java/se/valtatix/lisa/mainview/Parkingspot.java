/*
 * Shows one numbered parking slot: the parked caller's contact badge on the left and a running
 * timer on the right. It listens on the event bus, parks a call whose OnPark event carries its own
 * number and clears itself when OnClearPark names the call it holds. park and clear rebuild the
 * badge and start or stop a once-per-second task on this spot's LisaTimer, and both refresh the
 * accessibility message from the current contact and caller id.
 */
package se.valtatix.lisa.mainview;

import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.CallData;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.LisaTimer;
import se.valtatix.lisa.gui.ViewableContactComposite;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.viewablecontact.ViewableContact;

public class Parkingspot extends AccessibleComposite
{    

    private final Composite parkedCallComposite;
    private final Label timerLabel;
    private final LisaTimer paintTimer;
    /**
     * The task of the current timer, cancelled by clear and replaced on each park.
     */
    private TimerTask timerTask = null;
    private CallData mParkedCall;
    private ViewableContact mContact;
    private final Lisa mLisa;
    private final int mId;
    
    public Parkingspot(final Lisa lisa, final Group parent, final int number)
    {
        super(parent, SWT.NONE, lisa.getComponent(LisaPreferenceStorage.class).useScreenReader);
        
        mLisa = lisa;
        mId = number;
        
        // Each spot has its own LisaTimer, named after its number.
        paintTimer = new LisaTimer("Parkingspot_"+number);
        
        setLayout(new GridLayout(2, false));
        
        parkedCallComposite = new Composite(this, SWT.NONE);
        parkedCallComposite.setLayout(new FillLayout());
        
        GridData gd = new GridData();
        gd.widthHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.x;
        gd.heightHint = ViewableContact.CONTACT_BADGE_SMALL_SIZE.y;
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        parkedCallComposite.setLayoutData(gd);
        
        timerLabel = new Label(this, SWT.RIGHT);
        timerLabel.setFont(ResourceHolder.Fonts.STANDARD_HUGE2.getFont());
        
        GridData gd2 = new GridData();
        gd2.horizontalAlignment = GridData.END;
        // Fixed to the measured width of a sample string, so the label keeps one width as the
        // digits change.
        gd2.widthHint = Utils.getStringWidth(timerLabel, "00:000");
        
        timerLabel.setLayoutData(gd2);
        
        // The accessible name is set only when not running on Windows.
        if (!OSDetect.isWindows())
            setAxName(I18nString.Parking.toString() + " " + number);
        
        updateAxMessage();
        
        lisa.getEventBus().subscribe(LisaExtensionTracker.OnPark.class, new LisaExtensionTracker.OnPark()
        {            
            @Override
            public void onPark(final CallData callData, int parkingspot)
            {
                // Every spot receives every OnPark event, so only the spot whose id matches the
                // event's number reacts.
                if (parkingspot == mId)
                    park(callData);
            }
        });
        
        lisa.getEventBus().subscribe(LisaExtensionTracker.OnClearPark.class, new LisaExtensionTracker.OnClearPark()
        {
            
            @Override
            public void onClearPark(CallData call)
            {
                // Compared by reference: the clear event must carry the same CallData instance
                // that was parked here.
                if (mParkedCall == call)
                    clear();
            }
        });
    }
    
    /**
     * The old task is cancelled but kept in the field. Cancelling an already cancelled TimerTask
     * just returns false, so clearing an empty spot again does nothing extra.
     */
    public final void clear()
    {
        if (timerTask != null)
            timerTask.cancel();

        mParkedCall = null;
        mContact = null;

        UI.syncExec(new UI.UIRunnable(parkedCallComposite)
        {
            @Override
            public void run()
            {
                // Disposing the children removes the previous caller's badge, so the next park
                // starts from an empty composite.
                Control[] children = parkedCallComposite.getChildren();
                
                for(Control child : children)
                {
                    if (!child.isDisposed())
                        child.dispose();
                }                        
                
                timerLabel.setText("");
                
                updateAxMessage();
            }
        });
    }
    
    /**
     * Clears first so that at most one badge and one timer task exist. It then records the call,
     * adds a badge for the caller and starts a task that fires immediately and then every 1000 ms.
     */
    public final void park(final CallData callData)
    {
        UI.syncExec(new UI.UIRunnable()
        {
            @Override
            public void run()
            {
                clear();
                
                mParkedCall = callData;

                new ViewableContactComposite(parkedCallComposite, SWT.NONE, callData.getCallerContact(), callData.getCall().getCallerId(), mLisa);

                timerTask = Utils.timerLabel(timerLabel);                            
                paintTimer.schedule(timerTask, 0, 1000);

                // Lays out all descendants again so the newly added badge gets a size.
                layout(true, true);

                // The contact is set before updateAxMessage, so the message carries the caller's
                // display name followed by the caller id in parentheses.
                mContact = callData.getCallerContact();                

                updateAxMessage();
            }
        });
    }
    
    public final CallData getParkedCall()
    {
        return mParkedCall;
    }
    
    public Composite getParkedCallComposite()
    {
        return parkedCallComposite;
    }
    
    /**
     * The message is empty when no contact is set. Otherwise it is the display name, with the
     * caller id added in parentheses only while a call is parked.
     */
    private void updateAxMessage()
    {
        final String message;
        
        if (mContact == null)
            message = "";
        else
        {
            message = mContact.getDisplayName() + (mParkedCall == null ? "" : " (" + mParkedCall.getCall().getCallerId() + ")");
        }
        
        setAxMessage(message);
    }
}
