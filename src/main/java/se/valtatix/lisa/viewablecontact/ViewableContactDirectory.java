/*
 * Keeps an in-memory directory of viewable contacts, grouped by customer id, and resolves phone
 * numbers from calls, queue entries and logged calls to the best matching contact. When the
 * application signals sync stop, a background sync fetches shared operators and accounts, clears
 * the directory and refills it from extensions, callgroups, queues, refers and the contact list,
 * then announces readiness. Number lookups search the per-customer directories first, then
 * mParDirectory, and otherwise query the contact service remotely. A per-number latch map makes
 * concurrent lookups of one number share a single query. Later refreshes and single-contact
 * updates add into the existing directories and notify listeners through proxies obtained from the
 * application.
 */
package se.valtatix.lisa.viewablecontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;
import se.valtatix.homeapiclient.dao.Customer;
import se.valtatix.homeapiclient.dao.SharedAccount;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaComponent;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.ExtensionTracker;

/**
 * Most lookups return null or a ViewableContactUnknown instead of throwing when nothing matches;
 * the application is told this component is ready after its first completed sync.
 */
public class ViewableContactDirectory extends ContactDirectory implements LisaComponent {

  /**
   * Fired after every completed sync run, not only the first, with this directory as argument.
   */
  public interface OnViewableContactDirectoryReady {
 
    @EventBus.Callback
    void onViewableContactDirectoryReady(ViewableContactDirectory viewableContactDirectory);
  }
  /**
   * Fired when refreshContactsAsync finishes a successful refresh and after every
   * handleUpdatedContact call.
   */
  public interface OnDirectoryRefreshed {
    
    @EventBus.Callback
    void onDirectoryRefreshed();
  }
  
  /**
   * Fired from the asynchronous caller lookup, once for each GLOBAL contact it finds.
   */
  public interface OnNewVirtualContact {
    @EventBus.Callback
    void onNewVirtualContact(ViewableContact viewableContact);
  }
  
  /**
   * Only wires proxies and subscribes to sync-stop events; the directory stays empty until the
   * first doSync.
   */
  public ViewableContactDirectory(Lisa application) {
    mApplication = application;
    mHomeTopClient = application.getComponent(OperatorHomeTopClient.class);
    mOnDirectoryRefreshedProxy = application.getProxy(OnDirectoryRefreshed.class);
    mOnNewVirtualContactProxy = application.getProxy(OnNewVirtualContact.class);
    mOnViewableContactDirectoryReadyProxy = application.getProxy(OnViewableContactDirectoryReady.class);
    mContactLatches = new ConcurrentHashMap<String, CountDownLatch>();
    application.getEventBus().subscribe(ApplicationListener.SyncStopListener.class, mSyncStopListener);
    mNewContactListenerProxy = application.getProxy(ApplicationListener.NewContactCallback.class);
  }

  /**
   * Resolves a caller within the customer that owns contextAnumber. Each variant from
   * getPossibleNumbersToSearch for the context is mapped to a customer id, and the first variant
   * with an id other than -1 ends the outer loop, whether or not any caller variant then matched.
   * When nothing is found, mParDirectory is searched with the raw caller number.
   */
  private ViewableContact getCallerContact(String contextAnumber, String callerAnumber) {
    ViewableContact result = null;

    List<String> possibleContextNumbers = getPossibleNumbersToSearch(contextAnumber);

    List<String> possibleCallerAnums = getPossibleNumbersToSearch(callerAnumber);

    for (String contextNumber : possibleContextNumbers) {
      int cid = mSharedAccountMap.getCustomerId(contextNumber);
      if (cid != -1 && !callerAnumber.toLowerCase().contains("nknown") && !callerAnumber.contains("nonymous")) { // Anonymous or Unknown CallerID
        // Caller variants are tried in the order returned, and the first hit wins.
        for (String callerNumber : possibleCallerAnums) {
          result = getContactHelper(cid, callerNumber);
          if (result != null) {
            break;
          }
        }
        break;
      }
    }

    if (result == null) {
      logger.info("checking for '" + callerAnumber + "' in PAR");
      result = mParDirectory.find(callerAnumber);
    }
    return result;
  }

  /**
   * Uses the caller's own number as context, so the caller is looked up in the customer that owns
   * that number.
   */
  private ViewableContact getCallerContact(String callerAnum) {
    ViewableContact result = getCallerContact(callerAnum, callerAnum);
    logger.debug("getCallerContact(" + callerAnum + ") => Result: " + result);
    return result;
  }

  public ViewableContact getBestCallerContact(QueueEntry qe) {
    return getBestCallerContact(qe.getRDNIS(), qe.getQueue(), Utils.getCallerId(qe));
  }

  /**
   * Tries three contexts in order: rdnis, the queue's number, then the caller's own number.
   * Example: a queue call with rdnis null and no match in the queue's customer falls through to
   * the third step. A withheld number skips all three. The operator's own contact comes next, and
   * finally a ViewableContactUnknown is returned after starting a background lookup for numbers
   * that are not withheld.
   */
  public ViewableContact getBestCallerContact(String rdnis, Queue queue, String callerAnum) {

    ViewableContact result = null;
    if (!witheld(callerAnum)) {
      if (rdnis != null) {
        result = getCallerContact(rdnis, callerAnum);
      }
      if (result == null && queue != null) {
        result = getCallerContact(queue.getAnumber(), callerAnum);
      }
      if (result == null) {
        result = getCallerContact(callerAnum);
      }
    }
    // Compared against the raw caller number; mOperatorContact is null before the first sync.
    if (result == null && (mOperatorContact != null && mOperatorContact.getAnumber().equals(callerAnum))) {
      result = mOperatorContact;
    }
    if (result == null) {
      if (!witheld(callerAnum)) {
        lookupContactAsync(callerAnum);
      }
      // Withheld callers get an unknown contact with a null number rather than the marker string.
      result = new ViewableContactUnknown(witheld(callerAnum) ? null : callerAnum);
    }

    return result;
  }

  /**
   * Exact string comparison against ANUMBER and MOBILE with no normalisation, so differently
   * formatted forms of one number do not match.
   */
  static boolean matches(String anumber, ViewableContact viewableContact) {
    boolean matchingAnumber = viewableContact.getValueForColumn(Contact.CommonFields.ANUMBER, "").equals(anumber);
    boolean matchingMobile = viewableContact.getValueForColumn(Contact.CommonFields.MOBILE, "").equals(anumber);
    return matchingAnumber || matchingMobile;
  }

  /**
   * Runs lookup on a daemon thread so the caller is not held up by the latch wait of up to six
   * seconds or by the remote query, and the thread does not keep the JVM alive. Only GLOBAL
   * results are published.
   */
  private void lookupContactAsync(final String anumber) {
    Thread t = new Thread() {

      {
        setDaemon(true);
      }

      public void run() {
        List<ViewableContact> contacts = lookup(anumber);
        for (ViewableContact vc : contacts) {
          if (vc.getContact().getType() == Contact.ContactType.GLOBAL) {
            mOnNewVirtualContactProxy.onNewVirtualContact(vc);
          }
        }
      }
    };
    t.start();
  }

  /**
   * Remote lookup, deduplicated per number through mContactLatches. The first caller for a number
   * inserts a latch with count 1, queries the service and counts it down when done, also after a
   * caught service error. Later callers find the existing latch, wait up to six seconds and then
   * read the local directories through getCallerContact instead of querying again. On timeout they
   * return an empty list. A count-0 latch, as doSync registers for known numbers, returns at once.
   */
  private List<ViewableContact> lookup(String anumber) {    
    List<ViewableContact> result = new ArrayList<ViewableContact>();    
    // Null and anonymous numbers never reach the service.
    if(anumber == null || anumber.contains("nonymous")) {
      return result;
    }
    
    CountDownLatch newLatch = new CountDownLatch(1);
    CountDownLatch cdl = mContactLatches.putIfAbsent(anumber, newLatch);
    if (cdl != null) {
      try {
        // The latch stays in the map after release, so every later call for this number takes this
        // branch until invalidate or clear removes it.
        if(cdl.await(6, TimeUnit.SECONDS)) {
          ViewableContact contact = getCallerContact(anumber);
          if(contact != null) result.add(contact);
        }
        return result;
        
      } catch (InterruptedException e) {
        // After an interrupt the method falls through and runs the query itself, counting down the
        // other thread's latch at the end.
        logger.warn("Interrupted while waiting for contact latch", e);
      }
    } else {
      // putIfAbsent returned null, so the latch just inserted is the one to release.
      cdl = newLatch;
    }
    
    ContactQueryBuilder query = mHomeTopClient.getHomeUser().queryContacts();
    query.setIncludeGlobal(true);
    query.addExactRequirement(ContactQueryBuilder.QueryField.ANUMBER, anumber);
    try {
      ContactAvatarCache contactAvatarCache = mApplication.findComponent(ContactAvatarCache.class);
      // Without an avatar cache no query is made and the result stays empty, but the latch is
      // still released below.
      if (contactAvatarCache != null) {
        List<Contact> contacts = query.list();
        for (Contact contact : contacts) {
          ViewableContact vc;

          // GLOBAL results are also stored in mParDirectory under the searched number, which is
          // where getCallerContact finds them on later lookups.
          if (contact.getType() == Contact.ContactType.GLOBAL) {
            vc = new ViewableVirtualContact(contact, contactAvatarCache);
            mParDirectory.add(anumber, vc);
          } else {
            vc = new ViewableContactContact(contact, contactAvatarCache);
          }
          result.add(vc);
        }  
      }
    } catch (HomeClient.HomeClientException ex) {
      logger.warn("Lookup failed", ex);
    } catch (HomeClient.HomeClientAuthenticationException ex) {
      // Authentication failures are handed to the top client instead of being logged.
      mHomeTopClient.handleError(ex);
    }                
    // Reached on success and after caught service errors, releasing any threads waiting in the
    // branch above.
    cdl.countDown();    
    return result;
  }

  /**
   * Builds a fresh list on every call by concatenating all customer directories, so each search
   * built on it scans every contact.
   */
  public List<ViewableContact> getAllContacts() {
    List<ViewableContact> allContacts = new ArrayList<ViewableContact>();
    for (CustomerContactDirectory directory : mCustomerAnumMap.values()) {
      allContacts.addAll(directory.getContacts());
    }
    return allContacts;
  }

  /**
   * Matches the Extension object by reference, not by number.
   */
  public ViewableContact findContact(Extension extension) {
    for (ViewableContact vc : getAllContacts()) {
      if (vc.getExtensionTracker() != null) {
        if (vc.getExtensionTracker().getExtension() == extension) {
          return vc;
        }
      }
    }
    return null;
  }

  /**
   * Rank used to prefer one contact type over another: BOUND 4, PERSONAL 3, SHARED 2, any other
   * type 1, no contact 0.
   */
  private static int contactWeight(Contact contact) {
    if (contact == null) {
      return 0;
    }
    switch (contact.getType()) {
      case BOUND:
        return 4;
      case PERSONAL:
        return 3;
      case SHARED:
        return 2;
      default:
        return 1;
    }
  }

  /**
   * Descending weight: compare(BOUND, SHARED) gives 2 - 4 = -2, so BOUND sorts first.
   * Collections.sort is stable, so equal weights keep their order.
   */
  private static void sortBestMatchFirst(List<ViewableContact> contacts) {
    Collections.sort(contacts, new Comparator<ViewableContact>() {

      @Override
      public int compare(ViewableContact contact0, ViewableContact contact1) {
        return contactWeight(contact1.getContact()) - contactWeight(contact0.getContact());
      }
    });
  }

  public ViewableContact getOperatorContact() {
    return mOperatorContact;
  }

  /**
   * Returns the first contact whose id equals contactid; entries without a backing Contact are
   * skipped.
   */
  public ViewableContact findContactWithId(String contactid) {
    ViewableContact result = null;
    for (ViewableContact vc : getAllContacts()) {
      if (vc.getContact() != null) {
        if (vc.getContact().getId().equals(contactid)) {
          result = vc;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Reference match like findContact, but through getExtension directly instead of the extension
   * tracker.
   */
  public ViewableContact getViewableContactFromExtension(Extension extension) {
    ViewableContact result = null;
    for (ViewableContact contact : getAllContacts()) {
      if (contact.getExtension() == extension) {
        result = contact;
        break;
      }
    }

    logger.debug("getViewableContactFromExtension(" + extension + ") => Result: " + result);
    return result;
  }

  /**
   * GLOBAL contacts found by lookup are stored in mParDirectory, so they are searched there; other
   * types are found by id across all customers.
   */
  public ViewableContact getViewableContactFromContact(Contact contact) {
    ViewableContact result = null;

    if(contact.getType() == Contact.ContactType.GLOBAL) {
      result = mParDirectory.find(contact);
    } else {
      result = findContactWithId(contact.getId());
    }

    logger.debug("getViewableContactFromContact(" + contact + ") => Result: " + result);
    return result;
  }

  /**
   * Ignores customer boundaries. All contacts are sorted by weight, so a BOUND match wins over a
   * PERSONAL or SHARED one with the same number. mParDirectory is the fallback, and the result may
   * still be null.
   */
  public ViewableContact getContact(String anumber) {

    ViewableContact result = null;
    List<ViewableContact> contacts = getAllContacts();
    sortBestMatchFirst(contacts);
    for (ViewableContact viewableContact : contacts) {
      if (matches(anumber, viewableContact)) {
        result = viewableContact;
        break;
      }
    }

    if (result == null) {
      result = mParDirectory.find(anumber);
    }

    logger.debug("getContact(" + anumber + ") => Result: " + result);
    return result;
  }

  public ViewableContact getContact(LoggedCallDTO loggedCall) {
    return getContact(loggedCall.getNumber());
  }

  @Override
  public void clear() {
    mCustomerAnumMap.clear();
    mContactLatches.clear();
  }

  @Override
  public void invalidate(Contact contact) {
  }

  @Override
  public void invalidate(String anumber) {
    // Removing the latch lets the next lookup for this number query the service again instead of
    // reading the local directories.
    if(anumber != null) {
      if(mContactLatches.remove(anumber) == null) {
        logger.info("Unable to locate data in cache for '" + anumber + "'");
      }
    } else {
      logger.warn("Unable to locate apropriate key for contact cache invalidation");
    }
  }

  @Override
  public List<Contact> lookupUsingNumber(String number, boolean includeHidden) throws InterruptedException {
    logger.warn("Ignoring 'hidden' contact parameter");
    return lookupUsingNumber(number);
  }

  /**
   * Local contacts matching ANUMBER or MOBILE are returned first. The remote lookup is used only
   * when none match, and it can block for up to six seconds waiting on another thread's query.
   */
  @Override
  public List<Contact> lookupUsingNumber(String number) throws InterruptedException {
    List<Contact> result = new ArrayList<Contact>();
    for (ViewableContact vc : getAllContacts()) {
      if (vc.getContact() != null) {
        if (matches(number, vc)) {
          result.add(vc.getContact());
        }
      }
    }
    if (result.isEmpty()) {
      List<ViewableContact> contacts = lookup(number);
      for(ViewableContact vc : contacts) {
        result.add(vc.getContact());
      }
    }

    return result;
  }

  @Override
  public void syncAllContacts() {
  }

  /**
   * Collects contacts whose type is any of the given types; the HashSet drops duplicates by
   * Contact equality.
   */
  private Set<Contact> listContactsWithType(Contact.ContactType... types) {
    HashSet<Contact> result = new HashSet<Contact>();
    for (ViewableContact vc : getAllContacts()) {
      if (vc.getContact() == null) {
        continue;
      }
      Contact c = vc.getContact();
      for (Contact.ContactType type : types) {
        if (c.getType() == type) {
          result.add(c);
          break;
        }
      }
    }
    return result;
  }

  @Override
  public Set<Contact> listBoundContacts() {
    return listContactsWithType(Contact.ContactType.BOUND);
  }

  @Override
  public Set<Contact> listExternalContacts() {
    return listContactsWithType(Contact.ContactType.PERSONAL, Contact.ContactType.SHARED);
  }

  @Override
  public void asyncLookupContact(String number, AsyncContactLookupRunnable<List<Contact>> runnable) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected int getCacheSize() {
    return 0;
  }

  /**
   * Synchronized with doSync, so it waits for a running sync to finish. Once mAlive is false every
   * later doSync returns immediately, though refreshes and lookups can still add contacts.
   */
  @Override
  public synchronized void releaseApplicationResources() {
    clear();
    mAlive = false;
  }

  @Override
  public boolean hasApplicationResources() {
    // Reports resources while any latch or customer directory remains.
    return !mContactLatches.isEmpty() || !mCustomerAnumMap.isEmpty();
  }

  /**
   * Callers treat -1 as meaning that no customer owns the number.
   */
  public int getCustomerId(String rdnis) {
    return mSharedAccountMap.getCustomerId(rdnis);
  }

  /**
   * Failures are only logged. Because doSync clears the map first, the customer is then left with
   * no entry, and getAccessibleCustomerIds falls back to the id alone.
   */
  private void loadAccessibleCustomerIds(int customerid) {
    try {
      List<Integer> accessibleCustomerIds = mHomeTopClient.getHomeUser().getAccessibleCustomers(customerid);
      mAccesibleCustomerIdsMap.put(customerid, accessibleCustomerIds);
    } catch (HomeClient.HomeClientException ex) {
      logger.warn("Failed to load accessible customer ids for customer id " + customerid, ex);
    } catch (HomeClient.HomeClientAuthenticationException ex) {
      logger.warn(ex);
    }
  }

  /**
   * Unboxes the cached list into an array. Without an entry a customer can access only itself, so
   * id 12 gives {12}.
   */
  public int[] getAccessibleCustomerIds(int customerid) {
    List<Integer> customerIds = mAccesibleCustomerIdsMap.get(customerid);
    int[] result;
    if (customerIds != null) {
      result = new int[customerIds.size()];
      for (int i = 0; i < result.length; i++) {
        result[i] = customerIds.get(i);
      }
    } else {
      result = new int[]{customerid};
    }
    return result;
  }

  /**
   * Searches the customer's own directory first, then every customer's contacts outside
   * multi-tenant mode, then mParDirectory. getCustomerContactDirectory creates a directory when
   * none exists, so ccd is never null.
   */
  private ViewableContact getContactHelper(int cid, String anumber) {
    ViewableContact result = null;
    CustomerContactDirectory ccd = getCustomerContactDirectory(cid);
    if (ccd != null) {
      result = ccd.getContactFromAnumber(anumber);
    }
    // Outside multi-tenant mode, fall back to searching the contacts of all customers
    if (result == null && !mApplication.getRuntimeConfig().multiTenantMode.get()) {
      List<ViewableContact> searchResult = getContactsWithAnumber(getAllContacts(), anumber);
      if (!searchResult.isEmpty()) {
        // Takes the first entry after the descending weight sort in getContactsWithAnumber.
        result = searchResult.get(0);
      }
    }
    if (result == null) {
      result = mParDirectory.find(anumber);
    }
    return result;
  }
  
  /**
   * Tries the fields in priority order ANUMBER, MOBILE, ALTTELEPHONE1, ALTTELEPHONE2, searching a
   * later field only when earlier ones gave nothing. A contact matching on ANUMBER therefore hides
   * others that match only on MOBILE.
   */
  static List<ViewableContact> getContactsWithAnumber(List<ViewableContact> contacts, String number) {
    List<ViewableContact> result = new ArrayList<ViewableContact>();
    search(result, contacts, Contact.CommonFields.ANUMBER, number);
    if (result.isEmpty()) {
      search(result, contacts, Contact.CommonFields.MOBILE, number);
    }
    if (result.isEmpty()) {
      search(result, contacts, Contact.CommonFields.ALTTELEPHONE1, number);
    }
    if (result.isEmpty()) {
      search(result, contacts, Contact.CommonFields.ALTTELEPHONE2, number);
    }
    // Descending weight: of two hits, a BOUND contact (4) precedes a SHARED one (2), and entries
    // without a Contact (weight 0) go last.
    sortBestMatchFirst(result);
    return result;
  }
  
  /**
   * Exact equals against the column value, which is read with a null default; number must not be
   * null.
   */
  private static void search(List<ViewableContact> result, List<ViewableContact> contacts, Contact.CommonFields field, String number) {
    for (ViewableContact contact : contacts) {
      String contactnumber = contact.getValueForColumn(field, null);
      if (number.equals(contactnumber)) {
        result.add(contact);
      }
    }
  }

  /**
   * Looks only in the directory of the customer that owns the queue's number and matches the Queue
   * by reference. Without an owning customer the result is an unknown contact carrying the number.
   */
  public ViewableContact getQueueContact(Queue queue) {
    String number = queue.getAnumber();
    ViewableContact result = null;
    int cid = mSharedAccountMap.getCustomerId(number);
    if (cid != -1) {
      for (ViewableContact contact : getCustomerContactDirectory(cid).getContactsWithAnumber(number)) {
        if (contact.getQueue() == queue) {
          result = contact;
          break;
        }
      }
    }

    if (result == null) {
      result = new ViewableContactUnknown(number);

    }
    logger.debug("getQueueContact(" + queue + "/" + number + ") => Result: " + result);
    return result;
  }

  /**
   * Matches by queue name across all customers and returns null, not an unknown contact, when
   * nothing matches.
   */
  public ViewableContact getQueueContact(String queueName) {
    ViewableContact result = null;
    for (ViewableContact contact : getAllContacts()) {
      if (contact.getQueue() != null) {
        if (contact.getQueue().getName().equals(queueName)) {
          result = contact;
          break;
        }
      }
    }
    logger.debug("getQueueContact(" + queueName + ") => Result: " + result);
    return result;
  }

  /**
   * A number counts as withheld when it is null or contains the lower-case marker "unknown".
   */
  boolean witheld(String anumber) {
    return (anumber == null || anumber.contains("unknown"));
  }

  /**
   * Returns null for a withheld rdnis, and otherwise a real contact or an unknown contact carrying
   * the number. When no customer owns rdnis the id is -1, and only the cross-customer and
   * mParDirectory fallbacks can match.
   */
  public ViewableContact getRdnisContact(String rdnis) {
    ViewableContact result = null;
    if (!witheld(rdnis)) {
      int cid = mSharedAccountMap.getCustomerId(rdnis);
      result = getContactHelper(cid, rdnis);
    }
    if (result == null && !witheld(rdnis)) {
      result = new ViewableContactUnknown(rdnis);
    }
    logger.debug("getRdnisContact(" + rdnis + ") => Result: " + result);
    return result;
  }

  /**
   * Returns a copy that callers may change; an unknown id creates and keeps an empty directory.
   */
  public List<ViewableContact> getContactsForCustomerId(int customerid) {
    List<ViewableContact> result = new ArrayList<ViewableContact>();
    CustomerContactDirectory directory = getCustomerContactDirectory(customerid);
    result.addAll(directory.getContacts());
    return result;
  }
  
  /**
   * Empty until a sync has loaded the shared operators.
   */
  public List<Integer> getCustomerIds() {
    List<Integer> customerIds = new ArrayList<Integer>();
    if (mSharedOperators != null) {
      for (Customer customer : mSharedOperators) {
        customerIds.add(customer.getCustomerId()); 
      }
    }
    return customerIds;
  }
  
  private Customer getCustomer(int customerid) {
    Customer result = null;
    if (mSharedOperators != null) {
      for (Customer customer : mSharedOperators) {
        if (customer.getCustomerId() == customerid) {
          result = customer;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Null for a customer id that is not among the shared operators.
   */
  public String getCustomerName(int customerId) {
    Customer customer = getCustomer(customerId);

    return customer != null ?
        customer.getCustomerName() : null;
  }

  /**
   * Registers a callgroup, queue or refer in the directory of the customer that owns anumber
   * through a shared account. Numbers without a shared account are ignored before the type check,
   * so an unsupported resource type throws only for numbers that have one. A hidden contact with
   * the same ANUMBER is added alongside the resource.
   */
  public void add(String anumber, Object resource) {
    SharedAccount sa = mSharedAccountMap.find(anumber);
    if (sa != null) {
      CustomerContactDirectory directory = getCustomerContactDirectory(sa.getCustomerId());
      if (resource instanceof Callgroup) {
        logger.debug("Adding callgroup " + anumber);
        directory.add((Callgroup) resource);
      } else if (resource instanceof Queue) {
        logger.debug("Adding queue " + anumber);
        directory.add((Queue) resource);
      } else if (resource instanceof Refer) {
        logger.debug("Adding refer " + anumber);
        directory.add((Refer) resource);
      } else {
        throw new IllegalArgumentException(resource.getClass().toString());
      }
      Contact c = findHiddenContact(anumber);
      if(c != null) {
        logger.debug("Adding hidden contact for " + anumber);
        directory.add(c);
      }
    }
  }

  /**
   * Extensions whose number has no shared account are dropped without notice.
   */
  private void add(Extension e) {
    SharedAccount sa = mSharedAccountMap.find(e.getAnumber());
    if (sa != null) {
      CustomerContactDirectory directory = getCustomerContactDirectory(sa.getCustomerId());
      directory.add(e);
    }
  }
  
  /**
   * Full rebuild. Operators and accounts are fetched before clear, so a failed fetch leaves the
   * previous directory in place. After clear, the operator contact is reset to the
   * extension-tracker view. Extensions, callgroups, queues and refers are added next, then the
   * contact list, where handleContact may replace the operator contact.
   */
  private synchronized void doSync() {
    
    if(!mAlive) {      
      return;
    }

    logger.info("Sync start");
    try {
      mSharedOperators = mHomeTopClient.getHomeUser().getSharedOperators();
      mSharedAccountMap.set(mHomeTopClient.getHomeUser().getSharedAccounts());
    } catch (HomeClient.HomeClientException ex) {
      logger.error("Sync failed", ex);
      return;
    } catch (HomeClient.HomeClientAuthenticationException ex) {
      logger.error("Sync failed", ex);
      return;
    }
    
    // Also empties mContactLatches; the contact loop below registers latches again for the numbers
    // it loads.
    clear();

    mOperatorContact = new ViewableContactExtension(mApplication, mApplication.getComponent(LisaExtensionTracker.class));
    for (Extension e : mHomeTopClient.getExtensions()) {         
      add(e);
    }

    for (Callgroup cg : mHomeTopClient.getCallgroups()) {
      add(cg.getAnumber(), cg);
    }

    for (Queue q : mHomeTopClient.getQueues()) {
      add(q.getAnumber(), q);
    }

    for (Refer r : mHomeTopClient.getRefers()) {
      add(r.getAnumber(), r);
    }
        
    try {    
      ContactQueryBuilder queryBuilder = mHomeTopClient.getHomeUser().queryContacts();
      queryBuilder.setIncludeExtraHidden(true);
      queryBuilder.setSharedOperators(true);
      queryBuilder.setFeatureName("lisa");

      List<Contact> contacts = queryBuilder.list();

      for (Contact contact : contacts) {
        mNewContactListenerProxy.onNewContact(contact);
        handleContact(contact);
        // Each ANUMBER and MOBILE gets an already-released latch, so lookup reads the local
        // directories for these numbers without a remote query. This also happens for contacts
        // that handleContact excluded.
        for(Contact.CommonFields cf : new Contact.CommonFields[] {
          Contact.CommonFields.ANUMBER, 
          Contact.CommonFields.MOBILE
        }) {
            String key = contact.getField(cf).getValue();
            if(key != null) {
              mContactLatches.put(key, new CountDownLatch(0));
            }
          }
      }
    } catch (HomeClient.HomeClientAuthenticationException e) {
      logger.error("When trying to load contacts: ", e);
    } catch (HomeClient.HomeClientException e) {
      logger.error("When trying to load contacts: ", e);
    }

    // Loaded only in multi-tenant mode, with one service call per customer directory present after
    // this sync.
    if (mApplication.getRuntimeConfig().multiTenantMode.get()) {
      mAccesibleCustomerIdsMap.clear();
      for (int customerid : mCustomerAnumMap.keySet()) {
        loadAccessibleCustomerIds(customerid);
      }
    }

    logger.info("Sync done");
  }
  
  /**
   * Starts a new daemon thread so the subscriber returns at once. ContactDirectory2 is synced
   * first, then this directory. The ready event fires after every sync, but componentReady is
   * called only the first time.
   */
  private final ApplicationListener.SyncStopListener mSyncStopListener = new ApplicationListener.SyncStopListener() {
    @Override
    public void onSyncStop() {
      Thread t = new Thread() {
        {
          setDaemon(true);
        }

        public void run() {
      
          mApplication.getComponent(ContactDirectory2.class).syncAllContacts();
          doSync();
          mOnViewableContactDirectoryReadyProxy.onViewableContactDirectoryReady(ViewableContactDirectory.this);
          if(!mApplication.isReady(ViewableContactDirectory.this)) {
            mApplication.componentReady(ViewableContactDirectory.this);
          }
        }
      };
      t.start();
    }
  };

  /**
   * Returns the first hidden contact whose ANUMBER equals anumber exactly.
   */
  private Contact findHiddenContact(String anumber) {
    for (Contact contact : mHiddenContacts) {
      if (anumber.equals(contact.getField(Contact.CommonFields.ANUMBER).getValue())) {
        return contact;
      }      
    }
    return null;
  }

  /**
   * Compares E.164 forms, so a contact and an extension written in different number formats still
   * match. Every call converts each extension's number again.
   */
  private boolean isMonitored(Contact contact) {
    String e164ContactNumber = PhoneNumberUtils.convertToE164(contact.getField(Contact.CommonFields.ANUMBER).getValue());
    for (Extension e : mHomeTopClient.getExtensions()) {      
      String e164ExtensionNumber = PhoneNumberUtils.convertToE164(e.getAnumber());                    
      if (e164ExtensionNumber.equals(e164ContactNumber)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Handles contact that should be created/updated.
   */
  private void handleContact(Contact contact) {
    // Handles three cases. The user's own BOUND contact, matched on the raw ANUMBER, becomes
    // mOperatorContact as an aggregate of the contact and the user's extension tracker. Other
    // BOUND contacts are dropped unless an extension has the same E.164 number. Everything else
    // goes into the directory of its CUSTOMERID, where Integer.parseInt throws
    // NumberFormatException if that field is missing or not numeric.
    String strCid = contact.getField(Contact.CommonFields.CUSTOMERID).getValue(null);

    if (mHomeTopClient.getMyExtension().getAnumber().equals(contact.getField(Contact.CommonFields.ANUMBER).getValue())
            && contact.getType() == Contact.ContactType.BOUND) {
      ContactAvatarCache contactAvatarCache = mApplication.getComponent(ContactAvatarCache.class);
      ExtensionTracker extensionTracker = mApplication.getComponent(ExtensionHandler.class).getExtensionTracker(mHomeTopClient.getMyExtension());
      ViewableContactContact viewableContactContact = new ViewableContactContact(contact, contactAvatarCache);
      ViewableContactExtension viewableContactExtension = new ViewableContactExtension(mApplication, extensionTracker);
      mOperatorContact = new ViewableContactAggregate(viewableContactContact, viewableContactExtension);
    } else if (contact.getType() == Contact.ContactType.BOUND && !isMonitored(contact)) {
      logger.debug("Excluding contact for " + contact.getField(Contact.CommonFields.ANUMBER).getValue() + " since its not monitored");
    } else {            
      int cid = Integer.parseInt(strCid);
      CustomerContactDirectory directory = getCustomerContactDirectory(cid);      
      directory.add(contact);
    }       
  }
  /**
   * Refresh coalescing state, changed only under refreshContactLock: isRefreshingContacts marks a
   * running refresh, and refreshContactsAgain records that another request arrived meanwhile.
   */
  private final AtomicBoolean isRefreshingContacts = new AtomicBoolean(false);
  private final AtomicBoolean refreshContactsAgain = new AtomicBoolean(false);
  private final Object refreshContactLock = new Object();
 
  /**
   * At most one refresh thread runs at a time. A call during a running refresh only sets
   * refreshContactsAgain. When the running refresh ends it starts one more refresh with a null
   * callback, so several such calls collapse into one extra run, and their callbacks are not
   * invoked.
   */
  public void refreshContactsAsync(final Runnable callback) {

    boolean runNow;
    synchronized (refreshContactLock) {
      if (!isRefreshingContacts.getAndSet(true)) {
        refreshContactsAgain.set(false);
        runNow = true;
      } else {
        refreshContactsAgain.set(true);
        runNow = false;
      }
    }

    if (runNow) {

      Thread t = new Thread() {
        {
          setDaemon(true);
        }

        public void run() {
          try {

            // Passes a date exactly one day before now.
            Date yesterday = new Date(System.currentTimeMillis() - A_DAY_IN_MS);
            List<Contact> contacts = mHomeTopClient.getHomeUser().getAllContacts(yesterday);                
            for (Contact contact : contacts) {
              handleContact(contact);
            }            
            // The refresh event and the callback are skipped when the fetch throws.
            mOnDirectoryRefreshedProxy.onDirectoryRefreshed();
            if (callback != null) {
              callback.run();
            }

          } catch (HomeClient.HomeClientAuthenticationException ex) {
            mHomeTopClient.handleError(ex);
          } catch (HomeClient.HomeClientException ex) {
            logger.error("Failed to refresh contacts", ex);
          } finally {
            synchronized (refreshContactLock) {
              // Cleared before the flag is checked, so the nested refreshContactsAsync call sees
              // no refresh running and starts a new thread. Java monitors are reentrant, so that
              // call can take refreshContactLock while it is already held.
              isRefreshingContacts.set(false);
              if (refreshContactsAgain.get()) {              
                refreshContactsAsync(null);
              }
            }
          }
        }
      };
      t.start();
    }
  }  

  public static boolean matchesCallerId(QueueEntry queueEntry, ViewableContact contact) {
    return matchesCallerID(Utils.getCallerId(queueEntry), contact);
  }

  /**
   * Only the ANUMBER column is compared, listed twice, using exact equality.
   */
  public static boolean matchesCallerID(String anumber, ViewableContact contact) {
    return match(anumber, contact,
      Contact.CommonFields.ANUMBER,
      Contact.CommonFields.ANUMBER);
  }

  /**
   * Stops at the first field whose value equals anumber.
   */
  private static boolean match(String anumber, ViewableContact contact, Contact.CommonFields... fields) {
    boolean match = false;
    for(Contact.CommonFields field : fields) {
      match = match(anumber, contact.getValueForColumn(field, null));
      if(match) {
        break;
      }
    }              
    return match;
  }

  /**
   * A null number1 never matches, even against a null value.
   */
  private static boolean match(String number1, String number2) {    
    return number1 != null && number1.equals(number2);
  }

  /**
   * Listeners are notified even when replaceOrAddContact added nothing.
   */
  public void handleUpdatedContact(Contact contact) {
    replaceOrAddContact(contact);
    mOnDirectoryRefreshedProxy.onDirectoryRefreshed();
  }

  /**
   * Adds only into a customer directory that already exists. Contacts whose CUSTOMERID is not
   * numeric, or whose customer has no directory, are ignored.
   */
  private void replaceOrAddContact(Contact contact) {
    String cid = contact.getField(Contact.CommonFields.CUSTOMERID.toString()).getValue(null);
    if (StringUtils.isNumeric(cid)) {
      Integer customerId = Integer.parseInt(cid);
      if (customerId != null) {
        if (mCustomerAnumMap.containsKey(customerId)) {
          CustomerContactDirectory ccd = mCustomerAnumMap.get(customerId);
          ccd.add(contact);                 
        }
      }
    }
  }

  /**
   * Names of the four phone-number columns ANUMBER, MOBILE, ALTTELEPHONE1 and ALTTELEPHONE2.
   */
  private final static Set<String> NUMBER_FIELDS = new HashSet<String>(){
    private static final long serialVersionUID = -5019636322331105216L;

    {
      add("ANUMBER");
      add("MOBILE");
      add("ALTTELEPHONE1");
      add("ALTTELEPHONE2");
    }
  };

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, the look-back used by refreshContactsAsync.
   */
  private long A_DAY_IN_MS = 86400000L;
  static final Logger logger = Logger.getLogger(ViewableContactDirectory.class);
  private final OperatorHomeTopClient mHomeTopClient;
  private List<Customer> mSharedOperators;
  /**
   * Maps each customer id to that customer's contact directory. Entries are created lazily by
   * getCustomerContactDirectory and removed by clear.
   */
  private ConcurrentHashMap<Integer, CustomerContactDirectory> mCustomerAnumMap = new ConcurrentHashMap<Integer, CustomerContactDirectory>();
  /**
   * Searched by findHiddenContact whenever a callgroup, queue or refer is added.
   */
  List<Contact> mHiddenContacts = new ArrayList<Contact>();
  /**
   * Null before the first sync; set by doSync and replaced by handleContact for the user's own
   * BOUND contact.
   */
  private ViewableContact mOperatorContact;
  private final PARDirectory mParDirectory = new PARDirectory();
  /**
   * Maps numbers to shared accounts and customer ids; replaced at the start of every successful
   * sync.
   */
  private final SharedAccountMap mSharedAccountMap = new SharedAccountMap();
  /**
   * Filled only in multi-tenant mode; a missing entry means the customer can access only itself.
   */
  private final Map<Integer, List<Integer>> mAccesibleCustomerIdsMap = new HashMap<Integer, List<Integer>>();
  private final Lisa mApplication;
  private final OnViewableContactDirectoryReady mOnViewableContactDirectoryReadyProxy;
  private final OnDirectoryRefreshed mOnDirectoryRefreshedProxy;
  private final OnNewVirtualContact mOnNewVirtualContactProxy;
  /**
   * Cleared by releaseApplicationResources and checked at the start of doSync.
   */
  private boolean mAlive = true;
  private final ApplicationListener.NewContactCallback mNewContactListenerProxy;

  /**
   * Maps each number to a latch: count 1 while a remote lookup runs, count 0 once the number is
   * known. See lookup.
   */
  private final ConcurrentHashMap<String, CountDownLatch> mContactLatches;

  /**
   * Lazily creates and registers an empty directory, so it never returns null.
   */
  private CustomerContactDirectory getCustomerContactDirectory(int customerid) {
    CustomerContactDirectory directory = mCustomerAnumMap.get(customerid);
    if (directory == null) {
      CustomerContactDirectory created = new CustomerContactDirectory(mApplication);
      directory = mCustomerAnumMap.putIfAbsent(customerid, created);
      if (directory == null) {
        directory = created;
      }
    }
    return directory;
  }
  
  
}
