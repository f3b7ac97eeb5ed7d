/*
 * Presents a Refer as a contact entry whose small icon follows the Refer's active profile. The
 * constructor wraps the Refer, gets an event-bus proxy and computes the icon once. After that it
 * re-runs updateProfile whenever the Refer reports new redirects, so each change swaps the cached
 * image and sends onReferProfileUpdated to bus subscribers.
 */
package se.valtatix.lisa.viewablecontact;

import org.eclipse.swt.graphics.Image;

import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18n;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.Refer;

public class ViewableContactRefer extends ViewableContactLive
{
   /**
    * Event-bus callback fired every time updateProfile recomputes the icon, so listeners can
    * re-read getImage or getCurrentProfileStatus.
    */
   public interface ReferProfileUpdatedCallback {
      @EventBus.Callback
      void onReferProfileUpdated();
   }
   
   private Refer mRefer;
   private Image mImage;
   
   private final ReferProfileUpdatedCallback mReferProfileUpdatedCallbackProxy;
   
   public ViewableContactRefer(Refer refer, Application application)
   {
      super(ResourceHolder.SizedImages.IVR);
      
      this.mRefer = refer;
      this.setWrapper(new ReferWrapper(mRefer));
      
      // Must be assigned before the updateProfile call below, because that call fires the proxy;
      // swapping the two lines would throw a NullPointerException.
      mReferProfileUpdatedCallbackProxy = application.getEventBus().getProxy(ReferProfileUpdatedCallback.class); 
      updateProfile(mRefer);

      // Redirect changes may switch the active profile, so the icon is recomputed and listeners
      // are notified on each one.
      mRefer.addReferListener(new Refer.ReferListenerAdapter()
      {
         @Override
			public void onNewRedirects(Refer refer)
         {
            ViewableContactRefer.this.updateProfile(refer);
         }
      });
   }
   
	/**
	 * Returns the refer backing this contact.
	 */
	@Override
	public final Refer getRefer()
	{
		return mRefer;
	}
	
	/*
	 * Display profile description as detail
	 */
	@Override
	public String getCurrentProfileStatus()
	{
		Profile activeProfile = mRefer.getActiveProfile();
		// With no active profile the detail is an empty string rather than null.
		if (activeProfile != null) {
		   return I18n.trProfileDescription(activeProfile.getDescription());   
		}
		else {
			return "";
		}
	}
	
	private void updateProfile(Refer refer)
	{
		mRefer = refer;
		
		Profile profile = mRefer.getActiveProfile();
		// A missing profile counts as available; only an existing profile that reports itself
		// unavailable selects the unavailable icon.
		if(profile == null || profile.getAvailable())
		{
			mImage = ResourceHolder.Images.IVR_TINY.getImage();
		}
		else
		{
			mImage = ResourceHolder.Images.STATUS_UNAVAILABLE_TINY.getImage();
		}
		
		// Fires on every call, even when the chosen image is the same as before.
		mReferProfileUpdatedCallbackProxy.onReferProfileUpdated();
   }
   
	@Override
	public Image getImage(ResourceHolder.ImageSizes imageSize)
	{
		// The requested size is ignored; the tiny image picked by updateProfile is always
		// returned.
		return mImage;
	}
}
