/*
 * Stand-in for the maker's API library (not the maker's code): a contact card as the API returns
 * it (an extension's card, or a personal, shared, global or hidden directory entry), with its
 * numbers, customer and free additional fields.
 */
package se.valtatix.api.internal.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.api.internal.entity.CustomerEntityKey;

/**
 * Mutable contact holder whose setters store values as given. The additional fields start as an
 * empty insertion-ordered map with no setter, so callers fill the map that getAdditionalFields
 * returns. getFixedNumber and getMobileNumber read through to the stored NumberDTO objects instead
 * of keeping their own copy, so a later change to either number object shows up in them.
 */
public class ContactDTO {

    public enum ContactDTOType {
        global, bound, hidden, personal, shared
    }

    private ContactEntityKey mKey;
    private CustomerEntityKey mCustomerKey;
    private ContactDTOType mType;
    private NumberDTO mFixed;
    private NumberDTO mMobile;
    private Map<String, String> mAdditionalFields = new LinkedHashMap<>();
    private String mFirstName;
    private String mLastName;
    private String mCompanyName;
    private String mEmail;
    private String mDepartment;
    private String mAddress;
    private String mCity;
    private String mCountry;
    private String mDescription;
    private String mKeywords;
    private String mOccupation;
    private String mPostalcode;
    private String mAvatarResource;

    public ContactEntityKey getKey() {
        return mKey;
    }

    public void setKey(ContactEntityKey key) {
        mKey = key;
    }

    public CustomerEntityKey getCustomerKey() {
        return mCustomerKey;
    }

    public void setCustomerKey(CustomerEntityKey customerKey) {
        mCustomerKey = customerKey;
    }

    public ContactDTOType getType() {
        return mType;
    }

    public void setType(ContactDTOType type) {
        mType = type;
    }

    public NumberDTO getFixed() {
        return mFixed;
    }

    public void setFixed(NumberDTO fixed) {
        mFixed = fixed;
    }

    public NumberDTO getMobile() {
        return mMobile;
    }

    public void setMobile(NumberDTO mobile) {
        mMobile = mobile;
    }

    /** The fixed number in international form, or null. */
    public String getFixedNumber() {
        return mFixed == null ? null : mFixed.getNumber();
    }

    /** The mobile number in international form, or null. */
    public String getMobileNumber() {
        return mMobile == null ? null : mMobile.getNumber();
    }

    public Map<String, String> getAdditionalFields() {
        return mAdditionalFields;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String department) {
        mDepartment = department;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public String getOccupation() {
        return mOccupation;
    }

    public void setOccupation(String occupation) {
        mOccupation = occupation;
    }

    public String getPostalcode() {
        return mPostalcode;
    }

    public void setPostalcode(String postalcode) {
        mPostalcode = postalcode;
    }

    public String getAvatarResource() {
        return mAvatarResource;
    }

    public void setAvatarResource(String avatarResource) {
        mAvatarResource = avatarResource;
    }
}
