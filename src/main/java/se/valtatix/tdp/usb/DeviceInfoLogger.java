/*
 * Logging sink for device descriptions; HeadsetManager::logDeviceInfo matches its signature.
 */
package se.valtatix.tdp.usb;

@FunctionalInterface
public interface DeviceInfoLogger {

    void log(final DeviceInfo... deviceInfoList);

}
