/*
 * Keeps an SWT control's accessibility listeners from running once the control is disposed.
 * patch() uses reflection to reach the Accessible's private "accessibleControlListeners" Vector,
 * moves the listeners registered so far into a private list, and leaves one proxy in the Vector.
 * Each proxy method forwards the event, in the original order, to all saved listeners, but only
 * while the control is not disposed. Listeners added after patch() go into the Vector next to the
 * proxy and are not wrapped. If reflection fails, a warning is logged.
 */
package se.valtatix.tdp.gui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleControlListener;
import org.eclipse.swt.widgets.Control;

public class DisposeSafeAccessibleControl {
	
	/**
	 * Only listeners already registered are wrapped, so call this after the control has added its
	 * own accessibility listeners.
	 */
	public static void patch(Control control) {
		// Replace the accessible's control listeners with a proxy that skips them once the control is disposed
		try {
			Accessible a = control.getAccessible();
			// getDeclaredField looks only at the Accessible's runtime class itself, not its
			// superclasses; a missing field ends in the NoSuchFieldException branch.
			Field f = a.getClass().getDeclaredField("accessibleControlListeners");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<AccessibleControlListener> listeners = (List<AccessibleControlListener>) f.get(a);
			
			List<AccessibleControlListener> realListeners = new ArrayList<AccessibleControlListener>();
			// The copy must be made before clear(), or the saved list would be empty.
			realListeners.addAll(listeners);
			listeners.clear();
			
			// From here on the Vector holds only the proxy, which owns the saved listeners.
			listeners.add(new DisposeSafeListenerProxy(control, realListeners));
		} catch (NoSuchFieldException e) {
			// Every exception that can be thrown is raised before clear(), so a logged failure
			// leaves the listeners as they were.
			LOGGER.warn("Patching failed", e);
		} catch (SecurityException e) {
			LOGGER.warn("Patching failed", e);
		} catch (IllegalArgumentException e) {
			LOGGER.warn("Patching failed", e);
		} catch (IllegalAccessException e) {
			LOGGER.warn("Patching failed", e);
		}
		
		

	}
	
	
	private static class DisposeSafeListenerProxy implements AccessibleControlListener {
		
		private final Control mControl;
		/**
		 * Snapshot taken by patch(); the proxy is its only holder.
		 */
		private final List<AccessibleControlListener> mListeners;

		
		DisposeSafeListenerProxy(Control control, List<AccessibleControlListener> listeners) {
			mControl = control;
			mListeners = listeners;
		}
		
		/**
		 * Lets every AccessibleControlListener method reuse one guarded loop, each passing the
		 * call for its own event.
		 */
		interface Callback {
			void perform(AccessibleControlListener listener);
		}
		
		/**
		 * Disposal is checked once before the loop; when disposed, no listener runs and the event
		 * keeps whatever values it already had.
		 */
		private void iterate(Callback callback) {
			if (!mControl.isDisposed()) {
				for (AccessibleControlListener listener : mListeners) {
					callback.perform(listener);
				}
			}
		}

		/**
		 * Every override below follows this pattern, so a new interface method needs one more
		 * wrapper like this.
		 */
		@Override
		public void getChildAtPoint(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getChildAtPoint(ace);
				}
			});
		}


		@Override
		public void getLocation(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getLocation(ace);
				}
			});
		}

		@Override
		public void getChild(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getChild(ace);
				}
			});
		}
		
		@Override
		public void getChildCount(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getChildCount(ace);
				}
			});
		}

		@Override
		public void getDefaultAction(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getDefaultAction(ace);
				}
			});
		}


		@Override
		public void getFocus(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getFocus(ace);
				}
			});
		}

		@Override
		public void getRole(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getRole(ace);
				}
			});
		}

		@Override
		public void getSelection(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getSelection(ace);
				}
			});
		}
		
		@Override
		public void getState(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getState(ace);
				}
			});
		}
		

		@Override
		public void getValue(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getValue(ace);
				}
			});
		}


		@Override
		public void getChildren(final AccessibleControlEvent ace) {
			iterate(new Callback() {
				@Override
				public void perform(AccessibleControlListener listener) {
					listener.getChildren(ace);
				}
			});
		}
		
	}
	
	static final Logger LOGGER = Logger.getLogger(DisposeSafeAccessibleControl.class);
}
