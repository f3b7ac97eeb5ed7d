/*
 * Composite headset controller that passes each call on to a fixed list of backends: a generic USB
 * controller and a Plantronics controller built on top of that same USB controller. Call-state
 * commands and callback registration go to every backend in list order. probe adds up their device
 * counts, and getAlertInfo joins their alerts into one list. As an application component, it
 * releases those backends that hold resources when the application asks.
 */
package se.valtatix.tdp.usb;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.phone.AudioDevice;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.usb.plantronics.PlantronicsController;
import se.valtatix.tdp.usb.plantronics.service.PlantronicsService;

public class HeadsetManager implements HeadsetController, Application.ApplicationComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeadsetManager.class);

    /**
     * Filled only in the constructor, with USB first, so every forwarded command reaches the USB
     * controller before the Plantronics one.
     */
    private List<HeadsetController> mControllers = new ArrayList<>();

    public HeadsetManager() {
        // Setup USB (HID) and Plantronics controllers; the USB controller is given the Plantronics
        // manufacturer name and is shared with the Plantronics controller
        USBController usbController = new USBController(DeviceInfo.Manufacturer.PLANTRONICS.toString());
        mControllers.add(usbController);
        mControllers.add(new PlantronicsController(new PlantronicsService(), usbController));
    }

    public List<AlertInfo> getAlertInfo(final AudioDevice... toLogCurrent) {
        List<AlertInfo> alertInfoList = new ArrayList<>();
        // Each backend receives the same device array, and the alerts keep the backends' order.
        mControllers.forEach(c -> alertInfoList.addAll(c.getAlertInfo(toLogCurrent)));
        return alertInfoList;
    }

    @Override
    public int probe(final boolean incrementClientCounter) {
        int deviceCount = 0;
        for (HeadsetController hc : mControllers) {
            // The flag is passed unchanged to every backend. For example, USB reporting 1 and
            // Plantronics 0 returns 1.
            deviceCount += hc.probe(incrementClientCounter);
        }
        return deviceCount;
    }

    @Override
    public void addDeviceCallback(DeviceCallback callback) {
        mControllers.forEach(c -> c.addDeviceCallback(callback));
    }

    @Override
    public void outgoingCall(String callId) {
        mControllers.forEach(c -> c.outgoingCall(callId));
    }

    @Override
    public void incomingCall(String callId, boolean ring) {
        mControllers.forEach(c -> c.incomingCall(callId, ring));
    }

    @Override
    public void answerCall() {
        mControllers.forEach(HeadsetController::answerCall);
    }

    @Override
    public void terminateCall() {
        mControllers.forEach(HeadsetController::terminateCall);
    }

    @Override
    public void muteCall(boolean mute) {
        mControllers.forEach(c -> c.muteCall(mute));
    }

    @Override
    public void stopAll() {
        mControllers.forEach(HeadsetController::stopAll);
    }

    @Override
    public void releaseApplicationResources() {
        // Only backends that are application components and report held resources are released;
        // the others are skipped silently.
        mControllers.forEach(c -> {
            if (c instanceof Application.ApplicationComponent
                    && ((Application.ApplicationComponent) c).hasApplicationResources()) {
                ((Application.ApplicationComponent) c).releaseApplicationResources();
            }
        });
    }

    @Override
    public boolean hasApplicationResources() {
        // True whenever any backend is present, which the constructor always ensures, whether or
        // not the backends hold anything.
        return !mControllers.isEmpty();
    }

    /**
     * Writes one INFO line per device, for example "* Supported: Plantronics (vid) / name (pid)
     * usage"; ids print in decimal.
     */
    public static void logDeviceInfo(final DeviceInfo... deviceInfoList) {
        for (DeviceInfo info : deviceInfoList) {
            // A null usage is printed as an empty string, which leaves a trailing space at the end
            // of the line.
            final boolean hasUsage = info.getHidUsageInfo() != null;
            LOGGER.info(String.format("* %s: %s (%s) / %s (%s) %s" ,
                    info.getStatus(),
                    info.getManufacturer(),
                    info.getVendorId(),
                    info.getProductName(),
                    info.getProductId(),
                    hasUsage ? info.getHidUsageInfo() : ""));
        }
    }


}
