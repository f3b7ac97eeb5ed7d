/*
 * Backend contract for a headset vendor service, built on the Plantronics DTO types. It covers
 * availability and connection checks, starting and stopping a request executor, registration,
 * attaching and releasing the device, call commands addressed by a client id, and polling for
 * button events.
 */
package se.valtatix.tdp.usb;

import java.util.List;

import se.valtatix.tdp.usb.plantronics.dto.DeviceEventsDTO;
import se.valtatix.tdp.usb.plantronics.dto.DeviceInfoDTO;

public interface Service {

    boolean isAvailable();

    boolean hasConnectedDevice();

    void startRequestExecutor();

    void stopRequestExecutor();

    DeviceInfoDTO getDeviceInfo();

    void logDeviceInfo(DeviceInfoLogger deviceInfoLogger);

    void register();

    void unregister();

    /**
     * Takes the client id as a String, whereas the call commands below take an int.
     */
    void attachDevice(final String clientId);

    void releaseDevice();

    void outgoingCall(final int clientId, final String callId);

    void incomingCall(final int clientId, final String callId, final boolean ring);

    void answerCall(final int clientId);

    void terminateCall(final int clientId);

    void muteCall(final boolean mute);

    List<DeviceEventsDTO.DeviceEvent> getDeviceButtonEvents();

}
