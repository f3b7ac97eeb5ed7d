/*
 * Shows live snapshots of named key-value sources in a separate window, one titled group per
 * source with a row per key. Sources are registered and unregistered from any thread under a lock
 * on the source map, while the groups are only built, updated and removed on the UI thread through
 * asyncExec. While the window is visible, a one-second timer copies every source's current values
 * into its group; hiding the window ends the timer. Closing the window only hides it, so the shell
 * survives until dispose() is called.
 */
package se.valtatix.ida.shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.platform.Toolkit;

/**
 * Window that periodically shows sampled statistics,
 * one group per sampled source.
 */
public class StatWindow {
    private final Shell mShell;
    /**
     * A LinkedHashMap, so groups are created in the order their sources were started.
     */
    private final HashMap<String, ConcurrentMap<String, Object>> mSampleSources;
    private final HashMap<String, StatGroup> mStatGroups = new HashMap<String, StatGroup>();
    
    public StatWindow(Display display) {
    	mSampleSources = new LinkedHashMap<String, ConcurrentMap<String, Object>>();
		mShell = Toolkit.getPlatformToolkit().createShell(display, SWT.SHELL_TRIM);
		mShell.setLayout(new GridLayout(1, true));
		mShell.setSize(1000, 900);
        mShell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Vetoes the close so the shell is hidden instead of destroyed and can be shown
				// again.
				event.doit = false;
				hide();
			}
        });
    }
    
    public void show() {
        UI.syncExec(new UI.UIRunnable(mShell) {
		    @Override
		    public void run() {
		    	mShell.setVisible(true);
		    	mShell.open();
		    }
		});
        
        // Each show() starts one timer chain that reschedules itself only while the shell is
        // visible, so hide() stops it after the next tick.
        UI.timerExec(1000, new UI.UIRunnable(mShell) {
			@Override
			public void run() {
				// The lock keeps startSampling and stopSampling from changing the map during
				// iteration; the actual widget work is queued asynchronously, outside the loop.
				synchronized (mSampleSources) {
					for (String key: mSampleSources.keySet())
						onStatistics(key, mSampleSources.get(key));
				}
				if (mShell.isVisible())
					UI.timerExec(1000, this);
			}
        });
    }

    public void hide() {
        UI.syncExec(new UI.UIRunnable(mShell) {
		    @Override
		    public void run() {
		    	mShell.setVisible(false);
		    }
		});
    }
    
    public void dispose() {
    	mShell.dispose();
    }

    /**
     * Inserts the provided data source into the hashmap
     * @param description
     * @param source
     */
    public void startSampling(String description, ConcurrentMap<String, Object> source) {
		synchronized (mSampleSources) {
			mSampleSources.put(description, source);
		}
    }
    
    /**
     * Stops sampling the data source and removes its statistics group
     * @param description
     */
    public void stopSampling(String description) {
		synchronized (mSampleSources) {
			mSampleSources.remove(description);
		}
		// Removing the source stops future ticks, and the group removal is queued on the UI thread
		// behind any update already posted for it.
		clearStatistics(description);
    }
    
    private void clearStatistics(final String key) {
		UI.asyncExec(new UI.UIRunnable(mShell) {
			@Override
			public void run() {
				synchronized (mStatGroups) {
					StatGroup sg = mStatGroups.remove(key);
					// Null when the source was stopped before any tick created its group.
					if (sg == null)
						return;
					sg.dispose();
					mShell.layout();
				}
			}
		});
    }

    private void onStatistics(final String key, final ConcurrentMap<String, Object> source) {
		UI.asyncExec(new UI.UIRunnable(mShell) {
			@Override
			public void run() {
				StatGroup sg;
				synchronized (mStatGroups) {
					// The group is created lazily on the first update for a key and reused
					// afterwards.
					if (!mStatGroups.containsKey(key)) {
						Group group = new Group(mShell, SWT.NONE);
				    	group.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
				    	group.setText(key);
						sg = new StatGroup(group);
						mStatGroups.put(key, sg);
					} else
						sg = mStatGroups.get(key);
				}
				sg.onStatistics(source);
			}
		});
	}
	
    /**
     * Private class used to create a parent composite and a HashMap
     * for widgets
     */
	private static class StatGroup {
        private final Composite mParent;
		private final HashMap<String, Label> mWidgets = new HashMap<String, Label>();
        
		StatGroup(Composite parent) {
			mParent = parent;
            mParent.setLayout(new GridLayout(2, false));
		}
        
        void dispose() {
        	mParent.dispose();
        }

        /**
         * All rows are first greyed, then every key present in this snapshot is painted black, so
         * keys that disappeared from the source stay grey with their last value.
         */
        void onStatistics(ConcurrentMap<String, Object> stat) {
			for (Label label: mWidgets.values())
                label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

            ArrayList<String> list = new ArrayList<String>();
            // A copy of the keys is sorted, but only new rows are appended in that order; e.g.
            // rows a and b from the first tick stay put when a later key c is added at the end.
            list.addAll(stat.keySet());
			// Sort keys for presentation
			Collections.sort(list);

			for (String key: list) {
                if (!mWidgets.containsKey(key)) {
					Label k = new Label(mParent, SWT.RIGHT);
					Label s = new Label(mParent, SWT.NONE);
                    k.setText(key);
                    GridData gridData = new GridData();
                    gridData.widthHint = 150;
                    k.setLayoutData(gridData);
                    // Only the value label is kept; the key label stays in the group and is
                    // disposed with it.
                    mWidgets.put(key, s);
				}
				Object value = stat.get(key);
				Label label = mWidgets.get(key);
				// The value can be null if the key was removed after the key set was copied, and
				// then an empty string is shown.
				label.setText(value != null ? value.toString() : "");
                label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			}
            
            mParent.layout();
            // The parent shell is relaid as well, so the group grows to fit newly added rows.
            mParent.getParent().layout(new Control[] {mParent});
		}
        
    }
    
}
