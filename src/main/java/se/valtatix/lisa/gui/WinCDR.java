/*
 * Shows a resizable window listing the logged-in extension's logged calls, newest first, inside a
 * scrolled composite. The constructor builds the shell and a contact tooltip that any key or mouse
 * activity dismisses. It also builds an action binding whose only working action is showing that
 * tooltip, and subscribes to new incoming and outgoing calls. open() shows the shell and fetches
 * the call log, then rebuilds the list on the UI thread. Every call that reaches FINISHED triggers
 * another fetch while the window is visible. Closing only hides the shell;
 * releaseApplicationResources disposes it, which also removes the display filters.
 */
package se.valtatix.lisa.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.CallData;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.Options;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.cdr.CDRListComposite;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.InfoTooltip;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.menu.MenuFactory;
import se.valtatix.tdp.menu.MenuItemHolder;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListener;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;

public class WinCDR implements Application.ApplicationComponent
{
	private static final Logger LOGGER = LoggerFactory.getLogger(WinCDR.class);
	/**
	 * Base per-line scroll step, scaled in recalculateScrollbars by how many times larger the
	 * content is than the viewport.
	 */
	private static final int SCROLL_MULTIPLIER = 5;

	private final ScrolledComposite mScrolledComposite;
	private final InfoTooltip mInfoTooltip;
	private final Shell mShell;
	private final CDRListComposite mCdrComposite;
	private final Lisa mLisa;

	public WinCDR(Lisa lisa)
	{
		mLisa = lisa;

		mShell = Toolkit.getPlatformToolkit().createShell(Display.getCurrent(), SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		mShell.setImages(new Image[] { Options.getInstance().getImage("icon.application"), Options.getInstance().getImage("icon.shell_symbol") });
		mShell.setLayout(new FillLayout());
		mShell.setText(I18nString.Call_list.toString());
		mShell.setSize(650, 650);

		ExtensionHandler extensionHandler = lisa.getComponent(ExtensionHandler.class);

		mInfoTooltip = new InfoTooltip(mShell);

		// Registered as a filter on the whole display, so it sees key and mouse events from every
		// shell, not only this one, and closes the tooltip on each of them.
		final Listener dismissTooltipFilter = new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				mInfoTooltip.close();
			}
		};

		// Kept as a final local so the dispose listener removes exactly the event types that were
		// added; a filter left registered would keep calling into the tooltip after the shell is
		// gone.
		final int[] dismissEvents = new int[] { SWT.KeyDown, SWT.MouseMove, SWT.MouseWheel, SWT.MouseDown };
		for (int event : dismissEvents)
		{
			mShell.getDisplay().addFilter(event, dismissTooltipFilter);
		}

		mShell.addDisposeListener(new DisposeListener()
		{
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				for (int event : dismissEvents)
				{
					mShell.getDisplay().removeFilter(event, dismissTooltipFilter);
				}
				mInfoTooltip.close();
				mInfoTooltip.releaseApplicationResources();
			}
		});

		// Only showTooltip does anything here; every other action is a no-op and every query
		// answers false or null, so this window offers no calling or transfer actions.
		ActionBinding desktopActionBinding = new ActionBinding()
		{
			@Override
			public <T> void showProfiles(T contact)
			{
			}

			@Override
			public <T> void select(T contact)
			{
			}

			@Override
			public <T> void callFixed(T contact)
			{
			}

			@Override
			public <T> void callMobile(T contact)
			{
			}

			@Override
			public <T> void showContact(T contact)
			{
			}

			@Override
			public <T> void callPickup(T contact)
			{
			}

			@Override
			public <T> void transferBlind(T contact, boolean external)
			{
			}

			@Override
			public <T> void transferAttended(T contact, boolean external)
			{

			}

			@Override
			public <T> void showTooltip(Event event, T contact)
			{
				ViewableContactDirectory directory = mLisa.getComponent(ViewableContactDirectory.class);
				ViewableContact vc = null;
				// Extensions and ContactDTOs are both resolved to a ViewableContact through the
				// directory; any other type, including null, is only logged and no tooltip opens.
				if(contact instanceof  Extension)
				{
					vc = directory.getViewableContactFromExtension((Extension)contact);
				}
				else if(contact instanceof ContactDTO)
				{
					vc = directory.getViewableContactFromContact(ContactDirectory2.wrapContactDTOinContact((ContactDTO)contact));
				}
				else
				{
					LOGGER.warn("==========> NOT SHOWING TOOLTIP OF UNSUPPORTED TYPE: " + (contact != null ? contact.getClass() : "<null>"));
				}
				// The tooltip opens only when a contact was resolved, positioned relative to the
				// triggering event.
				if (vc != null)
				{
					mInfoTooltip.populate(vc);
					mInfoTooltip.openRelative(event);
				}
			}

			@Override
			public <T> void email(T contact)
			{
			}

			@Override
			public <T> void openMessageWindow2(T contact)
			{
			}

			@Override
			public boolean hasContactInformation(String phoneNumber)
			{
				return false;
			}

			@Override
			public boolean hasActiveCall()
			{
				return false;
			}

			@Override
			public boolean updateProfile(Profile.Activation profileToActivate)
			{
				return false;
			}

			@Override
			public boolean toggleNotifyMonitor(Extension extension)
			{
				return false;
			}

			@Override
			public <T> ContactAdapter lookupContactAdapter(T contact)
			{
				return null;
			}

			@Override
			public boolean hasPendingOutgoingCall()
			{
				return false;
			}

			@Override
			public void restartApplication()
			{
			}
		};


		mShell.setLayout(new FillLayout());
		// Both scroll bars are requested because recalculateScrollbars sets increments on each of
		// them.
		mScrolledComposite = new ScrolledComposite(mShell, SWT.H_SCROLL | SWT.V_SCROLL);
		// Expanding in both directions lets the content fill the viewport when it is smaller,
		// while setMinSize in recalculateScrollbars makes the bars appear once it is larger.
		mScrolledComposite.setExpandHorizontal(true);
		mScrolledComposite.setExpandVertical(true);
		mScrolledComposite.setLayout(new FormLayout());

		MenuFactory menuFactory = new MenuFactory()
		{
			@Override
			public MenuItemHolder createMenu(Menu menu)
			{
				return new ContactRightClickMenu(menu, WinCDR.this.mLisa);
			}
		};

		// The list is created as a child of the scrolled composite and then set as its content;
		// the form data pins all four edges to the parent.
		mCdrComposite = new CDRListComposite(mScrolledComposite, SWT.NONE, extensionHandler, menuFactory, mLisa, desktopActionBinding);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0);
		fd.bottom = new FormAttachment(100);
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		mCdrComposite.setLayoutData(fd);

		mScrolledComposite.setContent(mCdrComposite);

		// The close shortcut and the window's close button both end here, and this override only
		// hides the shell, so the list and its subscriptions live on until
		// releaseApplicationResources.
		new WindowCloseListener(mShell)
		{
			public void onClose()
			{
				WinCDR.this.close();
			}
		};

		// The handler fields are already set here because field initialisers run before the
		// constructor body.
		mLisa.getEventBus().subscribe(LisaExtensionTracker.OnNewIncomingCall.class, mOnNewIncomingCall);
		mLisa.getEventBus().subscribe(LisaExtensionTracker.OnNewOutgoingCall.class, mOnNewOutgoingCall);

		// The constructor shows the shell but fetches nothing; the list is first filled when
		// open() runs reload.
		mShell.open();
	}

	private void reload()
	{
		LOGGER.info("Reloading logged calls...");
		ApplicationApiClient client = mLisa.getComponent(ApplicationApiClient.class);
		// The fetch happens in run and its list is handed to onResult; widgets are then touched
		// only through UI.asyncExec, since SWT widgets may only be used on the UI thread.
		client.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, List<LoggedCallDTO>>()
		{
			@Override
			public List<LoggedCallDTO> run(ExtensionsResource resource)
			{
				ContactDirectory2 cd2 = mLisa.getComponent(ContactDirectory2.class);
				ExtensionDTO myextension = cd2.getLoggedInExtension();
				// Re-fetches the logged-in extension by key with the ALL request config and reads
				// the logged calls from that response rather than from the directory's own entry.
				ExtensionDTO networkextension = resource.getExtension(myextension.getKey(),
						new RequestConfig(RequestConfig.RequestParam.ALL));
				return networkextension.getLoggedCalls();
			}

			@Override
			public void onResult(List<LoggedCallDTO> result)
			{
				// Sorts in place, newest first, by swapping the operands: for start times 09:30
				// and 10:05, compare(09:30, 10:05) is positive, so 10:05 is placed first.
				Collections.sort(result, new Comparator<LoggedCallDTO>()
				{
					@Override
					public int compare(LoggedCallDTO o1, LoggedCallDTO o2)
					{
						return o2.getStartTime().compareTo(o1.getStartTime());
					}
				});

				UI.asyncExec(new UI.UIRunnable(mCdrComposite)
				{
					@Override
					public void run()
					{
						// The list is rebuilt first so recalculateScrollbars measures the new
						// content, and only then are the composite and its parent laid out.
						mCdrComposite.recreate(result, true);
						recalculateScrollbars();
						mCdrComposite.layout();
						mCdrComposite.getParent().layout();
						// Force a resize so the shell lays out the new content
						mShell.notifyListeners(SWT.Resize, null);
					}
				});
			}
			
			// A failure is only logged; the previously shown list stays on screen.
			public void onError(ApiClient.ApiClientException e)
			{
				LOGGER.warn("Failed to retrieve logged calls", e);
			}
		});
	}

	public void close()
	{
		// Hiding rather than disposing lets open() show the same shell again, and the call-state
		// listener sees isVisible() false and skips reloads meanwhile.
		mShell.setVisible(false);
	}

	public void open()
	{
		LOGGER.info("Opening call list...");
		// Reloads on every open so calls logged while the window was hidden appear.
		mShell.open();
		reload();
	}

	private void recalculateScrollbars()
	{
		// Preferred size of the content with no hints; used as the minimum size so scroll bars
		// appear when the viewport is smaller.
		Point contentSize = mScrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point scrolledSize = mScrolledComposite.getSize();

		mScrolledComposite.setMinSize(contentSize);
		mScrolledComposite.getShell().layout(new Control[] { mScrolledComposite, mScrolledComposite.getContent() });

		// Example: content 600 high in a 300 high viewport gives aspectY 2.0, so an arrow click
		// scrolls 5 * 2 = 10 pixels while a page click scrolls the full 300; content smaller than
		// the viewport gives steps under 5.
		float aspectY = contentSize.y / (float) scrolledSize.y;
		float aspectX = contentSize.x / (float) scrolledSize.x;

		mScrolledComposite.getVerticalBar().setIncrement((int) (SCROLL_MULTIPLIER * aspectY));
		mScrolledComposite.getVerticalBar().setPageIncrement(scrolledSize.y);
		mScrolledComposite.getHorizontalBar().setIncrement((int) (SCROLL_MULTIPLIER * aspectX));
		mScrolledComposite.getHorizontalBar().setPageIncrement(scrolledSize.x);
	}

	private final LisaExtensionTracker.OnNewIncomingCall mOnNewIncomingCall = new LisaExtensionTracker.OnNewIncomingCall()
	{
		@Override
		public void onNewIncomingCall(CallData call)
		{
			// The same listener instance is attached to every call, whether incoming or outgoing.
			call.getCall().addListener(mCallListener);
		}
	};

	private final LisaExtensionTracker.OnNewOutgoingCall mOnNewOutgoingCall = new LisaExtensionTracker.OnNewOutgoingCall()
	{
		@Override
		public void onNewOutgoingCall(CallData call)
		{
			call.getCall().addListener(mCallListener);
		}
	};

	private final CallListener mCallListener = new CallListenerAdapter()
	{
		public void onNewCallState(Call call, CallState newState, CallState oldState)
		{
			// Only a transition into FINISHED triggers a reload; all other states are ignored.
			if (newState == CallState.FINISHED)
			{
				UI.asyncExec(new UI.UIRunnable(mShell)
				{
					@Override
					public void run()
					{
						// Checked on the UI thread, where isVisible must be called; a hidden
						// window skips the fetch and catches up in open().
						if (mShell.isVisible())
						{
							reload();
						}
					}
				});
			}
		};
	};

	@Override
	public void releaseApplicationResources()
	{
		mLisa.getEventBus().unsubscribe(LisaExtensionTracker.OnNewIncomingCall.class, mOnNewIncomingCall);
		mLisa.getEventBus().unsubscribe(LisaExtensionTracker.OnNewOutgoingCall.class, mOnNewOutgoingCall);
		if (mShell != null)
		{
			// syncExec makes the shell be disposed before this method returns; disposal fires the
			// dispose listener, which removes the display filters and releases the tooltip.
			UI.syncExec(new UI.UIRunnable(mShell)
			{
				@Override
				public void run()
				{
					mShell.dispose();
				}
			});
		}
	}

	@Override
	public boolean hasApplicationResources()
	{
		// Stays true after close(), which only hides the shell; it turns false once the shell is
		// disposed.
		return !mShell.isDisposed();
	}
}
