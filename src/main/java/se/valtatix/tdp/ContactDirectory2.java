/*
 * Keeps an in-memory directory of contacts keyed by phone number, plus a map of the customer's
 * extensions keyed by normalized number; both are filled through ApiClient calls. populate must
 * succeed before most instance methods run, because they dereference the logged-in session or the
 * extension map it loads. Each number lookup runs on its own daemon thread. It consults the cache
 * first, then falls back to a remote lookup with a timeout, and uses one latch per number so
 * concurrent lookups of the same number wait for the first instead of all calling the API. Static
 * helpers convert numbers between "+" form and leading-zero form, build display names, and adapt a
 * ContactDTO to the Contact interface field by field.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.SessionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.CustomerEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.resource.ContactsResource;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.api.internal.resource.MassEditResource;
import se.valtatix.api.internal.resource.SessionResource;
import se.valtatix.api.internal.util.EntityFilter;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactField;
import se.valtatix.homeapiclient.dao.GeoPosition;

/**
 * ContactDirectory is used for handling contacts. Looked up contacts are cached in memory by number.
 */
public class ContactDirectory2 implements Application.ApplicationComponent
{
	/**
	 * Shared by all instances and used only to give each lookup thread a distinct name suffix.
	 */
	private static final AtomicInteger LOOKUP_COUNT = new AtomicInteger(0);

	/**
	 * canSendText refuses texting when the logged-in extension's top route key starts with this
	 * prefix.
	 */
	private static final String FLOW_FREE_NUMBER_START = "0989";
	/**
	 * Upper bound on passes in populate; each pass retries only the pieces that are still null.
	 */
	private static final int NUM_LOAD_ATTEMPTS = 5;
	private static final Logger LOG = LoggerFactory.getLogger(ContactDirectory2.class);

	/**
	 * Single shared immutable marker cached for numbers whose lookup found nothing. addContact
	 * recognizes it by identity, so it must stay one instance and must never be mutated.
	 */
	private static final List<ContactDTO> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<ContactDTO>());
	/**
	 * Bound on one remote number lookup; threads waiting on another thread's latch get one extra
	 * second so that lookup can finish first.
	 */
	private static final int LOOKUP_TIMEOUT_MS = 5000;

	private final RuntimeConfig mRuntimeConfig;
	/**
	 * Number to contacts that have it as fixed or mobile number; every value is either a mutable
	 * CopyOnWriteArrayList or EMPTY_LIST.
	 */
	private final ConcurrentHashMap<String, List<ContactDTO>> mContactCache = new ConcurrentHashMap<String, List<ContactDTO>>();
	/**
	 * Holds a latch per number while the first lookup thread for that number is running.
	 */
	private final ConcurrentHashMap<String, CountDownLatch> mLookupLatches = new ConcurrentHashMap<String, CountDownLatch>();

	private ApiClient mApiClient;
	private SessionDTO mLoggedInUser;
	/**
	 * Null until updateContactExtensionMap succeeds; populate treats null as not loaded yet.
	 */
	private Map<String, ExtensionDTO> mContactExtensionMap = null;
	private EntityFilter mApplicationEntityFilter;

	public ContactDirectory2(EntityFilter applicationEntityFilter, ApiClient apiClient, RuntimeConfig runtimeConfig)
	{
		mApplicationEntityFilter = applicationEntityFilter;
		mApiClient = apiClient;
		mRuntimeConfig = runtimeConfig;
	}

	public void syncAllContacts()
	{
		// The request completes asynchronously; a failure is only logged and leaves the cache as
		// it was.
		mApiClient.execute(new ApiClient.InternalApiRunnable<ContactsResource, List<ContactDTO>>()
		{
			@Override
			public List<ContactDTO> run(ContactsResource contactsResource)
			{
				LOG.info("Contact directory (2) contact syncronization started");
				return contactsResource.listContacts();
			}

			public void onError(ApiClient.ApiClientException e)
			{
				LOG.warn("Failed to retrieve contact database", e);
			}

			@Override
			public void onResult(List<ContactDTO> result)
			{
				if (result == null)
				{
					LOG.warn("Contact directory (2) got empty result. Returning early.");
					return;
				}
				LOG.info("Contact directory (2) got result: " + result.size());

				for (ContactDTO contactDTO : result)
				{
					// Contacts are merged into the existing entries; nothing is cleared before the
					// sync.
					addContact(contactDTO);
				}
				
				LOG.info("Contact directory (2) has synchronized all contacts");
			}
		});
	}

	/**
	 * Indexes the contact under its fixed and its mobile number, e.g. fixed "+468123" and mobile
	 * "+46701" give two keys; a missing or empty number is skipped.
	 */
	private void addContact(ContactDTO contact)
	{
		for (NumberDTO number : Arrays.asList(contact.getFixed(), contact.getMobile()))
		{
			String numberKey = number != null ? number.getNumber() : null;
			if (numberKey != null && numberKey.length() > 0)
			{
				List<ContactDTO> newList = new CopyOnWriteArrayList<ContactDTO>();
				// putIfAbsent creates the list atomically, so two threads adding to a new number
				// cannot replace each other's list; newList is kept only when this call stored it.
				List<ContactDTO> list = mContactCache.putIfAbsent(numberKey, newList);
				if (list == null)
				{
					newList.add(contact);
				}
				else if (list == EMPTY_LIST)
				{
					// The shared empty marker is unmodifiable, so it is replaced by a new list
					newList.add(contact);
					mContactCache.put(numberKey, newList);
				}
				else
				{
					list.add(contact);
				}
			}
		}
	}

	/**
	 * Returns true only if both the session and the extension map were loaded within
	 * NUM_LOAD_ATTEMPTS passes; each pass blocks on the API calls through get().
	 */
	public boolean populate()
	{
		for (int i = 0; i < NUM_LOAD_ATTEMPTS; i++)
		{
			if (mLoggedInUser == null)
			{
				updateLoggedInExtension();
			}
			if (mContactExtensionMap == null)
			{
				updateContactExtensionMap();
			}
			if (mLoggedInUser != null && mContactExtensionMap != null)
			{
				break;
			}
		}
		
		return mLoggedInUser != null && mContactExtensionMap != null;
	}

	private ExtensionDTO updateLoggedInExtension()
	{
		try
		{
			// get() blocks until the asynchronous call completes; a null result makes populate try
			// again.
			mLoggedInUser = mApiClient.execute(new ApiClient.InternalApiRunnable<SessionResource, SessionDTO>()
			{
				@Override
				public SessionDTO run(SessionResource resource)
				{
					return resource.getLoggedInSession(RequestConfig.EVERYTHING);
				}

				public void onError(ApiClient.ApiClientException e)
				{
					LOG.warn("Failed to get logged in extension", e);
				}
			}).get();
			
			if (mLoggedInUser == null)
			{
				return null;
			}
			else
			{
				// Records whether the extension has SIP info; this runs only after mLoggedInUser
				// is known to be non-null, because getLoggedInExtension dereferences it.
				mRuntimeConfig.setHasSIP(getLoggedInExtension().getSipInfo() != null);
				return mLoggedInUser.getExtension();	
			}
		} 
		catch (InterruptedException e)
		{
			LOG.warn("Interrupted while getting logged in user", e);
			return null;
		} 
		catch (ExecutionException e)
		{
			LOG.warn("While getting logged in user", e);
			return null;
		}
	}

	private Map<String, ExtensionDTO> updateContactExtensionMap()
	{
		try 
		{
			mContactExtensionMap = mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, Map<String, ExtensionDTO>>() 
			{
				@Override
				public Map<String, ExtensionDTO> run(ExtensionsResource resource)
				{
					// Fetches the extensions with their contact data included, limited by the
					// application's entity filter.
					List<ExtensionDTO> contacts = resource.getExtensions(
							new RequestConfig(RequestConfig.RequestParam.CONTACT),
							mApplicationEntityFilter
							);
					Map<String, ExtensionDTO> extensionMap = new HashMap<String, ExtensionDTO>();
					for (ExtensionDTO extension : contacts)
					{
						// The key is the top route key in "+" form, e.g. "0812345" becomes
						// "+46812345". Without one, the contact's fixed number is used unchanged.
						// An extension with neither is stored under a null key, and a later
						// extension with the same key replaces an earlier one.
						String number = formatNumber(extension.getTopRouteKey());
						if (number == null && extension.getContact() != null)
							number = extension.getContact().getFixedNumber();
						extensionMap.put(number, extension);
					}
					return extensionMap;
				}
				
				public void onError(ApiClient.ApiClientException e)
				{
					LOG.warn("Failed to fetch contacts", e);
				}
			}).get();
			return mContactExtensionMap;
		}
		catch (InterruptedException e)
		{
			LOG.warn("Interrupted while updating contact extension map", e);
		}
		catch (ExecutionException e)
		{
			LOG.warn("Execution failed while updating contact extension map", e);
		}
		return null;
	}

	/**
	 * Precondition: populate succeeded; before that mLoggedInUser is null.
	 */
	public ExtensionDTO getLoggedInExtension()
	{
		return mLoggedInUser.getExtension();
	}

	public interface LookupCallable
	{
		void onResult(List<ContactDTO> contactDTOList);
	}

	public interface LookupSingleContactCallable
	{
		void onResult(ContactDTO contactDTO);
	}

	/**
	 * Best match is the first element of the lookup result, or null for an empty list, which also
	 * covers failed or timed-out lookups.
	 */
	public void lookupBestMatchAsync(String number, final LookupSingleContactCallable bestMatchCallable)
	{
		lookupAsync(number, new LookupCallable()
		{
			@Override
			public void onResult(List<ContactDTO> result)
			{
				ContactDTO contact = null;
				if (!result.isEmpty())
					contact = result.get(0);
				bestMatchCallable.onResult(contact);
			}
		});
	}

	/**
	 * On success the cache is updated before the callback runs; the callback is not called when no
	 * contact comes back or the request fails.
	 */
	public void lookupContact(final ContactEntityKey contactKey, final LookupSingleContactCallable callable)
	{
		mApiClient.execute(new ApiClient.InternalApiRunnable<ContactsResource, ContactDTO>()
		{
			@Override
			public ContactDTO run(ContactsResource contactsResource)
			{
				return contactsResource.getContactUsingEntityKey(contactKey);
			}

			@Override
			public void onResult(ContactDTO contactDTO)
			{
				if (contactDTO != null)
				{
					replaceContact(contactDTO);
					callable.onResult(contactDTO);
				}
				else
				{
					LOG.warn("No contact found for key '" + contactKey + "'");
				}
			}

			public void onError(ApiClient.ApiClientException e)
			{
				LOG.warn("Failed to get contact with key '" + contactKey + "'", e); 
			}
		});
	}

	/**
	 * Swaps in the new object for the cached contact with the same key in every list holding it.
	 * Breaking right after the remove and add keeps the for-each loop from going on over the list
	 * it changed. A contact not yet cached is indexed under its numbers instead.
	 */
	private void replaceContact(ContactDTO contactDTO)
	{
		boolean replaced = false;
		for (List<ContactDTO> contacts : mContactCache.values())
		{
			for (ContactDTO oldContact : contacts)
			{
				if (contactDTO.getKey().equals(oldContact.getKey()))
				{
					contacts.remove(oldContact);
					contacts.add(contactDTO);
					replaced = true;
					break;
				}
			}
		}
		
		if (!replaced)
			addContact(contactDTO);
	}

	public void lookupAsync(String numberToLookUp, final LookupCallable callable)
	{
		if (numberToLookUp == null)
		{
			LOG.info("Attempted to look up unset number, not performing contact lookup...");
			return;
		}
		String loggedInUserNumber = null;
		// The user's own fixed number, or else mobile number, is passed to
		// Utils.getInternationalizedNumber along with the number to look up.
		if (getLoggedInExtension().getContact().getFixed() != null)
			loggedInUserNumber = getLoggedInExtension().getContact().getFixed().getNumber();
		else if (getLoggedInExtension().getContact().getMobile() != null)
			loggedInUserNumber = getLoggedInExtension().getContact().getMobile().getNumber();
		final String number = Utils.getInternationalizedNumber(numberToLookUp, loggedInUserNumber);

		LOG.info("Looking up contact for: '" + number + "' (cache: " + mContactCache.size() + ", latches: " + mLookupLatches.size() + ")");
		// Each lookup gets its own daemon thread, so callers never block and the thread cannot
		// keep the JVM alive; the callable runs on this thread.
		new Thread()
		{
			{
				setDaemon(true);
				setName("contact-lookup-thread-" + LOOKUP_COUNT.incrementAndGet());
			}

			@Override
			public void run()
			{
				List<ContactDTO> result = null;
				CountDownLatch latch = new CountDownLatch(1);
				// Only the thread whose latch was stored performs the first lookup; later threads
				// receive the existing latch and wait on it.
				CountDownLatch existingLatch = mLookupLatches.putIfAbsent(number, latch);
				if (existingLatch == null)
				{
					try
					{
						result = lookupSync(number);
					}
					finally
					{
						// Counted down in finally, so waiting threads are released even if
						// lookupSync throws.
						latch.countDown();
					}
				}
				else
				{
					try
					{
						// Once the first lookup has finished, this lookupSync normally finds its
						// cached result and skips the API call.
						if (existingLatch.await(LOOKUP_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS))
						{
							result = lookupSync(number);
						}
						else
						{
							LOG.warn("Contact lookup latch timed out for '" + number + "'");
						}
					}
					catch (InterruptedException e)
					{
						LOG.warn("Contact lookup latch was interrupted for '" + number + "'", e);
					}
				}
				// Removing the latch lets a later lookup of the same number start afresh; the
				// cache then answers it.
				mLookupLatches.remove(number);

				if (result == null)
				{
					// Callers always receive a non-null list; timeouts and interrupts produce the
					// empty marker.
					callable.onResult(EMPTY_LIST);
				}
				else
				{
					callable.onResult(result);
				}
			}
		}.start();
	}

	private List<ContactDTO> lookupSync(final String number)
	{
		// A cached EMPTY_LIST counts as a hit, so a number known to have no match is not looked up
		// again until the cache is cleared.
		List<ContactDTO> contactDTOs = mContactCache.get(number);
		if (contactDTOs == null)
		{
			List<ContactDTO> result = null;
			try
			{
				// Blocks this lookup thread for at most LOOKUP_TIMEOUT_MS; on timeout or failure
				// result stays null and is cached as no match.
				result = mApiClient.execute(new ApiClient.InternalApiRunnable<ContactsResource, List<ContactDTO>>()
				{
					@Override
					public List<ContactDTO> run(ContactsResource resource)
					{
						return resource.lookupContactsUsingNumber(number);
					}

					public void onError(ApiClient.ApiClientException e)
					{
						LOG.warn("Failed to look up contact for '" + number + "'", e);
					}
				}).get(LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException | ExecutionException | TimeoutException e)
			{
				LOG.warn("Failed to look up contact '" + number + "'", e);
			}
			// Cache the result; numbers without matches are cached with the empty list
			if (result == null || result.isEmpty())
			{
				mContactCache.putIfAbsent(number, EMPTY_LIST);
			}
			else
			{
				mContactCache.putIfAbsent(number, new CopyOnWriteArrayList<ContactDTO>(result));
			}
		}

		// Fetch the object from cache again just to be sure that we return
		// the same value as when we stored it in cache
		return mContactCache.get(number);
	}

	/**
	 * Copies the map's values into a new list, so callers can change it without touching the map;
	 * needs the map loaded.
	 */
	public List<ExtensionDTO> getContacts()
	{
		List<ExtensionDTO> contacts = new ArrayList<ExtensionDTO>();
		contacts.addAll(mContactExtensionMap.values());
		return contacts;
	}


	/**
	 * Null-safe delegate to the ContactDTO overload.
	 */
	public static String getDisplayName(ExtensionDTO extension, boolean withCompleteLastName)
	{
		String name = null;
		if (extension != null)
			name = getDisplayName(extension.getContact(), withCompleteLastName);
		return name;
	}

	/**
	 * withCompleteLastName of the lastname is
	 * true: "Firstname Lastname"
	 * false: "Firstname L"
	 *
	 * @param contact dto
	 * @param withCompleteLastName
	 * @return the display name, or null if the contact has no name, company or number
	 */
	public static String getDisplayName(ContactDTO contact, boolean withCompleteLastName)
	{
		// Names pass through Utils.trimToNull, and a null result counts as missing. With no name
		// at all, the order is company name, then fixed number, then mobile number. With a single
		// name, that name is returned alone, e.g. only "Berg" gives "Berg".
		String name = null;
		if (contact != null)
		{
			String firstname = Utils.trimToNull(contact.getFirstName());
			String lastname = Utils.trimToNull(contact.getLastName());

			if (firstname == null && lastname == null)
			{
				if (contact.getCompanyName() != null)
				{
					name = contact.getCompanyName();
				}
				else if (contact.getFixed() != null)
				{
					name = contact.getFixed().getNumber();
				}
				else if (contact.getMobile() != null)
				{
					name = contact.getMobile().getNumber();
				}
			}
			else if (firstname != null && lastname != null && !withCompleteLastName)
			{
				// Keeps only the first character of the last name: "Anna" and "Berg" give "Anna
				// B".
				name = firstname + " " + lastname.substring(0, 1);
			}
			else if (firstname != null && lastname != null && withCompleteLastName)
			{
				name = firstname + " " + lastname;
			}
			else if (firstname == null)
			{
				name = lastname;
			}
			else
			{
				name = firstname;
			}
		}

		return name;
	}

	public static String getDisplayName(ContactDTO contact, boolean withCompleteLastName, String fallback)
	{
		String displayName = getDisplayName(contact, withCompleteLastName);
		// Also falls back when the name is empty, e.g. a company name of "".
		if (displayName == null || displayName.equals(""))
		{
			displayName = fallback;
		}
		return displayName;
	}

	public boolean isSelf(ExtensionEntityKey extensionKey)
	{
		// Needs populate to have succeeded, since the session's extension is dereferenced.
		return extensionKey != null && extensionKey.equals(getLoggedInExtension().getKey());
	}

	public boolean isSelf(ChatUserEntityKey chatUserKey)
	{
		return chatUserKey != null && chatUserKey.equals(getLoggedInExtension().getChatUserKey());
	}

	/**
	 * Linear scan over a fresh copy of all extensions; the first one with an equal chat user key
	 * wins.
	 */
	public ExtensionDTO getContactExtensionFromChatUserKey(ChatUserEntityKey chatUserKey)
	{
		ExtensionDTO contactExtension = null;
		if (chatUserKey != null)
		{
			for (ExtensionDTO extension : getContacts())
			{
				if (extension.getChatUserKey() != null)
				{
					if (extension.getChatUserKey().equals(chatUserKey))
					{
						contactExtension = extension;
						break;
					}
				}
			}
		}

		return contactExtension;
	}

	public ExtensionDTO getExtensionDTOFromNumber(String number)
	{
		ExtensionDTO extension = null;
		if (number != null)
		{
			// Normalizes to the key form used by the map, so "08123" and "00468123" both become
			// "+468123" and find the same extension.
			number = formatNumber(number);
			extension = mContactExtensionMap.get(number);
		}
		
		return extension;
	}

	/**
	 * A "00" prefix becomes "+", a single leading "0" becomes "+46", and anything else, including
	 * numbers already starting with "+", is returned unchanged; null gives null.
	 */
	public static String formatNumber(String numberToFormat)
	{
    	String formattedNumber = null;
		if (numberToFormat != null)
		{
			if (numberToFormat.startsWith("00"))
			{
				formattedNumber = "+" + numberToFormat.substring(2);
			}
			else if (numberToFormat.startsWith("0"))
			{
				formattedNumber = "+46" + numberToFormat.substring(1);
			}
			else
			{
				formattedNumber = numberToFormat;
			}
		}
		return formattedNumber;
    }

	/**
	 * Reverse of formatNumber: "+46701234" gives "0701234", "+4512" gives "004512", and other
	 * input is returned unchanged.
	 */
	public static String getTopFormat(String number)
	{
		String formattedNumber = null;
		if (number != null)
		{
			if (number.startsWith("+46"))
			{
				formattedNumber = "0" + number.substring(3);
			}
			else if (number.startsWith("+"))
			{
				formattedNumber = "00" + number.substring(1);
			}
			else
			{
				formattedNumber = number;
			}
		}
		return formattedNumber;
	}

	/**
	 * Every extension in the map must have a contact, since its key is read without a null check;
	 * the first extension whose contact key equals the given one is returned.
	 */
	public ExtensionDTO getExtensionDTOFromContact(ContactDTO contactDTO)
	{
		for (ExtensionDTO extensionDTO : mContactExtensionMap.values())
		{
			if (extensionDTO.getContact().getKey().equals(contactDTO.getKey()))
				return extensionDTO;
		}
		return null;
	}

	/**
	 * Only the fixed number is set, so getDisplayName returns that number.
	 */
	public static ContactDTO createDummyContactDTO(NumberDTO number)
	{
		ContactDTO contactDTO = new ContactDTO();
		contactDTO.setFixed(number);
		return contactDTO;
	}

	/**
	 * The adapter reads contactDTO on every call, so later changes to the DTO show through. A null
	 * DTO yields id "0", no field keys, empty-string fields and type UNKNOWN.
	 */
	public static Contact wrapContactDTOinContact(final ContactDTO contactDTO)
	{
		return new Contact()
		{
			@Override
			public String getId()
			{
				int id = 0;
				if (contactDTO != null && contactDTO.getKey() != null)
				{
					id = contactDTO.getKey().getId();	
				}
				return Integer.toString(id);
			}

			@Override
			public Set<String> getFieldKeys()
			{
				// A key is listed only when its value is non-null; an empty string still counts as
				// present.
				Set<String> keys = new HashSet<String>();
				if (contactDTO != null)
				{
					if (contactDTO.getFirstName() != null)
					{
						keys.add(Contact.CommonFields.FIRSTNAME.toString());
					}
					if (contactDTO.getLastName() != null)
					{
						keys.add(Contact.CommonFields.LASTNAME.toString());
					}
					if (contactDTO.getFixed() != null && contactDTO.getFixed().getNumber() != null)
					{
						keys.add(Contact.CommonFields.ANUMBER.toString());
					}
					if (contactDTO.getMobile() != null && contactDTO.getMobile().getNumber() != null)
					{
						keys.add(Contact.CommonFields.MOBILE.toString());
					}
					if (contactDTO.getEmail() != null)
					{
						keys.add(Contact.CommonFields.EMAIL.toString());
					}
					if (contactDTO.getCompanyName() != null)
					{
						keys.add(Contact.CommonFields.COMPANYNAME.toString());
					}
					if (contactDTO.getDepartment() != null)
					{
						keys.add(Contact.CommonFields.DEPARTMENT.toString());
					}
					if (contactDTO.getAddress() != null)
					{
						keys.add(Contact.CommonFields.ADRESS.toString());
					}
					if (contactDTO.getCity() != null)
					{
						keys.add(Contact.CommonFields.CITY.toString());
					}
					if (contactDTO.getCountry() != null)
					{
						keys.add(Contact.CommonFields.COUNTRY.toString());
					}
					if (contactDTO.getCustomerKey() != null)
					{
						keys.add(Contact.CommonFields.CUSTOMERID.toString());
					}
					if (contactDTO.getDescription() != null)
					{
						keys.add(Contact.CommonFields.DESCRIPTION.toString());
					}
					if (contactDTO.getKey() != null)
					{
						keys.add(Contact.CommonFields.ID.toString());
					}
					if (contactDTO.getKeywords() != null)
					{
						keys.add(Contact.CommonFields.KEYWORDS.toString());
					}
					if (contactDTO.getOccupation() != null)
					{
						keys.add(Contact.CommonFields.OCCUPATION.toString());
					}
					if (contactDTO.getPostalcode() != null)
					{
						keys.add(Contact.CommonFields.POSTALCODE.toString());
					}
					if (contactDTO.getAdditionalFields() != null)
					{
						Map<String, String> additionalFields = contactDTO.getAdditionalFields();

						// Of the additional fields, only these two common keys are advertised
						// here, although getField returns any key present in the map.
						if (additionalFields.containsKey(Contact.CommonFields.ANSWERMESSAGE.toString()) && additionalFields.get(Contact.CommonFields.ANSWERMESSAGE.toString()) != null)
						{
							keys.add(Contact.CommonFields.ANSWERMESSAGE.toString());
						}
						if (additionalFields.containsKey(Contact.CommonFields.CUSTOMER_DESCRIPTION.toString()) && additionalFields.get(Contact.CommonFields.CUSTOMER_DESCRIPTION.toString()) != null)
						{
							keys.add(Contact.CommonFields.CUSTOMER_DESCRIPTION.toString());
						}
					}
				}
				
				// Returned unmodifiable, so callers cannot alter the advertised keys.
				return Collections.unmodifiableSet(keys);
			}

			@Override
			public ContactField getField(CommonFields commonFields)
			{
				return getField(commonFields.toString());
			}

			// getValue(fallback) replaces only null, not the empty string.
			private ContactField toField(final String value)
			{
				return new ContactField()
				{
					@Override
					public String getValue()
					{
						return value;
					}

					@Override
					public String getValue(String fallback)
					{
						return value != null ? value : fallback;
					}
				};
			}

			@Override
			public ContactField getField(String fieldKey)
			{
				if (contactDTO != null)
				{
					if (CommonFields.FIRSTNAME.toString().equals(fieldKey))
					{
						return toField(contactDTO.getFirstName());
					}
					else if (CommonFields.LASTNAME.toString().equals(fieldKey))
					{
						return toField(contactDTO.getLastName());
					}
					else if (CommonFields.ANUMBER.toString().equals(fieldKey))
					{
						String fixedNumber = null;
						if (contactDTO.getFixed() != null)
						{
							// Phone fields are returned in leading-zero form through getTopFormat.
							fixedNumber = getTopFormat(contactDTO.getFixed().getNumber());	
						}
						return toField(fixedNumber);
					}
					else if (CommonFields.MOBILE.toString().equals(fieldKey))
					{
						String mobileNumber = null;
						if (contactDTO.getMobile() != null)
						{
							mobileNumber = getTopFormat(contactDTO.getMobile().getNumber());
						}
						return toField(mobileNumber);
					}
					else if (CommonFields.EMAIL.toString().equals(fieldKey))
					{
						return toField(contactDTO.getEmail());
					}
					else if (CommonFields.COMPANYNAME.toString().equals(fieldKey))
					{
						return toField(contactDTO.getCompanyName());
					}
					else if (CommonFields.DEPARTMENT.toString().equals(fieldKey))
					{
						return toField(contactDTO.getDepartment());
					}
					else if (CommonFields.ADRESS.toString().equals(fieldKey))
					{
						return toField(contactDTO.getAddress());
					}
					else if (CommonFields.CITY.toString().equals(fieldKey))
					{
						return toField(contactDTO.getCity());
					}
					else if (CommonFields.COUNTRY.toString().equals(fieldKey))
					{
						return toField(contactDTO.getCountry());
					}
					else if (CommonFields.CUSTOMERID.toString().equals(fieldKey))
					{
						if (contactDTO.getCustomerKey() != null)
						{
							// With no customer key, control falls through to the additional-field
							// checks and then to the empty field.
							return toField(contactDTO.getCustomerKey().getId().toString());
						}
					}
					else if (CommonFields.DESCRIPTION.toString().equals(fieldKey))
					{
						return toField(contactDTO.getDescription());
					}
					else if (CommonFields.ID.toString().equals(fieldKey))
					{
						if (contactDTO.getKey() != null)
						{
							return toField(contactDTO.getKey().getId().toString());
						}
					}
					else if (CommonFields.KEYWORDS.toString().equals(fieldKey))
					{
						return toField(contactDTO.getKeywords());
					}
					else if (CommonFields.OCCUPATION.toString().equals(fieldKey))
					{
						return toField(contactDTO.getOccupation());
					}
					else if (CommonFields.POSTALCODE.toString().equals(fieldKey))
					{
						return toField(contactDTO.getPostalcode());
					}

					// Any key not matched above may still be found among the additional fields.
					if (contactDTO.getAdditionalFields() != null)
					{
						Map<String, String> additionalFields = contactDTO.getAdditionalFields();
						if (CommonFields.ANSWERMESSAGE.toString().equals(fieldKey))
						{
							return toField(additionalFields.get(fieldKey));
						}
						else if (CommonFields.CUSTOMER_DESCRIPTION.toString().equals(fieldKey))
						{
							return toField(additionalFields.get(fieldKey));
						}
						else if (additionalFields.containsKey(fieldKey))
						{
							return toField(additionalFields.get(fieldKey));
						}
					}
					
				}
				// Unknown keys and a null DTO give a field whose value is "" rather than null.
				return toField("");
			}

			@Override
			public boolean hasField(CommonFields commonFields)
			{
				return hasField(commonFields.toString());
			}

			public boolean hasField(String fieldKey)
			{
				// Tests advertised keys only, so a key that getFieldKeys does not list reports
				// false even when getField returns a value for it.
				return getFieldKeys().contains(fieldKey);
			}

			public String getDisplayname()
			{
				return getDisplayName(contactDTO, true);
			}

			@Override
			public Contact.ContactType getType()
			{
				if (contactDTO != null && contactDTO.getType() != null)
				{
					// Maps the DTO's type constants one by one; any other constant maps to
					// UNKNOWN.
					switch (contactDTO.getType())
					{
						case global:
							return Contact.ContactType.GLOBAL;
						case bound:
							return Contact.ContactType.BOUND;
						case hidden:
							return Contact.ContactType.HIDDEN;
						case personal:
							return Contact.ContactType.PERSONAL;
						case shared:
							return Contact.ContactType.SHARED;
						default:
							return Contact.ContactType.UNKNOWN;
					}
				}
				else	
				{
					return Contact.ContactType.UNKNOWN;	
				}
				
			}

			@Override
			public boolean hasAvatar()
			{
				return contactDTO != null && contactDTO.getAvatarResource() != null;
			}

			@Override
			public GeoPosition getGeoPosition()
			{
				// ContactDTO carries no geo position
				return null;
			}
		};
	}

	public boolean canSendText()
	{
		// Needs SMS enabled in the runtime config and a top route key that does not start with
		// FLOW_FREE_NUMBER_START; needs populate first.
		return !isFlowFreeNumber(getLoggedInExtension().getTopRouteKey()) && mRuntimeConfig.hasSms();
	}

	public static boolean isFlowFreeNumber(String number)
	{
		boolean isFlowFreeNumber = false;
		if (number != null)
		{
			isFlowFreeNumber = number.startsWith(FLOW_FREE_NUMBER_START);
		}
		return isFlowFreeNumber;
	}

	public interface ContactResourcesCallback
	{
		/**
		 * Called when the custom contact fields of the customer passed in to
		 * {@link ContactDirectory2#getCustomContactFields(CustomerEntityKey, ContactResourcesCallback)} have been loaded
		 *
		 * @param customContactFields The list of contact fields
		 */
		void onCustomContactFieldsLoaded(List<String> customContactFields);
	}

	/**
	 * The callback receives only the keys of the customer's contact-field map, in that map's
	 * iteration order; it is not called on error.
	 */
	public void getCustomContactFields(final CustomerEntityKey customerEntityKey, final ContactResourcesCallback contactResourcesCallback)
	{
		mApiClient.execute(new ApiClient.InternalApiRunnable<MassEditResource, List<String>>()
		{
			@Override
			public List<String> run(MassEditResource massEditResource)
			{
				ArrayList<String> customFields = new ArrayList<String>();
				customFields.addAll(massEditResource.getCustomContactFields(customerEntityKey).getContactFields().keySet());
				return customFields;
			}

			@Override
			public void onResult(List<String> customContactFields)
			{
				contactResourcesCallback.onCustomContactFieldsLoaded(customContactFields);
			}

			public void onError(ApiClient.ApiClientException e)
			{
				LOG.warn("Problem when trying to retrieve custom contact fields", e);
			}
		});
	}

	@Override
	public void releaseApplicationResources()
	{
		// Clearing leaves the map non-null but empty, so a later populate does not fetch it again.
		if (mContactExtensionMap != null)
		{
			mContactExtensionMap.clear();
		}
		mContactCache.clear();
		mLookupLatches.clear();
	}

	@Override
	public boolean hasApplicationResources()
	{
		// True when any of the three maps still holds entries.
		return (mContactExtensionMap != null && !mContactExtensionMap.isEmpty())
				|| !mContactCache.isEmpty()
				|| !mLookupLatches.isEmpty();
	}
}
