/*
 * Keeps a widget's status image in step with an extension's state. The constructor registers the
 * listener with an ExtensionTracker. Each new state is mapped to one of the ResourceHolder status
 * images, and the chosen image is passed through UI.asyncExec to the subclass's updateImage.
 * Unregistering happens in dispose, which runs by itself when the given widget is disposed;
 * without a widget the caller must call dispose.
 */
package se.valtatix.lisa.gui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Widget;

import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

public abstract class BlfStatusListener extends ExtensionTrackerListenerAdapter
{
	private final ExtensionTracker mExtensionTracker;
	private final Widget mWidget;
	
	public BlfStatusListener(ExtensionTracker extensionTracker, Widget widget)
	{
		mExtensionTracker= extensionTracker;
		mWidget = widget;
		
		// A null widget is allowed, but then no dispose hook is set up.
		if (mWidget != null)
		{
			mWidget.addDisposeListener(new DisposeListener()
			{
				@Override
				public void widgetDisposed(DisposeEvent de)
				{
					dispose();
				}
			});
		}
		// Registration comes last, after both fields are set, because onNewExtensionState reads
		// mWidget.
		mExtensionTracker.addListener(this);
	}
	
	public static se.valtatix.tdp.ResourceHolder.SizedImages getStatusImage(ExtensionState state)
	{
		se.valtatix.tdp.ResourceHolder.SizedImages result;
		// Any state without its own image, null included, falls through to UNKNOWN_GRAY.
		if (state == ExtensionState.AVAILABLE)
			result = se.valtatix.tdp.ResourceHolder.SizedImages.STATUS_AVAILABLE;
		else if (state == ExtensionState.BUSY)
			result = se.valtatix.tdp.ResourceHolder.SizedImages.STATUS_BUSY;
		else if (state == ExtensionState.RINGING)
			result = se.valtatix.tdp.ResourceHolder.SizedImages.STATUS_RINGING;
		else if (state == ExtensionState.UNVAILABLE)
			result = se.valtatix.tdp.ResourceHolder.SizedImages.STATUS_UNAVAILABLE;
		else
			result = se.valtatix.tdp.ResourceHolder.SizedImages.UNKNOWN_GRAY;
		return result;
	}
	
	
	public void onNewExtensionState(final ExtensionState newState)
	{
		// With a widget, the runnable is built with that widget; otherwise the no-argument
		// UIRunnable is used.
		if (mWidget != null)
		{
			UI.asyncExec(new UI.UIRunnable(mWidget)
			{
				@Override
				public void run()
				{
					updateImage(getStatusImage(newState));
				}
			});
		}
		else
		{

			UI.asyncExec(new UI.UIRunnable()
			{
				@Override
				public void run()
				{
					updateImage(getStatusImage(newState));
				}
			});
		}
	}
	
	public void dispose()
	{	
		mExtensionTracker.removeListener(this);		
	}


	protected abstract void updateImage(
			se.valtatix.tdp.ResourceHolder.SizedImages img);
	
}
