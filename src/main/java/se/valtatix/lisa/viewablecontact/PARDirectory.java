/*
 * Caches ViewableContacts keyed by number in a concurrent map. An entry can be found either by the
 * exact number string or by the Contact object it holds.
 */
package se.valtatix.lisa.viewablecontact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.tdp.viewablecontact.ViewableContact;

class PARDirectory {

    public void add(String number, ViewableContact contact) {
        mEniroContactMap.put(number, contact);
    }

    public ViewableContact find(String anumber) {
        return mEniroContactMap.get(anumber);
    }

    public ViewableContact find(Contact contact) {
        ViewableContact result = null;
        // Linear scan comparing by reference rather than equals, so only the identical Contact
        // instance matches. Otherwise the result is null.
        for (ViewableContact vc : mEniroContactMap.values()) {
            if (vc.getContact() == contact) {
                result = vc;
                break;
            }
        }
        return result;
    }

    private Map<String, ViewableContact> mEniroContactMap = new ConcurrentHashMap<>();
}
