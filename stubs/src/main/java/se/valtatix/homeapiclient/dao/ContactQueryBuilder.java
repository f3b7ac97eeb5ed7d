/*
 * Stand-in for the maker's home API library (not the maker's code): a query of the user's home contact
 * book. By default it lists the user's personal contacts, the shared contacts of the user's own
 * customer and the bound contacts (extensions); the flags add global, hidden and extra contacts and
 * the contacts of every customer the user serves. Exact requirements are alternatives: a contact
 * matches when any one of its required fields equals the value (numbers are compared in
 * international form).
 */
package se.valtatix.homeapiclient.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.valtatix.homeapiclient.HomeClient;

public abstract class ContactQueryBuilder {

    public enum QueryField {
        ANUMBER, MOBILE
    }

    protected boolean mIncludeGlobal;
    protected boolean mIncludeHidden;
    protected boolean mIncludeExtraHidden;
    protected boolean mSharedOperators;
    protected String mFeatureName;
    protected final List<Map.Entry<QueryField, String>> mRequirements = new ArrayList<>();

    public ContactQueryBuilder setIncludeGlobal(boolean includeGlobal) {
        mIncludeGlobal = includeGlobal;
        return this;
    }

    public ContactQueryBuilder setIncludeHidden(boolean includeHidden) {
        mIncludeHidden = includeHidden;
        return this;
    }

    public ContactQueryBuilder setIncludeExtraHidden(boolean includeExtraHidden) {
        mIncludeExtraHidden = includeExtraHidden;
        return this;
    }

    public ContactQueryBuilder setSharedOperators(boolean sharedOperators) {
        mSharedOperators = sharedOperators;
        return this;
    }

    public ContactQueryBuilder setFeatureName(String featureName) {
        mFeatureName = featureName;
        return this;
    }

    public ContactQueryBuilder addExactRequirement(QueryField field, String value) {
        mRequirements.add(Map.entry(field, value == null ? "" : value));
        return this;
    }

    /** The matching contacts, bound ones included. */
    public List<Contact> list() throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        return list(true);
    }

    /** The matching contacts; bound ones (extensions) only when includeBound is true. */
    public abstract List<Contact> list(boolean includeBound)
            throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException;
}
