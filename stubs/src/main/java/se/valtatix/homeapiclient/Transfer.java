/*
 * Stand-in for the maker's home API library (not the maker's code): a request to the server to
 * toggle an attended transfer of the user's current call. The stand-in records the toggle in the
 * backend's "transfers" list (one entry per a-number with its "active" state) and tells the
 * backend's change listeners, so that the stand-in telephony server can act on it.
 */
package se.valtatix.homeapiclient;

import org.json.JSONObject;

import se.valtatix.standin.Backend;

public class Transfer {

    private final HomeUser mHomeUser;

    Transfer(HomeUser homeUser) {
        mHomeUser = homeUser;
    }

    /** Toggles the transfer; true when the server took the request. */
    public boolean toggle() throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        JSONObject entry = mHomeUser.request("transfer", () -> {
            Backend backend = Backend.get();
            synchronized (backend) {
                JSONObject t = backend.find("transfers", "anumber", mHomeUser.getUsername());
                if (t == null) {
                    t = new JSONObject().put("anumber", mHomeUser.getUsername()).put("active", false);
                    backend.list("transfers").put(t);
                }
                t.put("active", !t.getBoolean("active"));
                return t;
            }
        });
        Backend.get().fireChanged("transfers", entry);
        return true;
    }
}
