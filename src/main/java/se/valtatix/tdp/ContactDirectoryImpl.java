/*
 * Implements the directory against the home API with a per-number in-memory cache. Each
 * digits-only number maps to a contact list in mContactCache and a CountDownLatch in
 * mContactLatches. The first thread to claim a number's latch queries the API, caches the result
 * and releases the latch, while concurrent callers wait up to three seconds and then read the
 * cache. syncAllContacts bulk-fills both maps with already-released latches, invalidate and clear
 * drop entries so the next lookup queries again, and releaseApplicationResources also shuts down
 * the shared executor.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;

public final class ContactDirectoryImpl extends ContactDirectory {

	private static final Logger LOGGER = LoggerFactory.getLogger(ContactDirectoryImpl.class);
	private final HomeUser mHomeUser;

	/*
	 * Use the latches to reduce the number of requests
	 */
	private final ConcurrentHashMap<String, CountDownLatch> mContactLatches;

	/**
	 * Keyed either by the exact digit string queried or by a contact's raw ANUMBER/MOBILE value,
	 * so one contact can sit under two keys.
	 */
	private final ConcurrentHashMap<String, List<Contact>> mContactCache;


	public ContactDirectoryImpl(final HomeUser homeUser) {
		mHomeUser = homeUser;
		mContactCache = new ConcurrentHashMap<String, List<Contact>>();
		mContactLatches = new ConcurrentHashMap<String, CountDownLatch>();
	}

	@Override
	public void clear() {
		mContactCache.clear();
		mContactLatches.clear();
	}

	@Override
	public void invalidate(final Contact contact) {
		if (contact == null) {
			throw new IllegalArgumentException("Contact must not be null");
		}

		// Drops every key the contact can sit under: each form lookupBestMatch tries for its ANUMBER
		// and MOBILE (the raw values syncAllContacts uses among them), quietly where none is cached.
		for (final Contact.CommonFields cf : new Contact.CommonFields[] {
				Contact.CommonFields.ANUMBER, Contact.CommonFields.MOBILE, }) {
			for (final String number : getPossibleNumbersToSearch(contact.getField(cf).getValue())) {
				mContactCache.remove(number);
				mContactLatches.remove(number);
			}
		}
	}

	@Override
	public void invalidate(final String number) {
		// Both the list and the latch are removed, so the next lookup claims a fresh latch and
		// queries the API again; a warning is logged for each map that had no entry.
		if (number != null) {
			if (mContactCache.remove(number) == null) {
				LOGGER.warn("Unable to locate data in cache for '" + number + "' (1)");
			}
			if (mContactLatches.remove(number) == null) {
				LOGGER.warn("Unable to locate data in cache for '" + number + "' (2)");
			}
		} else {
			LOGGER.warn("Unable to locate apropriate key for contact cache invalidation");
		}
	}

	/**
	 * Looks up the contacts having this number as anumber or mobile, excluding hidden ones.
	 */
	@Override
	public List<Contact> lookupUsingNumber(final String number) throws InterruptedException {
		return lookupUsingNumber(number, false);
	}

	/**
	 * Looks up the contacts having this number as anumber or mobile. Only numbers
	 * consisting of digits are looked up.
	 */
	@Override
	public List<Contact> lookupUsingNumber(final String number, final boolean includeHidden) throws InterruptedException {

		final List<Contact> result = new ArrayList<Contact>();

		/*
		 * Before launching a new request, check cache
		 * First check for a latch. If a latch already exists a request is in progress
		 * If not, check cache. If neither found, place a latch and ask the api.
		 */
		if (number != null && number.matches("^[0-9]+$")) {
			// putIfAbsent atomically elects a single fetching thread per number; every other
			// caller gets the existing latch and waits on it.
			final CountDownLatch newLatch = new CountDownLatch(1);
			CountDownLatch cdl = mContactLatches.putIfAbsent(number, newLatch);
			if (cdl != null) {
				// On timeout the caller gets an empty list, and the cache is not touched. A latch
				// created by syncAllContacts has count zero, so await returns immediately.
				if (!cdl.await(3, TimeUnit.SECONDS)) {
					return result;
				}
			} else {
				// This thread inserted the latch and is now responsible for counting it down.
				cdl = newLatch;
			}

			final List<Contact> cached = mContactCache.get(number);
			if (cached == null) {
				ContactQueryBuilder queryBuilder = mHomeUser.queryContacts();
				queryBuilder.setIncludeGlobal(true);
				// includeHidden only affects the query that fills the cache; later calls for the
				// same number read the cached list whatever flag they pass, because the key is the
				// number alone.
				queryBuilder.setIncludeHidden(includeHidden);
				queryBuilder.addExactRequirement(ContactQueryBuilder.QueryField.ANUMBER, number);
				queryBuilder.addExactRequirement(ContactQueryBuilder.QueryField.MOBILE, number);
				try {
					result.addAll(queryBuilder.list(true));
				} catch (HomeClient.HomeClientException e) {
					LOGGER.warn("Error looking up contact", e);
				} catch (final HomeClient.HomeClientAuthenticationException e) {
					// Fall through (return empty contact);
					LOGGER.warn("Error looking up contact", e);
				} finally {
					// Runs even when the query fails, so the empty or partial list is cached until
					// invalidated and waiting threads are released. The stored list is the same
					// object returned to this caller.
					mContactCache.put(number, result);
					cdl.countDown();
				}
			} else {
				// Cache hits copy into a new list, so those callers get an independent list.
				result.addAll(cached);
			}
		}

		return result;
	}

	@Override
	public void syncAllContacts() {
		try {
			// list contact that may be used to initiate calls, included global contacts
			final ContactQueryBuilder queryBuilder = mHomeUser.queryContacts();
			queryBuilder.setIncludeExtraHidden(true);
			queryBuilder.setSharedOperators(true);
			queryBuilder.setFeatureName("ida");

			for (final Contact contact : queryBuilder.list()) {
				// add index anumber and mobile
				for (final Contact.CommonFields cf : new Contact.CommonFields[] {
						Contact.CommonFields.ANUMBER, Contact.CommonFields.MOBILE, }) {
					final String key = contact.getField(cf).getValue();
					if (key != null) {
						final List<Contact> existing = mContactCache.get(key);
						if (existing != null) {
							final ArrayList<Contact> copy = new ArrayList<Contact>(existing);
							copy.add(contact);
							mContactCache.put(key, copy);
						} else {
							final ArrayList<Contact> list = new ArrayList<Contact>();
							list.add(contact);
							mContactCache.put(key, list);
							mContactLatches.put(key, new CountDownLatch(0));
						}
					}
				}
			}
		} catch (final HomeClient.HomeClientAuthenticationException e) {
			// On failure, contacts indexed before the exception stay in the cache.
			LOGGER.error("When trying to load contacts: ", e);
		} catch (final HomeClient.HomeClientException e) {
			LOGGER.error("When trying to load contacts: ", e);
		}
	}

	@Override
	public Set<Contact> listBoundContacts() {
		// The set removes duplicates of a contact indexed under both its numbers, as far as
		// Contact equality allows.
		final HashSet<Contact> set = new HashSet<Contact>();
		for (final List<Contact> contactList : mContactCache.values()) {
			for (final Contact contact : contactList) {
				if (contact.getType().equals(Contact.ContactType.BOUND)) {
					set.add(contact);
				}
			}
		}
		return Collections.unmodifiableSet(set);
	}

	@Override
	public Set<Contact> listExternalContacts() {
		final HashSet<Contact> set = new HashSet<Contact>();
		for (final List<Contact> contactList : mContactCache.values()) {
			for (final Contact contact : contactList) {
				if (contact.getType() == Contact.ContactType.PERSONAL
						|| contact.getType() == Contact.ContactType.SHARED) {
					set.add(contact);
				}
			}
		}
		return Collections.unmodifiableSet(set);
	}

	/**
	 * Returns the amount of items in the cache
	 */
	@Override
	protected final int getCacheSize() {
		// Counts number keys, not distinct contacts.
		return mContactCache.size();
	}

	@Override
	public void releaseApplicationResources() {
		mContactLatches.clear();
		mContactCache.clear();
		// After shutdown, lookups already queued may still run, but the pool accepts no new tasks.
		mExecutorService.shutdown();
	}

	@Override
	public boolean hasApplicationResources() {
		// Reports resources while anything is cached or the executor is still running.
		return !mContactLatches.isEmpty() ||
				!mContactCache.isEmpty() ||
				!mExecutorService.isShutdown();
	}
}
