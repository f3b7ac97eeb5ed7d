/*
 * Declares the call-control operations that a UI binds to: answering, hanging up, hold, mute,
 * sending DTMF, queries for which softphone controls to show, and registering a call listener.
 * DTMFType maps each keypad key to the character it sends, which getDigit returns.
 */
package se.valtatix.ida;

import se.valtatix.phone.Softphone;

public interface CallControlBinding
{
    public enum DTMFType
    {
        ONE('1'), TWO('2'), THREE('3'), FOUR('4'), FIVE('5'),
        SIX('6'), SEVEN('7'), EIGHT('8'), NINE('9'), STAR('*'), ZERO('0'), POUND('#');

        private final char mDigit;

        DTMFType(char digit)
        {
            mDigit = digit;
        }

        public char getDigit()
        {
            return mDigit;
        }
    }

    void toggle();
    boolean answer();
    boolean hangup();
    void sendDTMF(DTMFType type);
    void hold();
    void unhold();
    void mute();
    void unmute();
    boolean isCallMuted();
    boolean isHolding();
    boolean showSoftphoneControls();
    boolean showToggleControl();
    boolean showCallInfoBalloon();
    <T> void showContact(T contact);

    void addCallListener(Softphone.SoftphoneCallListener listener);
}
