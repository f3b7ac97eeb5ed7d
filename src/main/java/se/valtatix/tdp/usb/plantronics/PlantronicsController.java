/*
 * Drives a USB headset through a local HTTP hub reached via Service. It turns the application's
 * call-control calls into hub requests and sends headset button presses back to a DeviceCallback.
 * probe looks for a matching attached USB device and then either sets up the service at once or
 * starts a ServiceDetector thread that polls until the hub appears. Each call start spawns a
 * DeviceEventListener thread that polls button events and forwards them to the callback, and
 * terminateCall stops it. mLock guards creation and teardown of both threads, and
 * releaseApplicationResources tears everything down in order.
 */
package se.valtatix.tdp.usb.plantronics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.phone.AudioDevice;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.usb.AlertInfo;
import se.valtatix.tdp.usb.DeviceCallback;
import se.valtatix.tdp.usb.DeviceInfo;
import se.valtatix.tdp.usb.HeadsetController;
import se.valtatix.tdp.usb.HeadsetManager;
import se.valtatix.tdp.usb.Service;
import se.valtatix.tdp.usb.USBController;
import se.valtatix.tdp.usb.plantronics.dto.DeviceEventsDTO;

public class PlantronicsController implements HeadsetController, Application.ApplicationComponent
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PlantronicsController.class);

	/**
	 * Passed as the device id when the event listener attaches to the hub.
	 */
	private static final String PRIMARY_DEVICE_UID = "0123456789";
	/**
	 * Every call uses this same id, so define, answer and terminate requests always refer to a
	 * single call at a time.
	 */
	private static final int CALL_ID = 0;

	private final Object mLock;
	private final Service mService;
	private final USBController mUsbController;

	private volatile DeviceCallback mAppCallback;
	private volatile DeviceEventListener mDeviceEventListener;
	private volatile ServiceDetector mServiceDetector;

	public PlantronicsController(Service service, USBController usbController)
	{
		mLock = new Object();

		mService = service;
		mUsbController = usbController;
	}

	@Override
	public List<AlertInfo> getAlertInfo(AudioDevice... devices)
	{
		// Returns one alert as soon as a device whose name contains the manufacturer string finds
		// the hub unreachable. isAvailable is probed once per matching device, and an empty array
		// or no match gives an empty list.
		for(AudioDevice device : devices)
		{
			if(device.getName().contains(DeviceInfo.Manufacturer.PLANTRONICS.toString()))
			{
				if(!mService.isAvailable())
				{
					List<AlertInfo> alertInfoList = new ArrayList<>();
					String header = I18nString.Plantronics_hub_not_running.toString();
					String detailed = I18nString.Plantronics_hub_usage_info.toString();
					AlertInfo alertInfo = new AlertInfo(header, detailed);
					alertInfoList.add(alertInfo);
					return alertInfoList;
				}
			}
		}
		return Collections.emptyList();
	}

	@Override
	public int probe(boolean reset)
	{
		LOGGER.info("Probing for a Plantronics device");
		// Only the first attached device whose manufacturer matches is acted on, and devices with
		// a null manufacturer are skipped. The result is 0 on every path.
		List<DeviceInfo> attachedDevices = mUsbController.getAttachedDevices();
		for(DeviceInfo device : attachedDevices)
		{
			String manufacturer = device.getManufacturer();
			if(manufacturer != null && manufacturer.contains(DeviceInfo.Manufacturer.PLANTRONICS.toString()))
			{
				// If the hub answers now it is set up directly; otherwise the detector thread
				// retries every five seconds and runs setupService itself.
				if(mService.isAvailable())
				{
					setupService();
				}
				else
				{
					LOGGER.info("Service not available! Starting runtime service detection");
					createServiceDetector();
				}
				break;
			}
		}
		return 0;
	}

	@Override
	public void addDeviceCallback(DeviceCallback callback)
	{
		mAppCallback = callback;
	}

	@Override
	public void outgoingCall(String contact)
	{
		// The listener starts before the call request is queued. It checks for a connected headset
		// on its own thread and ends at once if there is none.
		createDeviceListener();
		mService.outgoingCall(CALL_ID, contact);
	}

	@Override
	public void incomingCall(String contact, boolean autoAnswer)
	{
		createDeviceListener();
		mService.incomingCall(CALL_ID, contact, autoAnswer);
	}

	@Override
	public void answerCall()
	{
		mService.answerCall(CALL_ID);
	}

	@Override
	public void terminateCall()
	{
		mService.terminateCall(CALL_ID);
		// The terminate request is only queued here, so the listener may stop before the hub has
		// processed it.
		destroyDeviceListener();
	}

	@Override
	public void muteCall(boolean mute)
	{
		mService.muteCall(mute);
	}

	@Override
	public void stopAll()
	{
		// Stops only the detector and the request executor. A running device listener keeps
		// polling, and later Service requests are dropped until the executor is started again.
		destroyServiceDetector();
		mService.stopRequestExecutor();
	}

	@Override
	public void releaseApplicationResources()
	{
		synchronized(mLock)
		{
			// The threads are stopped first, then unregister and releaseDevice are queued before
			// the executor shuts down. shutdown lets already queued tasks finish, so both requests
			// are still sent.
			destroyDeviceListener();
			destroyServiceDetector();
			mService.unregister();
			mService.releaseDevice();
			mService.stopRequestExecutor();

			mAppCallback = null;
		}
	}

	@Override
	public boolean hasApplicationResources()
	{
		boolean hasResources;

		synchronized(mLock)
		{
			// Read under mLock so the check sees a consistent state relative to the teardown in
			// releaseApplicationResources.
			hasResources = mAppCallback != null || mDeviceEventListener != null;
		}

		return hasResources;
	}

	private void createDeviceListener()
	{
		synchronized(mLock)
		{
			destroyDeviceListener();
			mDeviceEventListener = new DeviceEventListener();
			mDeviceEventListener.start();
		}
	}

	private void setupService()
	{
		// The executor must exist before register and logDeviceInfo, because Service drops
		// requests that are submitted while it has none.
		mService.startRequestExecutor();
		mService.logDeviceInfo(HeadsetManager::logDeviceInfo);
		mService.register();
	}

	private void destroyDeviceListener()
	{
		synchronized(mLock)
		{
			if(mDeviceEventListener != null)
			{
				mDeviceEventListener.exit();
				mDeviceEventListener = null;
			}
		}
	}

	private void createServiceDetector()
	{
		synchronized(mLock)
		{
			destroyServiceDetector();
			mServiceDetector = new ServiceDetector();
			mServiceDetector.start();
		}
	}

	private void destroyServiceDetector()
	{
		synchronized(mLock)
		{
			if(mServiceDetector != null)
			{
				mServiceDetector.exit();
			}
		}
	}

	/**
	 * Daemon thread that pulls queued button events from the hub once a second and turns the first
	 * recognised one into a callback; exit() stops it.
	 */
	private class DeviceEventListener extends Thread
	{
		private static final long POLL_INTERVAL_MS = 1000L;

		private volatile boolean mStopped;

		private DeviceEventListener()
		{
			mStopped = false;
			setDaemon(true);
			setName("plantronics-device-listener");
		}

		@Override
		public void run()
		{
			if(!mService.hasConnectedDevice())
			{
				mStopped = true;
				return;
			}

			LOGGER.info("Starting button event listener");

			// Both calls are queued on the request executor, so the session may not exist yet for
			// the first polls. Until it does, getDeviceButtonEvents returns an empty list.
			mService.register();
			mService.attachDevice(PRIMARY_DEVICE_UID);
			while(!mStopped)
			{
				try
				{
					Thread.sleep(POLL_INTERVAL_MS);
				}
				catch(InterruptedException ex)
				{
					LOGGER.info("Interrupted during sleep");
				}

				if(!mStopped)
				{
					// The poll runs synchronously on this thread, not through the request
					// executor.
					dispatch(mService.getDeviceButtonEvents());
				}
			}

			LOGGER.info("Exiting button event listener");
		}

		private void dispatch(List<DeviceEventsDTO.DeviceEvent> events)
		{
			// Events are still fetched from the hub when no callback is set; they are simply
			// discarded here.
			DeviceCallback callback = mAppCallback;
			if(callback == null)
			{
				return;
			}

			for(DeviceEventsDTO.DeviceEvent e : events)
			{
				String dispatch = "Dispatching headset button event: " + e.getEvent_name();
				if(DeviceEventsDTO.DeviceEvent.MUTE_ON.equals(e.getEvent_name()))
				{
					LOGGER.info(dispatch);
					callback.onHeadsetMute(true);
					// Only the first recognised event per poll is delivered, and unrecognised
					// names are skipped. For example, [Talk, MuteOn] yields just one hook
					// callback.
					break;
				}
				else if(DeviceEventsDTO.DeviceEvent.MUTE_OFF.equals(e.getEvent_name()))
				{
					LOGGER.info(dispatch);
					callback.onHeadsetMute(false);
					break;
				}
				else if(DeviceEventsDTO.DeviceEvent.TALK.equals(e.getEvent_name()))
				{
					LOGGER.info(dispatch);
					callback.onHeadsetHook(callback.getNextHookState());
					break;
				}
			}
		}

		public void exit()
		{
			// The guard makes repeated exit calls harmless and avoids interrupting a thread that
			// has already stopped on its own.
			if(!mStopped)
			{
				mStopped = true;
				interrupt();
			}
		}
	}

	/**
	 * Daemon thread that checks hub availability every five seconds; on the first success it runs
	 * setupService and ends itself.
	 */
	private class ServiceDetector extends Thread
	{
		private static final long POLL_INTERVAL_MS = 5000L;

		private volatile boolean mStopped;

		private ServiceDetector()
		{
			mStopped = false;
			setDaemon(true);
			setName("plantronics-service-detector");
		}

		@Override
		public void run()
		{
			LOGGER.info("Started service detector");

			while(!mStopped)
			{
				try
				{
					Thread.sleep(POLL_INTERVAL_MS);
				}
				catch(InterruptedException ex)
				{
					LOGGER.info("Interrupted during sleep");
				}

				if(!mStopped)
				{
					if(mService.isAvailable())
					{
						setupService();
						// Stopping after setup prevents registering again on later polls.
						mStopped = true;
					}
				}
			}

			LOGGER.info("Exiting service detector");
		}

		public void exit()
		{
			if(!mStopped)
			{
				mStopped = true;
				interrupt();
			}
		}
	}
}
