/*
 * Stand-in for the maker's home API library (not the maker's code): one logged-in home user (made
 * by HttpHomeClient.login) and the home API it reaches: features and account, settings, profiles
 * and opening hours, the contact book, call records, messages, reports, LDAP entries and SIP
 * credentials. Every call reads or changes the stand-in backend's state; after logout, or when the
 * session is gone, calls throw HomeClientAuthenticationException.
 */
package se.valtatix.homeapiclient;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeClient.HomeClientAuthenticationException;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.homeapiclient.dao.CDR;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;
import se.valtatix.homeapiclient.dao.ContactTemplate;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.homeapiclient.dao.CustomContactField;
import se.valtatix.homeapiclient.dao.Customer;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.homeapiclient.dao.LDAPEntryJSON;
import se.valtatix.homeapiclient.dao.Message;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.ProfileDuration;
import se.valtatix.homeapiclient.dao.Response;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.homeapiclient.dao.SMS;
import se.valtatix.homeapiclient.dao.Setting;
import se.valtatix.homeapiclient.dao.SharedAccount;
import se.valtatix.standin.Backend;

public class HomeUser {

    private static final Logger LOG = LoggerFactory.getLogger(HomeUser.class);

    /** The kind of client the later requests come from. */
    public enum FeatureIdentifier {
        OPERATOR, DESKTOP
    }

    private final HttpHomeClient mClient;
    private volatile String mLogin;
    private volatile String mAnumber;
    private volatile String mSession;
    private volatile FeatureIdentifier mFeatureIdentifier;

    /** A user of the client, not yet logged in. */
    public HomeUser(HttpHomeClient client) {
        mClient = client;
    }

    /**
     * Logs in to home with the login name or a-number and the password.
     *
     * @throws HomeClientAuthenticationException for a wrong user name or password
     * @throws HomeClientException when the home host cannot be reached (cause HttpHostConnectException)
     */
    public void login(String username, String password) throws HomeClientAuthenticationException, HomeClientException {
        String session = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        mClient.request("login", () -> {
            Backend backend = Backend.get();
            synchronized (backend) {
                JSONObject user = backend.authenticate(username, password);
                if (user == null) {
                    throw new HomeClientAuthenticationException("Wrong user name or password for " + username);
                }
                mLogin = user.getString("login");
                mAnumber = backend.extensionOf(user).getString("anumber");
                mSession = session;
                backend.list("homeSessions").put(new JSONObject().put("id", session).put("login", mLogin).put("anumber", mAnumber));
                return null;
            }
        });
        mClient.addSession(this, session);
    }

    /** The home login name: the user's a-number (null before login). */
    public String getUsername() {
        return mAnumber;
    }

    public HomeClient getHomeClient() {
        return mClient;
    }

    public void setFeatureIdentifier(FeatureIdentifier featureIdentifier) {
        mFeatureIdentifier = featureIdentifier;
    }

    // ---- requests

    /** Runs a request of this user's session, under the Backend monitor. */
    <T> T request(String name, HttpHomeClient.Call<T> call) throws HomeClientAuthenticationException, HomeClientException {
        return mClient.request(name, () -> {
            Backend backend = Backend.get();
            synchronized (backend) {
                if (mSession == null || backend.find("homeSessions", "id", mSession) == null) {
                    throw new HomeClientAuthenticationException("The home session of " + mAnumber + " has ended");
                }
                return call.call();
            }
        });
    }

    private static Backend backend() {
        return Backend.get();
    }

    private JSONObject user() {
        return backend().user(mLogin);
    }

    // ---- features, account, settings

    /** The given features that the user has. */
    public Set<Feature> hasFeatures(Feature... features) throws HomeClientAuthenticationException, HomeClientException {
        return request("features", () -> {
            Set<Feature> result = EnumSet.noneOf(Feature.class);
            List<Object> has = user().optJSONArray("features") == null ? List.of() : user().getJSONArray("features").toList();
            for (Feature f : features) {
                if (has.contains(f.name())) {
                    result.add(f);
                }
            }
            return result;
        });
    }

    public boolean hasFeature(Feature feature) throws HomeClientAuthenticationException, HomeClientException {
        return hasFeatures(feature).contains(feature);
    }

    public Account getAccount() throws HomeClientAuthenticationException, HomeClientException {
        return request("account", () -> {
            String mobile = user().optString("mobileExtension", null);
            return new Account(mAnumber, mobile == null ? null : new Account.MobileExtension(mobile));
        });
    }

    /** The softphone account, or null when the user has none. */
    public SIPCredentials getSIPCredentials() throws HomeClientAuthenticationException, HomeClientException {
        return request("sipcredentials", () -> {
            JSONObject sip = user().optJSONObject("sip");
            return sip == null ? null : new SIPCredentials(sip.getString("server"), sip.getString("username"),
                    sip.getString("password"), sip.optString("useragent", null));
        });
    }

    public List<Setting> getSettings() throws HomeClientAuthenticationException, HomeClientException {
        return request("settings", () -> {
            List<Setting> result = new ArrayList<>();
            for (Object o : backend().list("settings")) {
                JSONObject s = (JSONObject) o;
                if (s.getString("owner").equals(mAnumber)) {
                    result.add(new Setting(s.getString("name"), s.optString("value", null), s.optBoolean("locked")));
                }
            }
            return result;
        });
    }

    /** Stores the setting (a null value clears it); a locked setting cannot be changed. */
    public void saveSetting(Setting setting) throws HomeClientAuthenticationException, HomeClientException {
        request("savesetting", () -> {
            JSONObject stored = null;
            for (Object o : backend().list("settings")) {
                JSONObject s = (JSONObject) o;
                if (s.getString("owner").equals(mAnumber) && s.getString("name").equals(setting.getName())) {
                    stored = s;
                }
            }
            if (stored == null) {
                stored = new JSONObject().put("owner", mAnumber).put("name", setting.getName()).put("locked", false);
                backend().list("settings").put(stored);
            } else if (stored.optBoolean("locked")) {
                throw new HomeClientException("The setting " + setting.getName() + " is locked");
            }
            stored.put("value", setting.getValue());
            return null;
        });
    }

    // ---- profiles

    /** The user's own profiles. */
    public List<Profile> getProfiles() throws HomeClientAuthenticationException, HomeClientException {
        return getProfiles(mAnumber);
    }

    /** The profiles of the number (for a routed number, its opening-hours profiles). */
    public List<Profile> getProfiles(String anumber) throws HomeClientAuthenticationException, HomeClientException {
        return request("profiles", () -> {
            List<Profile> result = new ArrayList<>();
            for (Object o : backend().list("profiles")) {
                JSONObject p = (JSONObject) o;
                if (p.getString("anumber").equals(anumber)) {
                    result.add(profile(p));
                }
            }
            return result;
        });
    }

    /** The opening-hours profiles, by number. */
    public Map<String, List<Profile>> getOpeningHourProfiles() throws HomeClientAuthenticationException, HomeClientException {
        return request("openinghours", () -> {
            Map<String, List<Profile>> result = new LinkedHashMap<>();
            for (Object o : backend().list("profiles")) {
                JSONObject p = (JSONObject) o;
                if (p.optBoolean("openingHours")) {
                    result.computeIfAbsent(p.getString("anumber"), k -> new ArrayList<>()).add(profile(p));
                }
            }
            return result;
        });
    }

    /**
     * Makes the profile the active one of its number, with the activation's duration and note;
     * false when the number has no such profile.
     */
    public boolean activateProfile(Profile.Activation activation) throws HomeClientAuthenticationException, HomeClientException {
        JSONObject activated = request("activateprofile", () -> {
            JSONObject target = null;
            for (Object o : backend().list("profiles")) {
                JSONObject p = (JSONObject) o;
                if (p.getString("anumber").equals(activation.getAnumber()) && p.getInt("plusid") == activation.getPlusid()) {
                    target = p;
                }
            }
            if (target == null) {
                return null;
            }
            for (Object o : backend().list("profiles")) {
                JSONObject p = (JSONObject) o;
                if (p.getString("anumber").equals(activation.getAnumber())) {
                    p.put("active", p == target);
                }
            }
            ProfileDuration duration = activation.getDuration();
            target.put("durationType", duration.getType().name());
            target.put("end", Backend.formatDate(duration.getDurationEnd()));
            target.put("operatorNote", activation.getOperatorNote());
            return target;
        });
        if (activated != null) {
            backend().fireChanged("profiles", activated);
        }
        return activated != null;
    }

    /** Changes the duration or note of a profile, activating it. */
    public boolean updateProfile(Profile.Activation activation) throws HomeClientAuthenticationException, HomeClientException {
        return activateProfile(activation);
    }

    private static Profile profile(JSONObject p) {
        boolean active = p.optBoolean("active");
        Date end = active ? Backend.parseDate(p.optString("end", null)) : null;
        ProfileDuration.Type type = !active ? ProfileDuration.Type.STANDARD
                : p.has("durationType") ? ProfileDuration.Type.valueOf(p.getString("durationType"))
                : end != null ? ProfileDuration.Type.UNTIL : ProfileDuration.Type.STANDARD;
        return new Profile(p.getString("anumber"), p.getInt("profileid"), p.getInt("plusid"), p.optString("description", null),
                active, p.optBoolean("available"), active ? p.optString("operatorNote", null) : null,
                new ProfileDuration(type, end));
    }

    // ---- contacts

    /** A new query of the user's contact book. */
    public ContactQueryBuilder queryContacts() {
        return new ContactQueryBuilder() {
            @Override
            public List<Contact> list(boolean includeBound) throws HomeClientAuthenticationException, HomeClientException {
                return request("contacts", () -> {
                    List<String> customers = new ArrayList<>();
                    customers.add(backend().extensionOf(user()).optString("customer"));
                    if (mSharedOperators && user().has("customers")) {
                        for (Object c : user().getJSONArray("customers")) {
                            customers.add(String.valueOf(c));
                        }
                    }
                    List<Contact> result = new ArrayList<>();
                    for (JSONObject view : backend().contactsFor(mAnumber)) {
                        if (included(view, includeBound, customers) && matches(view)) {
                            result.add(new HomeContact(view));
                        }
                    }
                    return result;
                });
            }

            private boolean included(JSONObject view, boolean includeBound, List<String> customers) {
                switch (view.optString("type")) {
                    case "BOUND":
                        return includeBound;
                    case "GLOBAL":
                        return mIncludeGlobal;
                    case "HIDDEN":
                        return mIncludeHidden || mIncludeExtraHidden;
                    case "EXTRA":
                        return mIncludeExtraHidden;
                    case "PERSONAL":
                        return true;
                    default:
                        return customers.contains(view.optString("customer"));
                }
            }

            private boolean matches(JSONObject view) {
                if (mRequirements.isEmpty()) {
                    return true;
                }
                JSONObject fields = view.getJSONObject("fields");
                for (Map.Entry<QueryField, String> r : mRequirements) {
                    String value = fields.optString(r.getKey().name(), null);
                    if (value != null && !value.isEmpty() && international(value).equals(international(r.getValue()))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** "08..." as "+468...", other numbers as they are. */
    private static String international(String number) {
        String n = number.replace(" ", "").replace("-", "");
        return n.startsWith("0") && !n.startsWith("00") ? "+46" + n.substring(1) : n;
    }

    /** The contacts changed (uploaded) since the date. */
    public List<Contact> getAllContacts(Date since) throws HomeClientAuthenticationException, HomeClientException {
        return request("allcontacts", () -> {
            List<Contact> result = new ArrayList<>();
            for (JSONObject view : backend().contactsFor(mAnumber)) {
                Date updated = Backend.parseDate(view.optString("updated", null));
                if (updated != null && (since == null || !updated.before(since))) {
                    result.add(new HomeContact(view));
                }
            }
            return result;
        });
    }

    /**
     * Stores a contact: id "0" creates one from all the contact's fields and the updater's, other
     * ids get the updater's fields and avatar change. Returns the contact's id, or null when the
     * contact does not exist or the user may not change it.
     */
    public String uploadContact(Contact contact, ContactUpdater updater) throws HomeClientAuthenticationException, HomeClientException {
        final byte[] avatar;
        try {
            avatar = updater != null && updater.getAvatar() != null ? Files.readAllBytes(updater.getAvatar().toPath()) : null;
        } catch (IOException e) {
            throw new HomeClientException("Cannot read the avatar " + updater.getAvatar(), e);
        }
        JSONObject changed = request("uploadcontact", () -> {
            JSONObject target;
            JSONObject fields;
            if ("0".equals(contact.getId())) {
                Contact.ContactType type = contact.getType() == null ? Contact.ContactType.PERSONAL : contact.getType();
                if (type == Contact.ContactType.BOUND) {
                    return null;
                }
                fields = new JSONObject();
                for (String key : contact.getFieldKeys()) {
                    String value = contact.getField(key).getValue();
                    if (value != null && !Contact.CommonFields.ID.name().equals(key)) {
                        fields.put(key, value);
                    }
                }
                String customer = fields.optString(Contact.CommonFields.CUSTOMERID.name(),
                        backend().extensionOf(user()).optString("customer"));
                fields.put(Contact.CommonFields.CUSTOMERID.name(), customer);
                target = new JSONObject().put("id", String.valueOf(backend().nextId("contacts", "id")))
                        .put("type", type.name()).put("customer", customer).put("fields", fields);
                if (type == Contact.ContactType.PERSONAL) {
                    target.put("owner", mAnumber);
                }
                backend().list("contacts").put(target);
            } else {
                JSONObject view = backend().contactFor(mAnumber, contact.getId());
                if (view == null) {
                    return null;
                }
                if (view.has("extension")) {
                    if (!"false".equals(view.getJSONObject("fields").optString("READ_ONLY"))) {
                        return null;
                    }
                    target = backend().find("extensions", "key", view.getString("extension"));
                    if (!target.has("contactFields")) {
                        target.put("contactFields", new JSONObject());
                    }
                    fields = target.getJSONObject("contactFields");
                } else {
                    target = view;
                    fields = view.getJSONObject("fields");
                }
            }
            if (updater != null) {
                for (Map.Entry<String, String> e : updater.getFields().entrySet()) {
                    if (!Contact.ContactType.class.getSimpleName().equals(e.getKey())) {
                        fields.put(e.getKey(), e.getValue());
                    }
                }
                if (avatar != null) {
                    target.put("avatar", Base64.getEncoder().encodeToString(avatar));
                } else if (updater.isRemoveAvatar()) {
                    target.remove("avatar");
                }
            }
            target.put(target.has("contactFields") ? "contactUpdated" : "updated", Backend.formatDate(new Date()));
            return target.has("contactFields") ? backend().extensionContact(target, mAnumber) : target;
        });
        if (changed == null) {
            return null;
        }
        if (updater != null) {
            updater.clear();
        }
        backend().fireChanged("contacts", changed);
        return changed.getString("id");
    }

    /** The custom contact fields of the user's customer; hidden ones ("_" labels) only when includeHidden. */
    public ContactTemplate getContactTemplate(boolean includeHidden) throws HomeClientAuthenticationException, HomeClientException {
        return request("contacttemplate", () -> {
            ContactTemplate template = new ContactTemplate();
            JSONObject customer = backend().find("customers", "id", backend().extensionOf(user()).optString("customer"));
            JSONArray labels = customer == null ? null : customer.optJSONArray("customFields");
            for (Object label : labels == null ? new JSONArray() : labels) {
                if (includeHidden || !String.valueOf(label).startsWith("_")) {
                    template.getCustomFields().add(new CustomContactField(String.valueOf(label)));
                }
            }
            return template;
        });
    }

    /** The contact field that each directory attribute (AD name, any case) fills. */
    private static final Map<String, String> LDAP_FIELDS = Map.of("telephonenumber", "ANUMBER", "mobile", "MOBILE",
            "mail", "EMAIL", "company", "COMPANYNAME", "title", "OCCUPATION", "department", "DEPARTMENT");

    /**
     * Creates or updates, by its "name", a shared contact of the user's customer from a directory
     * entry's attributes (a multi-valued attribute gives its first value); 200 when stored, 500
     * when the entry has no name.
     */
    public Response updateContactsLDAP(LDAPEntryJSON entry) throws HomeClientAuthenticationException, HomeClientException {
        return request("ldap", () -> {
            JSONObject json = entry.getEntryAsJSON();
            String name = json == null ? "" : json.optString("name", "");
            if (name.isEmpty()) {
                return new Response(500, "The entry has no name");
            }
            String customer = backend().extensionOf(user()).optString("customer");
            JSONObject contact = null;
            for (Object o : backend().list("contacts")) {
                JSONObject c = (JSONObject) o;
                JSONObject f = c.getJSONObject("fields");
                if ("SHARED".equals(c.optString("type")) && customer.equals(c.optString("customer"))
                        && name.equals((f.optString("FIRSTNAME") + " " + f.optString("LASTNAME")).trim())) {
                    contact = c;
                }
            }
            if (contact == null) {
                contact = new JSONObject().put("id", String.valueOf(backend().nextId("contacts", "id"))).put("type", "SHARED")
                        .put("customer", customer).put("fields", new JSONObject().put("CUSTOMERID", customer));
                backend().list("contacts").put(contact);
            }
            JSONObject fields = contact.getJSONObject("fields");
            int space = name.indexOf(' ');
            fields.put("FIRSTNAME", space < 0 ? name : name.substring(0, space));
            fields.put("LASTNAME", space < 0 ? "" : name.substring(space + 1));
            for (String key : json.keySet()) {
                String field = LDAP_FIELDS.get(key.toLowerCase(Locale.ROOT));
                if (field != null) {
                    JSONArray values = json.optJSONArray(key);
                    fields.put(field, values == null ? json.getString(key) : values.getString(0));
                }
            }
            contact.put("updated", Backend.formatDate(new Date()));
            return new Response(200, "Updated " + name);
        });
    }

    // ---- multi-tenant

    /** The customers this operator serves. */
    public List<Customer> getSharedOperators() throws HomeClientAuthenticationException, HomeClientException {
        return request("sharedoperators", () -> {
            List<Customer> result = new ArrayList<>();
            JSONArray ids = user().optJSONArray("customers");
            for (Object id : ids == null ? new JSONArray() : ids) {
                JSONObject c = backend().find("customers", "id", id);
                if (c != null) {
                    result.add(new Customer(Integer.parseInt(c.getString("id")), c.getString("name")));
                }
            }
            return result;
        });
    }

    /** Which customer each shared number belongs to. */
    public List<SharedAccount> getSharedAccounts() throws HomeClientAuthenticationException, HomeClientException {
        return request("sharedaccounts", () -> {
            List<SharedAccount> result = new ArrayList<>();
            for (Object o : backend().list("sharedAccounts")) {
                JSONObject a = (JSONObject) o;
                result.add(new SharedAccount(a.getString("anumber"), Integer.parseInt(a.getString("customer"))));
            }
            return result;
        });
    }

    /** The customers whose contacts the customer may see. */
    public List<Integer> getAccessibleCustomers(int customerId) throws HomeClientAuthenticationException, HomeClientException {
        return request("accessiblecustomers", () -> {
            List<Integer> result = new ArrayList<>();
            JSONObject c = backend().find("customers", "id", customerId);
            JSONArray ids = c == null ? null : c.optJSONArray("accessible");
            for (Object id : ids == null ? new JSONArray() : ids) {
                result.add(Integer.valueOf(String.valueOf(id)));
            }
            return result;
        });
    }

    // ---- call history

    /** The user's call records, newest first. */
    public List<CDR> getCDRs() throws HomeClientAuthenticationException, HomeClientException {
        return request("cdrs", () -> cdrs("number", c -> c.getString("anumber").equals(mAnumber)));
    }

    /**
     * The calls of any user of the feature ("lisa") with the caller between from and to, newest
     * first; each record carries the a-number of the user who spoke with the caller.
     */
    public List<CDR> lastSpokeToAnum(String callerId, String featureName, Date from, Date to)
            throws HomeClientAuthenticationException, HomeClientException {
        String caller = callerId == null ? "" : international(callerId);
        return request("lastspoke", () -> cdrs("anumber", c -> {
            Date time = Backend.parseDate(c.getString("time"));
            return international(c.getString("number")).equals(caller) && c.optString("feature").equals(featureName)
                    && (from == null || !time.before(from)) && (to == null || !time.after(to));
        }));
    }

    private List<CDR> cdrs(String numberKey, java.util.function.Predicate<JSONObject> filter) {
        List<CDR> result = new ArrayList<>();
        for (Object o : backend().list("cdrs")) {
            JSONObject c = (JSONObject) o;
            if (filter.test(c)) {
                result.add(new CDR(Backend.parseDate(c.getString("time")), c.getString(numberKey),
                        CDR.Direction.valueOf(c.getString("direction"))));
            }
        }
        result.sort(Comparator.comparing(CDR::getDateTime).reversed());
        return result;
    }

    // ---- messages, reports, data

    /** Sends (stores as sent) a text message; false without a number or text. */
    public boolean sendSms(SMS sms) throws HomeClientAuthenticationException, HomeClientException {
        return request("sms", () -> {
            if (sms.getNumber() == null || sms.getNumber().isEmpty() || sms.getMessage() == null) {
                return false;
            }
            backend().list("sentSms").put(new JSONObject().put("from", mAnumber).put("number", sms.getNumber())
                    .put("message", sms.getMessage()).put("time", Backend.formatDate(new Date())));
            return true;
        });
    }

    /** Sends (stores as sent) an e-mail; false without an address. */
    public boolean sendMessage(Message message) throws HomeClientAuthenticationException, HomeClientException {
        return request("message", () -> {
            if (message.getEmail() == null || message.getEmail().isEmpty()) {
                return false;
            }
            backend().list("sentMessages").put(new JSONObject().put("from", mAnumber).put("method", String.valueOf(message.getMethod()))
                    .put("email", message.getEmail()).put("subject", message.getSubject()).put("text", message.getText())
                    .put("time", Backend.formatDate(new Date())));
            return true;
        });
    }

    /** A transfer toggle request for the user's current call. */
    public Transfer newTransfer() {
        return new Transfer(this);
    }

    /** Stores data of the kind (for example "callstatistics"). */
    public void dumpData(String kind, JSONObject data) throws HomeClientAuthenticationException, HomeClientException {
        request("dump", () -> {
            backend().list("dumps").put(new JSONObject().put("anumber", mAnumber).put("kind", kind).put("data", data)
                    .put("time", Backend.formatDate(new Date())));
            return null;
        });
    }

    /** Uploads (stores) a log report; false when it could not be sent. */
    public boolean report(String logText, String instanceId, HomeClient.ReportReason reason, String version, String creationTimeMillis) {
        try {
            return request("report", () -> {
                backend().list("reports").put(new JSONObject().put("anumber", mAnumber).put("instanceId", instanceId)
                        .put("reason", String.valueOf(reason)).put("version", version).put("created", creationTimeMillis)
                        .put("client", String.valueOf(mFeatureIdentifier)).put("text", logText));
                return true;
            });
        } catch (HomeClientAuthenticationException | HomeClientException e) {
            LOG.warn("Could not send the report", e);
            return false;
        }
    }

    /** Ends the home session. */
    public void logout() throws HomeClientException {
        try {
            request("logout", () -> {
                JSONArray sessions = backend().list("homeSessions");
                for (int i = sessions.length() - 1; i >= 0; i--) {
                    if (sessions.getJSONObject(i).getString("id").equals(mSession)) {
                        sessions.remove(i);
                    }
                }
                return null;
            });
        } catch (HomeClientAuthenticationException e) {
            throw new HomeClientException("Not logged in", e);
        }
        mClient.forget(this);
    }
}
