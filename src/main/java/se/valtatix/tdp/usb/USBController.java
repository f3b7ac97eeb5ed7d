/*
 * Finds USB HID headsets through the hidapi native library, wraps each supported one in a
 * DeviceController, sends call state to them and passes their button events back to the
 * application. The constructor loads the native library once per process and gets the HID manager.
 * probe, called directly or by a daemon prober thread, lists HID devices, skips manufacturers on
 * the skip list, and starts a controller for each path that is neither opened nor blacklisted.
 * Started controllers live in one shared copy-on-write list, guarded by synchronizing on it, and a
 * controller's index in that list is the device id taken by the per-device methods. Call events
 * such as incomingCall and muteCall go to every controller, while controllers report hook and mute
 * changes to the single DeviceCallback through notifyHeadsetHook and notifyHeadsetMute.
 */
package se.valtatix.tdp.usb;

import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDDeviceNotFoundException;
import com.codeminders.hidapi.HIDManager;
import com.sun.jna.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.phone.AudioDevice;
import se.valtatix.phone.Library;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.OSDetect;

public final class USBController implements Application.ApplicationComponent, HeadsetController
{
	private static final Logger LOGGER = LoggerFactory.getLogger(USBController.class);

	/**
	 * Set only when the native library loads without error; it is static, so a failed load leaves
	 * every instance unsupported.
	 */
	private static final AtomicBoolean IS_SUPPORTED = new AtomicBoolean(false);
	
	/**
	 * Vendor and product ids matched in createDevice, plus the two HID usage pages used to pick
	 * which of a device's listed interfaces to open; the mono id is defined as the stereo id plus
	 * two.
	 */
	private static final int 	JABRA_VID 						= 2830,
								JABRA_EVOLVE_40_STEREO_PID 		= 774,		// Jabra Evolve Link+ MS
								JABRA_EVOLVE_40_MONO_PID		= JABRA_EVOLVE_40_STEREO_PID+2, // Jabra Evolve Link+ MS
								JABRA_EVOLVE_65_PID 			= 779,
								JABRA_SPEAK_510_PID 			= 1056,
								
								JABRA_LINK_265_PID 				= 8977,
								JABRA_LINK_260_PID 				= 8985,
								JABRA_BIZ_2400_PID 				= 8994,
								
								JABRA_LINK_360_PID 				= 41798,
								
								USAGE_PAGE_TELEPHONY			= 0x0b,
								USAGE_PAGE_CONSUMER				= 0x0c;
	
	/**
	 * Guards loadLibrary so the native load is tried at most once per process, even when that
	 * attempt fails.
	 */
	private static final AtomicBoolean HAS_BEEN_LOADED = new AtomicBoolean(false);
	
	/**
	 * Picks the native file from os.name: a name containing win gives the native/win dll, one
	 * containing mac the native/mac jnilib, and any other the native/linux so, each suffixed with
	 * the width from Library.bitWidth. Any Throwable, link errors included, is caught and logged,
	 * so construction goes on with HID unsupported.
	 */
	public static void loadLibrary()
	{
		// getAndSet checks and claims in one atomic step, so two controllers built at once cannot
		// both start a load.
		if (!HAS_BEEN_LOADED.getAndSet(true))
		{
			LOGGER.info("Loading USB HID library");
			try
			{
				final String 	osname 		= System.getProperty("os.name").toLowerCase(),
								bitwidth 	= Integer.toString(Library.bitWidth()),
								libname 	= "hidapi",
								classpathfilename = osname.contains("win") ? "native/win/"+libname+"-jni-"+bitwidth+".dll"
											: osname.contains("mac") ? "native/mac/lib"+libname+"-jni-"+bitwidth+".jnilib"
											: "native/linux/lib"+libname+"-jni-"+bitwidth+".so";
				
				Library.loadLibrary(null, libname, null, classpathfilename);
				IS_SUPPORTED.set(true);
			}
			catch(Throwable t)
			{
				LOGGER.error("Failed to load HID library", t);
			}
			finally
			{
				LOGGER.info("USB HID library loaded: " + IS_SUPPORTED.get());
			}
		}
	}
	
	@Override
	public void releaseApplicationResources()
	{
		// Controllers are reset, then the prober is stopped, then the controllers are stopped, and
		// the HID manager is released only after every controller has been stopped.
		reset();
		stopProberThread();
		
		synchronized (mDeviceControllers)
		{
			for (DeviceController dc : mDeviceControllers)
			{
				if (!dc.stop())
				{
					LOGGER.warn("Failed to stop device controller for " + dc);
				}
			}			
			mDeviceControllers.clear();
		}
		
		if (mHIDManager != null)
		{
			mHIDManager.release();	
		}
		
		// Dropping the callback means later hook and mute notifications from controllers return
		// false and reach no one.
		mCallbackRef.set(null);
	}
	
	@Override
	public boolean hasApplicationResources()
	{
		// True while a prober thread, a started controller or a registered callback remains.
		return mProberThreadRef.get() != null || !mDeviceControllers.isEmpty() || mCallbackRef.get() != null;
	}

	@Override
	public List<AlertInfo> getAlertInfo(AudioDevice...devices)
	{
		// This controller reports no alerts for any device.
		return Collections.emptyList();
	}
	
	@Override
	public int probe(boolean reset)
	{
		return probe(reset, null);
	}
	
	/**
	 * Returns -1 without probing when no HID manager could be obtained. A reset first resets every
	 * running controller and empties the blacklist, so paths that failed before are tried again.
	 * Every listed device goes into the attached list, but those from skipped manufacturers are
	 * neither logged nor started. The rest become UNSUPPORTED if blacklisted, ALREADY_OPENED if a
	 * controller holds the path, SUPPORTED if a new controller starts, or else UNSUPPORTED with
	 * the path blacklisted.
	 */
	public int probe(boolean reset, DeviceListener deviceListener)
	{
		int deviceCount = -1;
		if (mHIDManager != null)
		{
			deviceCount = 0;
			try
			{
				// A null listener keeps whichever listener was set before.
				if (deviceListener != null)
				{
					setDeviceListener(deviceListener);
				}
				
				if (reset)
				{
					reset();
					mBlacklist.clear();
				}

				try
				{
					
					LOGGER.info("Probing for HID devices:");
					// The attached list is cleared and refilled in place each probe, so it shows
					// only the latest listing.
					mAttachedDevices.clear();
					
					final List<DeviceInfo> deviceInfoList = new ArrayList<>();
					for (HIDDeviceInfo i : mHIDManager.listDevices())
					{
						final USBDeviceInfo deviceInfo = new USBDeviceInfo(i.getManufacturer_string(), i.getProduct_string(),
								i.getVendor_id(), i.getProduct_id(), i.getUsage(), i.getUsage_page());
						mAttachedDevices.add(deviceInfo);
						
						if (!mManufacturerSkipList.contains(i.getManufacturer_string()))
						{
							deviceInfoList.add(deviceInfo);
							if (mBlacklist.contains(i.getPath()))
							{
								deviceInfo.setStatus(DeviceInfo.DeviceStatus.UNSUPPORTED);
							}
							else
							{
								if (hasBeenOpened(i))
								{
									deviceInfo.setStatus(DeviceInfo.DeviceStatus.ALREADY_OPENED);
								}
								else if (startDevice(i))
								{
									deviceInfo.setStatus(DeviceInfo.DeviceStatus.SUPPORTED);
									deviceCount++;
								}
								else
								{
									deviceInfo.setStatus(DeviceInfo.DeviceStatus.UNSUPPORTED);
									// Blacklisting by path stops the periodic probes, which never
									// reset, from retrying this interface until a probe with
									// reset.
									mBlacklist.add(i.getPath());
								}
							}
						}
					}
					HeadsetManager.logDeviceInfo(deviceInfoList.toArray(new DeviceInfo[0]));
					
				}
				catch (IOException e)
				{
					LOGGER.warn("An error occurred when probing for devices (reset=" + reset + ")", e);
				}
			}
			catch (NullPointerException e)
			{
				// A NullPointerException raised during listing is caught here, so a failing
				// library does not end the prober thread.
				LOGGER.warn("Failed to probe devices. Library raised " + e.getMessage());
			}
		}
		else
		{
			LOGGER.warn("HID not supported");
		}
		return deviceCount;
	}
	
	public boolean stopProberThread()
	{
		synchronized (mProberThreadRef)
		{
			// The reference is cleared under the same lock startProberThread uses, so the next
			// start always creates a fresh thread; true is returned only when a live thread was
			// interrupted.
			final Thread thread = mProberThreadRef.getAndSet(null);
			if (thread != null && thread.isAlive())
			{
				thread.interrupt();
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Starts a daemon thread that sleeps timeoutMs, probes without reset and repeats, and returns
	 * false if a live prober already exists. An interrupt during the sleep ends the loop through
	 * InterruptedException, while one during a probe is seen by the isInterrupted check that
	 * follows it. Being a daemon, the thread does not keep the JVM alive.
	 */
	public boolean startProberThread(final long timeoutMs)
	{
		synchronized (mProberThreadRef)
		{
			final Thread thread = mProberThreadRef.get();
			if (thread == null || !thread.isAlive())
			{
				final Thread t = new Thread() 
				{
					@Override
					public void run()
					{
						LOGGER.info("Device prober thread started");
						try
						{
							do
							{
								Thread.sleep(timeoutMs);
								// Probing without reset keeps the blacklist, so each round only
								// tries paths that have not failed before.
								probe(false);
								
							} while(!isInterrupted());
						}
						catch (InterruptedException e)
						{
							LOGGER.info("Device prober thread stopped");
						}
					}
				};
				t.setDaemon(true);
				t.setName("device-prober-thread");
				t.start();
				
				// Set after start but still inside the lock, so stopProberThread cannot run
				// between the two and miss the thread.
				mProberThreadRef.set(t);
				
				return true;
			}
			else if (thread.isAlive())
			{
				LOGGER.warn("Device prober thread is already running");
			}
			return false;
		}
	}
	
	public List<DeviceInfo> getAttachedDevices()
	{
		// Read-only view of the live list, so callers see later probes' results as the list is
		// refilled.
		return Collections.unmodifiableList(mAttachedDevices);		
	}
	
	@Override
	public void addDeviceCallback(final DeviceCallback callback)
	{
		// Only one callback is kept; a new one replaces the previous one.
		mCallbackRef.set(callback);
	}
	
	private void setDeviceListener(DeviceListener listener)
	{
		mListenerRef.set(listener);		
	}
	
	/**
	 * Labels each controller with its list index, which is the device id the per-device methods
	 * take; a product or manufacturer string that cannot be read keeps its placeholder.
	 */
	public final List<String> listControllers()
	{
		final List<String> devices = new ArrayList<>();
		
		synchronized (mDeviceControllers)
		{
			for (int i=0;i<mDeviceControllers.size();i++)
			{
				DeviceController dc = mDeviceControllers.get(i);
				
				String product = "<Unknown product>", manufacturer = "<Unknown manufacturer>";
				try
				{
					product = dc.mHIDDevice.getProductString();
				}
				catch(IOException e) {}
				
				try
				{
					manufacturer = dc.mHIDDevice.getManufacturerString();
				}
				catch(IOException e) {}
				
				devices.add("Device " + i + " = " + product + " (productid=" + dc.mHIDDeviceInfo.getProduct_id() + "), " 
						+ manufacturer +" (vendorid=" + dc.mHIDDeviceInfo.getVendor_id() + ")");
			}
		}
		
		return devices;
	}	

	/**
	 * Sends the same hook state to every controller: outgoingCall and answerCall take headsets off
	 * hook, terminateCall puts them back on hook.
	 */
	private void setHookState(boolean offHook)
	{
		synchronized (mDeviceControllers)
		{
			for (DeviceController deviceController : mDeviceControllers)
			{
				deviceController.setHeadsetOffHook(offHook);
			}			
		}
	}

	@Override
	public void outgoingCall(String contact)
	{
		setHookState(true);
	}
	
	@Override
	public void incomingCall(String contact, boolean autoAnswer)
	{
		// With autoAnswer the call goes straight off hook through answerCall, otherwise every
		// headset rings; setHookState takes the same lock again, which Java allows since monitors
		// are reentrant.
		synchronized (mDeviceControllers)
		{
			if (autoAnswer)
			{
				answerCall();
			}
			else
			{
				for (DeviceController deviceController : mDeviceControllers)
				{
					deviceController.setHeadsetRingtone(true);			
				}
			}
		}		
	}
	
	@Override
	public void answerCall()
	{
		setHookState(true);
	}
	
	@Override
	public void terminateCall()
	{
		setHookState(false);
	}
	
	@Override
	public void muteCall(boolean mute)
	{
		synchronized (mDeviceControllers)
		{
			for (DeviceController deviceController : mDeviceControllers)
			{
				deviceController.setHeadsetMute(mute);
			}			
		}
	}
	
	/**
	 * The per-device methods look up the controller by list index and return false, -1 or null, or
	 * do nothing, when the id is out of range.
	 */
	public boolean setBlocking(int deviceid, boolean blocking)
	{
		final DeviceController dc = getDeviceController(deviceid);
		if (dc != null)
		{
			return dc.setBlocking(blocking);
		}
		return false;
	}

	public int readTimeout(int deviceid, int timeout, byte[] data)
	{
		final DeviceController dc = getDeviceController(deviceid);
		if (dc != null)
		{
			// Reads into data for up to timeout through the controller's HID device; -1 means
			// there is no controller for the id.
			return dc.mHIDDevice.readTimeout(data, timeout);
		}
		return -1;
	}

	public void setDebug(int deviceid, boolean debugEnabled)
	{
		final DeviceController dc = getDeviceController(deviceid);
		if (dc!=null)
		{
			dc.setDebugEnabled(debugEnabled);
		}
	}
	
	public void write(int deviceid, byte[] data)
	{
		final DeviceController dc = getDeviceController(deviceid);
		if (dc != null)
		{
			// Goes through the controller's asynchronous write, so this returns no result and
			// reports no failure.
			dc.writeAsync(data);
		}
	}
	
	public int sendFeatureReport(int deviceid, byte[] data)
	{
		final DeviceController dc = getDeviceController(deviceid);
		if (dc != null)
		{
			try
			{
				// Returns the library's result, or -1 when the id is invalid or the send throws.
				return dc.mHIDDevice.sendFeatureReport(data);
			}
			catch(IOException e)
			{
				LOGGER.warn("Unable to send feature report for device " + deviceid, e);
			}
		}
		return -1;
	}
	
	
	public int getFeatureReport(int deviceid, byte[] data)
	{
		final DeviceController dc = getDeviceController(deviceid);
		if (dc != null)
		{
			try
			{
				return dc.mHIDDevice.getFeatureReport(data);
			}
			catch(IOException e)
			{
				LOGGER.error("Unable to retrieve feature report for device " + deviceid, e);
			}
		}
		return -1;
	}
	
	public String getInfo(int deviceid)
	{
		final DeviceController dc = getDeviceController(deviceid);
		if (dc != null)
		{
			return dc.toString();
		}
		return null;
	}
	
	/**
	 * Ids are list indexes, so removing a controller shifts the ids of the controllers after it
	 * down by one; an out-of-range id is logged and gives null.
	 */
	private DeviceController getDeviceController(int deviceid)
	{
		DeviceController dc = null; 
		try
		{
			dc = mDeviceControllers.get(deviceid);
		}
		catch(IndexOutOfBoundsException e)
		{
			LOGGER.warn("Invalid device id " + deviceid, e);
		}
		return dc;
	}
	
	public boolean isSupported()
	{
		// Needs both the loaded library and a HID manager, since getInstance can fail even after a
		// good load.
		return IS_SUPPORTED.get() && mHIDManager != null;
	}
	
	@Override
	public void stopAll()
	{
		// The listener is read once, so one listener is told of every removal before its
		// controller is stopped, and the list is emptied at the end.
		final DeviceListener deviceListener = mListenerRef.get();
		synchronized (mDeviceControllers)
		{
			for(final DeviceController deviceController : mDeviceControllers)
			{
				if (deviceListener != null)
				{
					LOGGER.info("Stopping USB device " + deviceController.mHIDDeviceInfo.getProduct_string());
					deviceListener.onDeviceRemoved(deviceController.mHIDDeviceInfo.getProduct_string());
				}
				deviceController.stop();
			}
			mDeviceControllers.clear();
		}
	}
	
	/**
	 * Notifies the listener and stops the controller outside the lock, then removes it, and
	 * returns whether it was still in the list, so a controller already cleared by stopAll gives
	 * false.
	 */
	protected boolean stopDeviceController(final DeviceController deviceController)
	{
		final DeviceListener deviceListener = mListenerRef.get();
		if (deviceListener != null)
		{
			LOGGER.info("Stopping USB device " + deviceController.mHIDDeviceInfo.getProduct_string());
			deviceListener.onDeviceRemoved(deviceController.mHIDDeviceInfo.getProduct_string());
		}
		deviceController.stop();
		
		boolean remove;
		synchronized (mDeviceControllers)
		{
			remove = mDeviceControllers.remove(deviceController);
		}
		return remove;
	}

	protected boolean notifyHeadsetHook(boolean offhook)
	{
		// Returns the callback's answer, or false when no callback is registered.
		final DeviceCallback deviceCallback = mCallbackRef.get();
		if (deviceCallback != null)
		{
			return deviceCallback.onHeadsetHook(offhook ? DeviceCallback.HookState.OFF_HOOK : DeviceCallback.HookState.ON_HOOK);
		}
		return false;
	}

	protected boolean notifyHeadsetMute(boolean mute)
	{
		final DeviceCallback deviceCallback = mCallbackRef.get();
		if (deviceCallback != null)
		{
			return deviceCallback.onHeadsetMute(mute);
		}
		return false;
	}
	
	/**
	 * Skip-list names are matched exactly against each device's manufacturer string in probe. If
	 * the library did not load or getInstance throws, the manager stays null, and probe,
	 * isSupported and releaseApplicationResources treat HID as unavailable.
	 */
	public USBController(final String...manufacturerSkipList)
	{
		HIDManager hidManager = null;
		mManufacturerSkipList.addAll(Arrays.asList(manufacturerSkipList));
		
		loadLibrary();
		
		if (IS_SUPPORTED.get())
		{
			try
			{
				hidManager = HIDManager.getInstance();
			}
			catch (Throwable e)
			{
				LOGGER.warn("An error occurred loading the HID manager", e);
			}
		}

		mHIDManager = hidManager;		
	}
	
	/**
	 * Returns a controller only for the known vendor id with a known product id and, for most
	 * products, the expected usage page, so that only one of the interfaces a device lists is
	 * opened; anything else gives null. HID errors while opening are logged and also give null,
	 * which probe turns into a blacklisted path.
	 */
	private DeviceController createDevice(final HIDDeviceInfo hidDeviceInfo, int deviceid)
	{
		DeviceController deviceController = null;
		try
		{
			if (hidDeviceInfo.getVendor_id() == JABRA_VID)
			{
				switch(hidDeviceInfo.getProduct_id())
				{
				case JABRA_EVOLVE_65_PID:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.JabraEvolve65(this, deviceid, hidDeviceInfo);
					}
					break;
				case JABRA_SPEAK_510_PID:
					// Matched on the consumer page on Mac and on the telephony page on Windows; on
					// other platforms this product never gets a controller.
					if ((Platform.isMac() && hidDeviceInfo.getUsage_page() == USAGE_PAGE_CONSUMER)
							|| (Platform.isWindows() && hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY))
					{
						deviceController = new DeviceController.JabraSpeak510(this, deviceid, hidDeviceInfo);
					}
					break;
					
				case JABRA_EVOLVE_40_STEREO_PID:
				case JABRA_EVOLVE_40_MONO_PID:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.JabraEvolveLink(this, deviceid, hidDeviceInfo);
					}
					break;

				case 0x1016:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.Jabra930(this, deviceid, hidDeviceInfo);
					}
					break;

				case 0x750:
				case 0x751:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.Jabra750(this, deviceid, hidDeviceInfo);
					}
					break;
					
				case 0x1021:
					// On Windows only the telephony usage page is used
					if (OSDetect.isWindows())
					{
						if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
						{
							deviceController = new DeviceController.Jabra9450(this, deviceid, hidDeviceInfo);
						}
					}
					else
					{
						// On other platforms every usage page of this product is accepted.
						deviceController = new DeviceController.Jabra9450(this, deviceid, hidDeviceInfo);
					}
					break;
					
				case 0x1022:
					// Accepted on any usage page and any platform.
					deviceController = new DeviceController.Jabra9450(this, deviceid, hidDeviceInfo);
					break;
					
				case 0x34d:
					if (OSDetect.isMac() && hidDeviceInfo.getUsage_page() == USAGE_PAGE_CONSUMER)
					{
						deviceController = new DeviceController.Jabra750a(this, deviceid, hidDeviceInfo);
					}
					else if (OSDetect.isWindows() && hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.Jabra750a(this, deviceid, hidDeviceInfo);
					}
					break;
					
				case 0x34e:
				case 0x34f:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.Jabra750aMSMono(this, deviceid, hidDeviceInfo);
					}
					break;
					
				case 0x412:
				case 0x910:
					// On Mac any usage page is accepted; elsewhere only the telephony page.
					if (OSDetect.isMac() || hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.JabraLink280(this, deviceid, hidDeviceInfo);
					}
					break;

				case JABRA_LINK_265_PID:
				case JABRA_LINK_260_PID:
				case JABRA_BIZ_2400_PID:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.JabraLink26x(this, deviceid, hidDeviceInfo);
					}
					break;

				case 0x1041:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.Jabra9470(this, deviceid, hidDeviceInfo);
					}
					break;

				case 0x1042:
					// This product id gets no controller; the listener is told of a configuration
					// error, and probe then blacklists the path, so the warning does not repeat
					// until a probe with reset.
					LOGGER.warn("Misconfigured headset detected: " + hidDeviceInfo);
					final DeviceListener deviceListener = mListenerRef.get();
					if (deviceListener != null)
					{
						deviceListener.onDeviceConfigurationError(hidDeviceInfo.getProduct_string());
					}
					break;
					
				case JABRA_LINK_360_PID:
					if (hidDeviceInfo.getUsage_page() == USAGE_PAGE_TELEPHONY)
					{
						deviceController = new DeviceController.JabraLink360(this, deviceid, hidDeviceInfo);
					}
					break;
				}
			}
		}
		catch (HIDDeviceNotFoundException e)
		{
			LOGGER.warn("An error occurred", e);
		}
		catch (IOException e)
		{
			LOGGER.warn("An error occurred", e);
		}
		
		return deviceController;
	}
	
	private boolean startDevice(HIDDeviceInfo hidDeviceInfo)
	{
		synchronized (mDeviceControllers)
		{
			// Checked again under the lock, because probe's earlier check was made without it and
			// the prober thread and a direct probe may run at once.
			if (!hasBeenOpened(hidDeviceInfo))
			{
				// The new controller's id is the current list size, which becomes its index once
				// it is added below.
				final DeviceController deviceController = createDevice(hidDeviceInfo, mDeviceControllers.size());
				// A controller that fails to start is dropped and never added, so probe blacklists
				// its path.
				if(deviceController != null && deviceController.start())
				{
					LOGGER.info("Starting USB device:" + System.getProperty("line.separator") + deviceController.toString());
					mDeviceControllers.add(deviceController);
					
					final DeviceListener deviceListener = mListenerRef.get();
					if (deviceListener != null)
					{
						deviceListener.onDeviceAdded(hidDeviceInfo.getProduct_string());
					}
					return true;
				}
			}
			return false;			
		}
	}
	
	private boolean hasBeenOpened(HIDDeviceInfo i)
	{
		synchronized (mDeviceControllers)
		{
			for (DeviceController dc : mDeviceControllers)
			{
				// Devices are matched by HID path, so interfaces of one product with different
				// paths count separately.
				if (dc.mHIDDeviceInfo.getPath().equals(i.getPath()))
				{
					return true;
				}
			}			
		}
		return false;
	}

	public void reset()
	{
		synchronized (mDeviceControllers)
		{
			for (DeviceController dc : mDeviceControllers)
			{
				dc.reset();
			}			
		}
	}
	
	/**
	 * Told, by product string, when a controller starts or stops and when a misconfigured device
	 * is found.
	 */
	public interface DeviceListener
	{
		public void onDeviceAdded(String deviceName);
		public void onDeviceRemoved(String deviceName);
		public void onDeviceConfigurationError(String deviceName);
	}
	
	/**
	 * Record of one listed HID device for logging and getAttachedDevices; its status stays
	 * UNSUPPORTED until probe sets it.
	 */
	private class USBDeviceInfo implements DeviceInfo
	{
		private String manufacturer = "", productName = "";
		private int vendorId, productId, usage, usagePage;
		private DeviceStatus status = DeviceStatus.UNSUPPORTED;

		private USBDeviceInfo(String manufacturer, String productName, int vendorId, int productId, int usage, int usagePage)
		{
			this.manufacturer = manufacturer;
			this.productName = productName;
			this.vendorId = vendorId;
			this.productId = productId;
			this.usage = usage;
			this.usagePage = usagePage;
		}

		@Override
		public String getManufacturer()
		{
			return manufacturer;
		}

		@Override
		public String getProductName()
		{
			return productName;
		}

		@Override
		public int getVendorId()
		{
			return vendorId;
		}

		@Override
		public int getProductId()
		{
			return productId;
		}

		@Override
		public String getHidUsageInfo()
		{
			// Joined as usage, a plus sign, then usage page; for example usage 5 on page 11 gives
			// 5+11.
			return usage + "+" + usagePage;
		}

		@Override
		public DeviceStatus getStatus()
		{
			return status;
		}

		private void setStatus(DeviceStatus status)
		{
			this.status = status;
		}
	}

	private final HIDManager mHIDManager;

	/**
	 * Copy-on-write, so the unlocked reads in getDeviceController and hasApplicationResources see
	 * a consistent snapshot, while writes and multi-step reads synchronize on the list.
	 */
	private final List<DeviceController> mDeviceControllers = new CopyOnWriteArrayList<>();
	private final AtomicReference<DeviceCallback> mCallbackRef = new AtomicReference<>();
	private final AtomicReference<DeviceListener> mListenerRef = new AtomicReference<>();
	private final AtomicReference<Thread> mProberThreadRef = new AtomicReference<>();
	/**
	 * Filled once in the constructor and only read after that.
	 */
	private final List<String> mManufacturerSkipList = new ArrayList<>();
	private List<DeviceInfo> mAttachedDevices = new CopyOnWriteArrayList<>();
	/**
	 * HID paths whose start failed; a concurrent set, because the prober thread and direct probes
	 * may change it at the same time.
	 */
	private final Set<String> mBlacklist = new ConcurrentSkipListSet<>();
}
