/*
 * Contract through which headset controllers report hardware events back to the application. Hook
 * changes and mute toggles arrive as callbacks, and each returns a boolean telling the controller
 * whether the event was handled or consumed. HeadsetManager.addDeviceCallback registers the same
 * callback with every backend it holds, so one listener may receive events from both the USB and
 * the Plantronics controllers.
 */
package se.valtatix.tdp.usb;

public interface DeviceCallback {

    /**
     * Hook handling is two-valued, so every hook event is either a hang-up (ON_HOOK) or an
     * off-hook/offer (OFF_HOOK); there is no neutral state.
     */
    enum HookState {
        ON_HOOK,
        OFF_HOOK
    }

    /**
     * A query the controller makes of the listener, not an event pushed to it; it returns one of
     * the two HookState values.
     */
    HookState getNextHookState();

    /**
     * Callback for headset hook triggers
     * Gets invoked on headset hook events, typically A/V Off Hook Switch and A Hang-up Switch HID usages
     *
     * @param hookState The hook action (on hook = hang up, off hook = off hook/offer)
     * @return true if deemed handled; false otherwise
     */
    boolean onHeadsetHook(HookState hookState);

    /**
     * Callback for headset mute trigger
     * Gets invoked on headset mute events, typically Mute HID usage
     * <p>
     * True should be returned if callback chooses to consume event (ie no further events is to be triggered),
     * otherwise false.
     * </p>
     * For example 1: UI controls headset, and thus upon mute trigger the UI should propagate the event
     * further to audio component via an independent mute callback, through which the headset controller desires
     * to be informed about the status change, and in which case the event should be consumed (thereby
     * preventing infinite loops from ensuing).
     * <p>
     * For example 2: UI controls headset, and thus upon mute trigger the UI should propagate the event
     * further to audio component via an independent mute callback, through which the headset controller is not
     * interested to be informed about the status change, and in which case the event should NOT be consumed (ie
     * will guarantee that the UI gets informed, accordingly and thereby UI shall update the headset).
     * </p>
     *
     * @param mute 'true' if event indicates to mute; otherwise false (unmute)
     * @return true if event obj consumed;  otherwise false (ie determines whether controller triggers custom events, or
     * not)
     */
    boolean onHeadsetMute(boolean mute);

}
