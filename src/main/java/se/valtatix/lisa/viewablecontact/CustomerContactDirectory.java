/*
 * Keeps one customer's contacts in a list that can be changed while it is being read. Every source
 * object (server contact, call group, refer, queue or extension) is wrapped in a ViewableContact
 * and sent through add(ViewableContact). That method scans the existing entries and reacts to the
 * first match only. A server contact with the same id replaces the old one. A live contact and a
 * server contact with the same number are merged into a ViewableContactAggregate. A newer server
 * contact is swapped into an existing aggregate that has the same id. Lookups by number go to
 * ViewableContactDirectory over the same list.
 */
package se.valtatix.lisa.viewablecontact;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactContact;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;

/**
 * Holds the contacts of a customer. A live contact and a contact with the same
 * number are combined into one aggregate contact.
 */
public class CustomerContactDirectory {

    CustomerContactDirectory(Application application) {
        mApplication = application;
    }

    /*
     * Compare two contacts and if they are two parts of the same person, return a merged contact.
     */
    private ViewableContact combine(ViewableContact vc1, ViewableContact vc2) {
        // Argument order does not matter, because the aggregate is always built as (server
        // contact, live contact). Any other pairing is logged and gives null, and add then drops
        // the incoming entry while keeping the existing one.
        ViewableContact result = null;
        if (vc1 instanceof ViewableContactLive && vc2 instanceof ViewableContactContact) {
            result = new ViewableContactAggregate((ViewableContactContact) vc2, (ViewableContactLive) vc1);
        } else if (vc1 instanceof ViewableContactContact && vc2 instanceof ViewableContactLive) {
            result = new ViewableContactAggregate((ViewableContactContact) vc1, (ViewableContactLive) vc2);
        } else {
            logger.error("Wrong matching of contacts " + vc1 + " and " + vc2);
        }

        return result;
    }

    /**
     * Rebuilds the aggregate around the fresh server contact only when its id equals the id of the
     * one already inside, and carries the live part over unchanged. On an id mismatch it returns
     * null, so add goes on scanning.
     */
    private ViewableContactAggregate combine(ViewableContactAggregate aggregate, ViewableContactContact newContactContact) {
        ViewableContactAggregate result = null;

        ViewableContactLive liveContact = aggregate.getViewableContactLive();
        ViewableContactContact oldContactContact = aggregate.getViewableContactContact();

        if (oldContactContact.getContact().getId().equals(newContactContact.getContact().getId())) {
            result = new ViewableContactAggregate(newContactContact, liveContact);
        }

        return result;
    }

    /**
     * At most one existing entry is replaced or merged per call, because each branch breaks out of
     * the loop once it has acted. Removing from mContacts inside the loop works because the
     * CopyOnWriteArrayList iterator walks a snapshot.
     */
    void add(ViewableContact tvc) {
        for (ViewableContact tvc2 : mContacts) {
            // Don't combine two contacts from the server
            if (tvc instanceof ViewableContactContact && tvc2 instanceof ViewableContactContact
                    && tvc.getContact().getId().equals(tvc2.getContact().getId())) {
                // The incoming contact is appended after the loop, so it takes the old entry's
                // place without being checked against any other entry.
                logger.debug("Contact was updated on server, replacing");
                mContacts.remove(tvc2);
                break;
            } else if (tvc.isCombineableWith(tvc2) || tvc2.isCombineableWith(tvc)) {
                // Example: an extension whose number converts to the same E.164 number as an
                // arriving server contact is removed, and their aggregate is stored instead. If
                // combine returns null, tvc becomes null and nothing is added.
                ViewableContact newTvc = combine(tvc, tvc2);
                if (newTvc != null) {
                    mContacts.remove(tvc2);
                }
                tvc = newTvc;
                break;
            } else if (tvc2 instanceof ViewableContactAggregate && tvc instanceof ViewableContactContact) {
                ViewableContactAggregate newAggregate = combine((ViewableContactAggregate) tvc2, (ViewableContactContact) tvc);
                if (newAggregate != null) {
                    mContacts.remove(tvc2);
                    tvc = newAggregate;
                    break;
                }
            }
        }

        // Null here means combine rejected the pair. The existing entry stays and the new one is
        // dropped.
        if (tvc != null) {
            mContacts.add(tvc);
        }
    }


    /**
     * Returns a copy, so a caller can change the set without touching the directory.
     */
    public Set<ViewableContact> getContacts() {
        return new HashSet<>(mContacts);
    }

    /**
     * Each typed add only builds the matching ViewableContact and routes it through
     * add(ViewableContact), so all merge rules apply to it.
     */
    void add(Contact contact) {
        add(new ViewableContactContact(contact, mApplication.getComponent(ContactAvatarCache.class)));
    }

    void add(Callgroup callgroup) {
        add(new ViewableContactCallgroup(callgroup));
    }

    void add(Refer refer) {
        add(new ViewableContactRefer(refer, mApplication));
    }

    void add(Queue queue) {
        add(new ViewableContactQueue(queue, mApplication));
    }

    void add(Extension ext) {
        // Extensions are wrapped through the tracker that ExtensionHandler supplies for them, and
        // ViewableContactExtension then listens on that tracker.
        ExtensionHandler extensionHandler = mApplication.getComponent(ExtensionHandler.class);
        add(new ViewableContactExtension(mApplication, extensionHandler.getExtensionTracker(ext)));
    }

    ViewableContact getContactFromAnumber(String number) {
        // When several entries share the number, the first one in list order is returned. Null
        // means no entry has it.
        List<ViewableContact> contacts = ViewableContactDirectory.getContactsWithAnumber(mContacts, number);
        if (!contacts.isEmpty()) {
            return contacts.get(0);
        }

        return null;
    }

    List<ViewableContact> getContactsWithAnumber(String number) {
        return ViewableContactDirectory.getContactsWithAnumber(mContacts, number);
    }

    /**
     * Copy-on-write, so the loop in add and the lookups see a stable snapshot while entries are
     * added or removed.
     */
    private final List<ViewableContact> mContacts = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger(CustomerContactDirectory.class);
    private final Application mApplication;
}
