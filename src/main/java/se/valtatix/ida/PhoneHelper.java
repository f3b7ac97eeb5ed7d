/*
 * Chooses and applies softphone audio devices from stored device names. The name-based
 * applyAudioDevices looks up matching capture and playback devices and applies them as a pair only
 * when both exist and share a driver. Only on that success does it try the secondary ringtone
 * device, under the same driver rule. Lookups strip a driver prefix from the stored name and
 * prefer a WMME device over any other with that name.
 */
package se.valtatix.ida;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.phone.AudioDevice;
import se.valtatix.phone.Softphone;

/**
 * Soft phone helper class.
 *
 */
public class PhoneHelper
{

    private static final Logger LOGGER = LoggerFactory.getLogger(PhoneHelper.class);

    private PhoneHelper()
    {
    }

    /**
     * Strip away the driver name from the audio device name.
     *
     * Only the "PA - " and "WMME - " prefixes are stripped. Other device names are returned
     * as-is, and null is returned as null.
     *
     */
    public static String stripAudioDriver(String name)
    {
        if (name == null)
            return null;
        if (name.startsWith("PA - "))
            return name.substring("PA - ".length());
        if (name.startsWith("WMME - "))
            return name.substring("WMME - ".length());
        return name;
    }

    public static boolean applyDefaultDevices(Softphone phone)
    {
        LOGGER.info("Setting default audio devices");
        // Passes null for both input and output and returns the softphone's own result.
        return phone.setAudioDevices(null, null);
    }

    public static void applyAudioDevices(Softphone phone, String defaultCaptureDevice,
        String defaultPlaybackDevice, String secondaryRingtoneDevice)
    {
        List<AudioDevice> devices = phone.listAudioDevices();

        AudioDevice primaryInputDevice = findInputDevice(devices, defaultCaptureDevice);
        AudioDevice primaryOutputDevice = findOutputDevice(devices, defaultPlaybackDevice);
        // The ringtone device is looked up among output devices.
        AudioDevice secondaryOutputDevice = findOutputDevice(devices, secondaryRingtoneDevice);

        // If either primary device is missing or their drivers differ, nothing is applied and the
        // ringtone device is not tried.
        if (applyAudioDevices(phone, primaryInputDevice, primaryOutputDevice)) {
            LOGGER.info("Successfully set the primary audio devices. Input: " + defaultCaptureDevice
                    + ", Output: " + defaultPlaybackDevice);
            // A ringtone device that was not found is skipped without any log entry.
            if (secondaryOutputDevice != null) {

                if (applySecondaryRingtone(phone, primaryOutputDevice, secondaryOutputDevice)) {
                    LOGGER.info("Successfully set the secondary ringtone device: " + secondaryRingtoneDevice);
                } else {
                    LOGGER.warn("Failed to set secondary ringtone device: " + secondaryRingtoneDevice);
                }
            }
        } else {
            LOGGER.warn("Failed to set audio devices. Input: " + defaultCaptureDevice + ", Output: " + defaultPlaybackDevice + ", Ringtone: " + secondaryRingtoneDevice);
        }
    }

    public static boolean applyAudioDevices(Softphone phone, AudioDevice inputDevice, AudioDevice outputDevice)
    {
        boolean success = false;
        // A missing device makes this return false without calling the phone.
        if (inputDevice != null && outputDevice != null) {
            if (driverCompatibility(inputDevice, outputDevice)) {
                success = phone.setAudioDevices(inputDevice, outputDevice);
            } else {
                LOGGER.warn("Incompatible audio device drivers. Input:" + inputDevice.getDriver()
                        + " != Output:" + outputDevice.getDriver());
            }
        }
        return success;
    }

    public static boolean applySecondaryRingtone(Softphone phone, AudioDevice primaryOutputDevice, AudioDevice secondaryOutputDevice)
    {
        boolean success = false;
        if (primaryOutputDevice != null && secondaryOutputDevice != null) {
            // The ringtone device must use the same driver as the primary output device.
            if (driverCompatibility(primaryOutputDevice, secondaryOutputDevice)) {
                success = phone.setSecondaryRingtoneDevice(secondaryOutputDevice);
            } else {
                LOGGER.warn("Incompatible secondary audio device driver. Primary:" + primaryOutputDevice.getDriver() + " != Secondary:" + secondaryOutputDevice.getDriver());
            }
        }
        return success;
    }

    public static AudioDevice findInputDevice(List<AudioDevice> devices, String deviceName)
    {
        return findAudioDevice(devices, deviceName, true);
    }

    public static AudioDevice findOutputDevice(List<AudioDevice> devices, String deviceName)
    {
        return findAudioDevice(devices, deviceName, false);
    }

    public static boolean driverCompatibility(AudioDevice firstDevice, AudioDevice secondDevice)
    {
        // Driver names must match exactly.
        return firstDevice.getDriver().equals(secondDevice.getDriver());
    }

    private static AudioDevice findAudioDevice(List<AudioDevice> devices, String deviceName, boolean inputDevice)
    {
        // The stored name may carry a driver prefix, while device names are compared without it;
        // for example, "WMME - Speakers" becomes "Speakers". A null name matches nothing, so the
        // result is null.
        String name = stripAudioDriver(deviceName);
        AudioDevice wmmeDevice = null;
        AudioDevice otherDevice = null;
        for (AudioDevice device : devices) {

            // An input lookup needs at least one input channel, and an output lookup at least one
            // output channel.
            boolean filterDeviceType = inputDevice ?
                    device.getInputCount() > 0 :
                    device.getOutputCount() > 0;

            // When several devices of the same kind match, the last one in the list wins.
            if (filterDeviceType && device.getName().equals(name)) {
                if ("WMME".equals(device.getDriver()))
                    wmmeDevice = device;
                else
                    otherDevice = device;
            }
        }
        // A WMME match takes precedence; for example, if "Speakers" is listed under both WMME and
        // another driver, the WMME device is returned.
        if (wmmeDevice != null)
            return wmmeDevice;
        return otherDevice;
    }
}
