/*
 * Base for anything shown as a contact, whether an address-book Contact, an extension, a queue, a
 * call group or a refer. Each source getter returns null here, and subclasses override the ones
 * they back. The formatting methods build display text only from those getters: getFormattedName
 * falls through the sources in a fixed order, and the profile and operator-note texts come from
 * the extension reached through getExtensionTracker.
 */
package se.valtatix.tdp.viewablecontact;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.Utils;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.ExtensionTracker;

public abstract class ContactAdapter {

    public Contact getContact() {
        return null;
    }

    public ExtensionTracker getExtensionTracker() {
        return null;
    }

    /**
     * Null whenever no tracker is supplied, and that null is what switches the name, note and
     * profile logic to their fallbacks.
     */
    public Extension getExtension() {
        return getExtensionTracker() != null ? getExtensionTracker().getExtension() : null;
    }

    public Callgroup getCallgroup() {
        return null;
    }

    public Refer getRefer() {
        return null;
    }

    public Queue getQueue() {
        return null;
    }

    public String getCurrentOperatorMessage() {
        Extension extension = getExtension();
        if (extension != null) {
            return extension.getOperatornote();
        }
        return null;
    }


    /**
     * Null with no extension, "-" when the extension has no active profile, and otherwise the
     * translated profile description, with " (<until> <formatted end date>)" added only when an
     * end date is set.
     */
    public String getCurrentProfileStatus() {
        Extension extension = getExtension();
        if (extension != null) {
            Profile activeProfile = extension.getActiveProfile();
            String profileName = "-";
            String untilString = "";
            if (activeProfile != null) {
                profileName = I18n.trProfileDescription(activeProfile.getDescription());
                Date profileEndDate = extension.getActiveProfileUntil();
                if (profileEndDate != null) {
                    untilString = " (" + I18nString.until.toString() + " " + Utils.getFormattedProfileEndDate(profileEndDate) + ")";
                }
            }
            return profileName + untilString;
        }

        return null;
    }

    /**
     * hasField is checked first, so a missing field returns ifNotPresent instead of being looked
     * up.
     */
    public String getValueForColumn(Contact.CommonFields columnName, String ifNotPresent) {
        Contact contact = getContact();
        if (contact != null && contact.hasField(columnName)) {
            return contact.getField(columnName).getValue(ifNotPresent);
        }
        return ifNotPresent;
    }

    public String getValueForColumn(String columnName, String ifNotPresent) {
        Contact contact = getContact();
        if (contact != null) {
            return contact.getField(columnName).getValue(ifNotPresent);
        }
        return ifNotPresent;
    }

    /**
     * Joins occupation and company with ", ", drops whichever is missing, and gives "" when both
     * are missing, never null.
     */
    public final String getFormattedTitle() {
        final String title = getValueForColumn(Contact.CommonFields.OCCUPATION, null);
        final String company = getValueForColumn(Contact.CommonFields.COMPANYNAME, null);
        if (title != null && company != null) {
            return title + ", " + company;
        } else if (title != null) {
            return title;
        } else if (company != null) {
            return company;
        } else {
            return "";
        }
    }

    /**
     * Sources are consulted only when the contact supplies no first name, last name or number.
     * They are tried in the order extension, queue, call group, refer, and only the first non-null
     * one is used. Only an extension supplies a last name; the others put their description in
     * firstname. Company is read from the contact alone, before any fallback.
     */
    public String getFormattedName() {

        String firstname = getValueForColumn(Contact.CommonFields.FIRSTNAME, null);
        String lastname = getValueForColumn(Contact.CommonFields.LASTNAME, null);
        String number = getValueForColumn(Contact.CommonFields.ANUMBER, null);

        final String company = getValueForColumn(Contact.CommonFields.COMPANYNAME, null);

        if (firstname == null && lastname == null && number == null) {
            Extension e = getExtension();
            if (e != null) {
                firstname = e.getFirstname();
                lastname = e.getLastname();
                number = e.getAnumber();
            } else {
                Queue q = getQueue();
                if (q != null) {
                    firstname = q.getDescription();
                    number = q.getAnumber();
                } else {
                    Callgroup cg = getCallgroup();
                    if (cg != null) {
                        firstname = cg.getDescription();
                        number = cg.getAnumber();
                    } else {
                        Refer r = getRefer();
                        if (r != null) {
                            firstname = r.getDescription();
                            number = r.getAnumber();
                        }
                    }
                }
            }
        }

        // Priority is full name, either part of the name, company, then number. So a contact with
        // only a company and a number shows the company.
        if (firstname != null && lastname != null) {
            return firstname + " " + lastname;
        } else if (firstname != null) {
            return firstname;
        } else if (lastname != null) {
            return lastname;
        } else if (company != null) {
            return company;
        } else if (number != null) {
            return number;
        }
        return "";
    }

    public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
        return null;
    }

    /**
     * Calls every getter, so it carries the same fallbacks as the display methods. The queue is
     * printed without a label.
     */
    public String toString() {
        return "extension=" + getExtension() + ", refer=" + getRefer() + ", callgroup=" + getCallgroup() + ", " + getQueue() +
                ", contact=" + getContact() + ", name=" + getFormattedName() + ", title=" + getFormattedTitle() +
                ", operatornote=" + getCurrentOperatorMessage() + ", profile=" + getCurrentProfileStatus();

    }

}
