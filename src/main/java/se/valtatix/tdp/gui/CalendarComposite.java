/*
 * Shows one extension's calendar web page in an embedded browser that fills the composite. The
 * constructor only creates the browser. load schedules a one-time job on the UI thread that
 * installs the home user's cookies and then sets the calendar URL, which the browser fetches once
 * it is shown.
 */
package se.valtatix.tdp.gui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;

public class CalendarComposite extends Composite
{
	
	private static final Logger LOG = Logger.getLogger(CalendarComposite.class);
	
	public CalendarComposite(Composite parent, int style, String anumber, Application application)
	{
		super(parent, style);
		mAnumber = anumber;
		mApplication = application;
		
		this.setLayout(new FillLayout());
		mBrowser = AbstractBrowser.createBrowser(this, SWT.NONE);

		final Listener showListener = new Listener()
		{
			public void handleEvent(Event event)
			{
				mBrowser.setShowing(true);
			}
		};
		parent.addListener(SWT.Show, showListener);
		addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event event)
			{
				Composite showParent = getParent();
				if (showParent != null && !showParent.isDisposed())
				{
					showParent.removeListener(SWT.Show, showListener);
				}
			}
		});
		
	}

	public void load()
	{
		// getAndSet lets only the first call schedule the job, even when several threads call
		// load.
		if (!mLoadStarted.getAndSet(true))
		{
			UI.asyncExec(mLoadWebContentRunnable);
		}
	}
	
	private UI.UIRunnable mLoadWebContentRunnable = new UI.UIRunnable(this)
	{
		
		@Override
		public void run()
		{

			HomeUser homeUser = mApplication.getComponent(ApplicationHomeTopClient.class).getHomeUser();
			RuntimeConfig config = mApplication.getComponent(RuntimeConfig.class);
			try
			{
				mBrowser.loadCookies(homeUser);
				// editable only for admins or for the user's own calendar
				String readonly = "&readonly="+Boolean.toString(!config.hasAdminRefer() && !mAnumber.equals(config.getUsername()));
				String url = Utils.getHomeUrl(homeUser) + "external/externalcalendar3.jsp?size=small&hidelegend=true&anumber="+ mAnumber + readonly;
				
				mBrowser.setUrl(url);
			}
			catch (HomeClient.HomeClientAuthenticationException e)
			{
				// Failures are only logged. No URL is set and mLoadStarted stays true, so a later
				// load call does not retry.
				LOG.error("Authentication", e);
			}
			catch (HomeClient.HomeClientException e)
			{
				LOG.error("Client", e);
			}
		}
	};

	private final AtomicBoolean mLoadStarted = new AtomicBoolean(false);
	private AbstractBrowser mBrowser;
	private final String mAnumber;
	private final Application mApplication;
}
