/*
 * Stand-in for the maker's telephony client library (not the maker's code): login parameters that
 * the client sends to the telephony server with its login.
 */
package se.valtatix.topclient;

import java.util.EnumMap;
import java.util.Map;

public class ClientParams {

    public enum ClientParam {
        INCLUDE_EXTENSIONS_WITHOUT_SIP_USER,
        SKIP_EXTENSION_PROFILES,
        OPERATOR_CLIENT_TYPE
    }

    private final Map<ClientParam, String> mParams = new EnumMap<>(ClientParam.class);

    public ClientParams() {
    }

    public void add(ClientParam key, String value) {
        mParams.put(key, value);
    }

    Map<ClientParam, String> asMap() {
        return mParams;
    }
}
