/*
 * Stores accounts in insertion order and searches them one by one. set replaces the whole list,
 * while addAll appends without dropping accounts already present.
 */
package se.valtatix.lisa.viewablecontact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.valtatix.homeapiclient.dao.SharedAccount;

/**
 * Maps SharedAccounts to Anumbers and returns the corresponding Customerid ("owner" of the phone number).
 */
class SharedAccountMap {
    void addAll(Collection<SharedAccount> sharedAccounts) {
        mSharedAccounts.addAll(sharedAccounts);
    }

    SharedAccount find(String anumber) {
        // Linear scan where the first account whose number equals the argument wins. Null means no
        // account has the number.
        for (SharedAccount sa : mSharedAccounts) {
            if (sa.getAnumber().equals(anumber)) {
                return sa;
            }
        }

        return null;
    }

    int getCustomerId(String anumber) {
        // -1 is the result when no account has the number, so callers must treat it as "not
        // found".
        int cid = -1;

        SharedAccount sa = find(anumber);
        if (sa != null) {
            cid = sa.getCustomerId();
        }

        return cid;
    }

    void clear() {
        mSharedAccounts.clear();
    }

    void set(Collection<SharedAccount> sharedAccounts) {
        clear();
        addAll(sharedAccounts);
    }


    private final List<SharedAccount> mSharedAccounts = new ArrayList<>();

}
