/*
 * Stand-in for the maker's softphone library (not the maker's code): the one place where the
 * stand-in softphone meets the stand-in PBX (se.valtatix.standin.Pbx). Each account has its own
 * link; it is the account's SIP endpoint at the PBX and passes the PBX's requests for the
 * account's channels to the account. REGISTER and INVITE are authenticated against the SIP
 * account of the user in the shared stand-in backend.
 */
package se.valtatix.phone;

import org.json.JSONObject;

import se.valtatix.standin.Backend;
import se.valtatix.standin.Pbx;

final class PbxLink implements Pbx.Endpoint
{
    private final Softphone.SoftphoneAccount mAccount;

    PbxLink(Softphone.SoftphoneAccount account)
    {
        mAccount = account;
    }

    /** False when the password is wrong or the PBX has no extension for the user. */
    boolean register(String user, String password)
    {
        return authenticated(user, password) && Pbx.get().register(user, this);
    }

    void unregister(String user)
    {
        Pbx.get().unregister(user, this);
    }

    /**
     * The channel of the phone's leg, or null when the password is wrong or the user is no
     * extension of the PBX.
     */
    String originate(String user, String password, String number)
    {
        return authenticated(user, password) ? Pbx.get().originate(user, number) : null;
    }

    /**
     * A user who has a SIP account in the backend must give its password; other users are left to
     * the PBX.
     */
    private static boolean authenticated(String user, String password)
    {
        Backend backend = Backend.get();
        synchronized (backend) {
            for (Object o : backend.list("users")) {
                JSONObject sip = ((JSONObject) o).optJSONObject("sip");
                if (sip != null && sip.optString("username").equals(user))
                    return sip.optString("password").equals(password);
            }
        }
        return true;
    }

    boolean answer(String channel)
    {
        return Pbx.get().answer(channel);
    }

    boolean ringing(String channel)
    {
        return Pbx.get().ringing(channel);
    }

    boolean hangup(String channel)
    {
        return Pbx.get().hangup(channel);
    }

    boolean hangup(String channel, int sipCode)
    {
        return Pbx.get().hangup(channel, sipCode);
    }

    boolean hold(String channel, boolean onHold)
    {
        return Pbx.get().hold(channel, onHold);
    }

    boolean sendDtmf(String channel, char digit)
    {
        return Pbx.get().sendDtmf(channel, digit);
    }

    @Override
    public void onIncoming(String channelId, String callerNumber, String callerName, boolean autoAnswer)
    {
        mAccount.incoming(channelId, callerNumber, autoAnswer);
    }

    @Override
    public void onRemoteRinging(String channelId)
    {
        mAccount.remoteRinging(channelId);
    }

    @Override
    public void onConnected(String channelId)
    {
        mAccount.connected(channelId);
    }

    @Override
    public void onHangup(String channelId, int sipCode)
    {
        mAccount.ended(channelId, sipCode);
    }
}
