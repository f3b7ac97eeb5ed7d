/*
 * Adapts an Extension to the Wrapper interface, exposing its number, first and last name, email
 * and mobile for the columns of a live contact.
 */
package se.valtatix.lisa.viewablecontact;

import se.valtatix.topclient.Extension;

public class ExtensionWrapper extends Wrapper {

    private final Extension mExtension;

    ExtensionWrapper(Extension extension) {
        mExtension = extension;
    }

    @Override
    public String getAnumber() {
        return mExtension.getAnumber();
    }

    @Override
    public String getFirstName() {
        return mExtension.getFirstname();
    }

    @Override
    public String getLastName() {
        return mExtension.getLastname();
    }

    @Override
    public String getDisplayName() {
        // Joins first and last name with one space, calling Wrapper's one-argument name getters
        // with an empty string as the argument.
        return String.format("%s %s", getFirstName(""), getLastName(""));
    }

    @Override
    public String getEmail() {
        return mExtension.getEmail();
    }

    @Override
    public String getMobile() {
        return mExtension.getMobile();
    }
}
