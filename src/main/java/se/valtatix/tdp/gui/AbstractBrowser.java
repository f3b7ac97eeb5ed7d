/*
 * Base composite for an embedded web view that waits to load until the widget is shown. setUrl,
 * setContent and setShowing only record values and schedule updateBrowser on the UI thread, which
 * loads once the view is showing. Subclasses supply the actual page loading and cookie setup.
 * createBrowser builds the concrete subclass by reflection through its (Composite, int)
 * constructor.
 */
package se.valtatix.tdp.gui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.tdp.UI;

public abstract class AbstractBrowser extends Composite
{
	private final Listener mShowListener = new Listener()
	{
		public void handleEvent(Event event)
		{
			setShowing(true);
		}
	};

	private static Class BROWSER_CLASS;

	public AbstractBrowser(Composite parent, int style)
	{
		super(parent, style);
		// Listening on both itself and its parent marks the view as showing when either one
		// becomes visible.
		this.addListener(SWT.Show, mShowListener);
		parent.addListener(SWT.Show, mShowListener);
	}

	public void setUrl(String url)
	{
		mUrl = url;
		updateBrowser();
	}

	public void setContent(String content)
	{
		mContent = content;
		updateBrowser();
	}

	public abstract void loadCookies(HomeUser user)
			throws HomeClient.HomeClientAuthenticationException,
			HomeClient.HomeClientException;

	private void updateBrowser()
	{
		UI.UIRunnable updater = new UI.UIRunnable(this)
		{
			public void run()
			{
				// Loads at most once, and content wins over a URL when both are set. Once mLoaded
				// is true, later setUrl or setContent calls change only the fields.
				if (!mLoaded && mShowing)
				{
					if (mContent != null)
					{
						loadContent(mContent);
						mLoaded = true;
					}else if (mUrl != null)
					{
						loadUrl(mUrl);
						mLoaded = true;
					}
				}
			}
		};
		UI.asyncExec(updater);
	}

	/**
	 * Every reflection failure is logged and null is returned, so callers receive null instead of
	 * an exception.
	 */
	public static AbstractBrowser createBrowser(Composite parent, int style)
	{
		AbstractBrowser result = null;
		// the SWT browser is used as the browser implementation
		BROWSER_CLASS = SWTBrowser.class;
		try
		{
			Constructor ctr = BROWSER_CLASS.getConstructor(new Class[] {
					Composite.class, int.class });
			result = (AbstractBrowser) ctr.newInstance(new Object[] { parent,
					style });
		}
		catch (InstantiationException ex)
		{
			LOGGER.error("Failed to initialize browser", ex);
		}
		catch (IllegalAccessException ex)
		{
			LOGGER.error("Failed to initialize browser", ex);
		}
		catch (IllegalArgumentException ex)
		{
			LOGGER.error("Failed to initialize browser", ex);
		}
		catch (InvocationTargetException ex)
		{
			LOGGER.error("Failed to initialize browser", ex);
		}
		catch (SecurityException ex)
		{
			LOGGER.error("Failed to initialize browser", ex);
		}
		catch (NoSuchMethodException ex)
		{
			LOGGER.error("Failed to initialize browser", ex);
		}

		return result;
	}

	public void setShowing(boolean showing)
	{
		mShowing = showing;
		updateBrowser();
	}

	protected abstract void loadUrl(String url);

	protected abstract void loadContent(String content);

	private String mUrl;
	private String mContent;
	private boolean mShowing;
	private boolean mLoaded;

	private static final Logger LOGGER = Logger.getLogger(AbstractBrowser.class);
}
