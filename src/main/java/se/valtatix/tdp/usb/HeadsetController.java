/*
 * Common operations for a headset backend: probing for devices, registering event callbacks and
 * mirroring call state (outgoing, incoming, answered, terminated, muted) onto the hardware.
 * HeadsetManager implements it as a composite over several backends.
 */
package se.valtatix.tdp.usb;

import java.util.List;

import se.valtatix.phone.AudioDevice;

public interface HeadsetController {

    List<AlertInfo> getAlertInfo(final AudioDevice... toLogCurrent) ;

    int probe(final boolean incrementClientCounter);

    void addDeviceCallback(final DeviceCallback deviceCallback);

    void outgoingCall(final String callId);

    void incomingCall(final String callId, final boolean ring);

    void answerCall();

    void terminateCall();

    void muteCall(final boolean mute);

    void stopAll();

}
