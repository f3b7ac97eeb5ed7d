/*
 * Makes the composite act as a focusable, read-only text element for screen readers while a
 * boolean preference is on. The constructor applies the preference's current value, then
 * subscribes so later changes call activate or deactivate. Both methods add or remove the same
 * final listener instances, so a removal always matches an earlier addition. setAxMessage stores
 * new text and announces it as a polite live-region change, while the name and description are
 * read only when an assistive tool asks for them.
 */
package se.valtatix.lisa.mainview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleAttributeAdapter;
import org.eclipse.swt.accessibility.AccessibleAttributeEvent;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.UI;

public class AccessibleComposite extends Composite {
	public AccessibleComposite(Composite parent, int style, final PreferenceStorage.BooleanPreference preference) {
		super(parent, style);
		
		// Field initializers have already run by this point, so the listener fields that activate
		// registers are set.
		if (preference.get()) {
			activate();
		}
		
		preference.subscribe(mPreferenceListener);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// This must be the same instance passed to subscribe, so the preference stops
				// calling back into a disposed widget.
				preference.unsubscribe(mPreferenceListener);
			}
		});
	}
	

	private final PreferenceStorage.PreferenceListener<Boolean> mPreferenceListener = new PreferenceStorage.PreferenceListener<Boolean>() {	
		@Override
		public void onPreferenceChanged(Boolean useScreenReader) {
			if (useScreenReader) {
				activate();
			} else {
				deactivate();
			}
		}
	};
	
	private void activate() {
		// The registration runs inside UI.syncExec, so the preference callback can switch
		// accessibility on whenever it fires.
		UI.syncExec(new UI.UIRunnable(this) {
			
			@Override
			public void run() {
				addTraverseListener(mTraverseListener);
				addKeyListener(mKeyListener);
				getAccessible().addAccessibleListener(mAccessibleListener);
				getAccessible().addAccessibleControlListener(mAccessibleControlAdapter);
				getAccessible().addAccessibleAttributeListener(mAccessibleAttributeAdapter);
				addPaintListener(mPaintListener);
				addFocusListener(mFocusListener);
			}
		});
	}
	
	private void deactivate() {
		UI.syncExec(new UI.UIRunnable(this) {
			
			@Override
			public void run() {
				removeTraverseListener(mTraverseListener);
				removeKeyListener(mKeyListener);
				getAccessible().removeAccessibleListener(mAccessibleListener);
				getAccessible().removeAccessibleControlListener(mAccessibleControlAdapter);
				getAccessible().removeAccessibleAttributeListener(mAccessibleAttributeAdapter);
				removePaintListener(mPaintListener);
				removeFocusListener(mFocusListener);
			}
		});
		
	}
	
	private final PaintListener mPaintListener = new PaintListener() {
	    @Override
	    public void paintControl(PaintEvent paintEvent) {
	    	// A focus rectangle is drawn over the client area only while this control has focus,
	    	// and the focus listener's redraw makes it appear and vanish.
	    	if (isFocusControl()) {
		        Rectangle r = getClientArea ();
		        paintEvent.gc.drawFocus (r.x, r.y, r.width, r.height);	    		
	    	}
	    }
	};
	
	private final FocusListener mFocusListener = new FocusListener() {	
		@Override
		public void focusLost(FocusEvent focusEvent) {
			redraw();
		}
		
		@Override
		public void focusGained(FocusEvent focusEvent) {
			redraw();
		}
	};
	
	private final TraverseListener mTraverseListener = new TraverseListener() {
		public void keyTraversed(final TraverseEvent event) {
			// Setting doit for Tab and Shift+Tab lets focus move to the next or previous control,
			// and other traversal kinds keep their default handling.
			if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
				event.doit = true;
				return;
			}
		}
	};
	
	private final KeyListener mKeyListener = new KeyAdapter() {
		
		@Override
		public void keyPressed(KeyEvent keyEvent) {
			// Any key press pulls focus here, even where the control would not normally accept it.
			forceFocus();
		}
	};
	
	private final AccessibleListener mAccessibleListener = new AccessibleAdapter() {
		
		@Override
		public void getName(AccessibleEvent accessibleEvent) {
			accessibleEvent.result = mAxName;
		}
		
		@Override
		public void getDescription(AccessibleEvent accessibleEvent) {
			accessibleEvent.result = mAxDescription;
		}
	};

	
	private final AccessibleControlAdapter mAccessibleControlAdapter = new AccessibleControlAdapter() {
		
		@Override
		public void getState(AccessibleControlEvent controlEvent) {
			// The OR keeps whatever states are already set and only adds read-only.
			controlEvent.detail |= ACC.STATE_READONLY;
		}
		
		@Override
		public void getRole(AccessibleControlEvent controlEvent) {
			controlEvent.detail = ACC.ROLE_TEXT;
		}
		
		@Override
		public void getValue(AccessibleControlEvent controlEvent) {
			controlEvent.result = mAxMessage;
		}
	};

	   
	private final AccessibleAttributeAdapter mAccessibleAttributeAdapter = new AccessibleAttributeAdapter()  {
		
		 public void getAttributes(AccessibleAttributeEvent attributeEvent) {
	         // These key and value pairs mark the composite as a polite status live region, so
	         // readers announce value changes without interrupting.
	         attributeEvent.attributes = new String [] {
	             "container-live", "polite",
	             "live", "polite",
	             "container-live-role", "status"};
	     }
	};

	/**
	 * No event is sent here, so the new name is picked up on the next accessibility query.
	 */
	void setAxName(String axName) {
		mAxName = axName;
	}
	
	void setAxDesciption(String axDescription) {
		mAxDescription = axDescription;
	}
	
	void setAxMessage(String newMessage) {
		// A null message is ignored and the previous text stays in place.
		if (newMessage != null) {
			UI.syncExec(new UI.UIRunnable(this) {
				
				@Override
				public void run() {
					// Equal text fires no events, so calling this repeatedly with the same message
					// is not announced again.
					if (!newMessage.equals(mAxMessage)) {
						String oldAxMessage = mAxMessage;
						// Before the first message mAxMessage is null, and using the empty string
						// makes the removal event carry length 0.
						if (oldAxMessage == null) {
							oldAxMessage = "";
						}
						
						mAxMessage = newMessage;
						// notify screen readers: data changed, old text removed, new text inserted
						getAccessible().sendEvent(512, null);
						getAccessible().sendEvent(524, new Object [] {1, 0, oldAxMessage.length(), oldAxMessage });
						getAccessible().sendEvent(524, new Object [] {0, 0, newMessage.length(), newMessage });
					}
				}
			});
		}
	}
	
	/**
	 * Null until the matching setter runs, and read by the accessible listeners whenever a screen
	 * reader queries them.
	 */
	private String mAxName;
	private String mAxDescription;
	private String mAxMessage;
}
