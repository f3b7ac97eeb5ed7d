/*
 * Adds a startup progress window that follows sync events on the event bus. It logs how long the
 * sync took and closes itself when the sync stops. All listeners are subscribed in the
 * constructor. Field initializers run before the constructor body, so every listener field is
 * already assigned when it is subscribed.
 */
package se.valtatix.lisa.gui;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.ProgressWindow;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;

public class LisaProgressWindow extends ProgressWindow implements ApplicationListener {

    public LisaProgressWindow(Display display, int displayType, EventBus eventbus) {
        super(display, displayType);
        eventbus.subscribe(ApplicationListener.NewExtensionListener.class, mNewExtensionListener);
        eventbus.subscribe(ApplicationListener.NewReferListener.class, mNewReferListener);
        eventbus.subscribe(ApplicationListener.NewCallgroupListener.class, mNewCallgroupListener);
        eventbus.subscribe(ApplicationListener.NewQueueListener.class, mNewQueueListener);
        
        eventbus.subscribe(ApplicationListener.SyncStartListener.class, mSyncStartListener);
        eventbus.subscribe(ApplicationListener.SyncStopListener.class, mSyncStopListener);
    }
    
    ApplicationListener.NewExtensionListener mNewExtensionListener = new ApplicationListener.NewExtensionListener() { 
        @Override
        public void onNewExtension(Extension ext) {
            // A name is used only when both first and last name are present. Otherwise the
            // extension's A-number is used.
            if (ext.getFirstname() != null && ext.getLastname() != null) { 
                progress(I18nString.Loading_extension.toString(), ext.getFirstname(), ext.getLastname());
            } else {
                progress(I18nString.Loading_extension.toString(), ext.getAnumber());
            }
        };
    };
    
    private final ApplicationListener.NewReferListener mNewReferListener = new ApplicationListener.NewReferListener() {
        @Override
        public void onNewRefer(Refer refer) {
            // Refers, call groups and queues all report progress under the same call-group loading
            // text, using their description.
            progress(I18nString.Loading_call_group.toString(), refer.getDescription());
        }
    };
    
    private final ApplicationListener.NewCallgroupListener mNewCallgroupListener = new ApplicationListener.NewCallgroupListener() {
        @Override
        public void onNewCallgroup(Callgroup callgroup) {
            progress(I18nString.Loading_call_group.toString(), callgroup.getDescription());
            
        }
    };
    
    private final ApplicationListener.NewQueueListener mNewQueueListener = new ApplicationListener.NewQueueListener() {
        @Override
        public void onNewQueue(Queue queue) {
            progress(I18nString.Loading_call_group.toString(), queue.getDescription());
            
        }
    };


    private final ApplicationListener.SyncStartListener mSyncStartListener = new ApplicationListener.SyncStartListener() {
        @Override
        public void onSyncStart() {
            // The start time is kept in a field so that the stop listener can compute the elapsed
            // milliseconds.
            mSyncStart = System.currentTimeMillis();
        }
    };

    private final ApplicationListener.SyncStopListener mSyncStopListener = new ApplicationListener.SyncStopListener() {
        @Override
        public void onSyncStop() {
            LOGGER.info("Sync completed in " + (System.currentTimeMillis() - mSyncStart) + "ms");
            // Closing at sync stop keeps the window visible for the length of one sync only.
            close();
        }
    };

    private void progress(String... parts) {}

    private static final Logger LOGGER = Logger.getLogger(LisaProgressWindow.class);

    private long mSyncStart;
}
