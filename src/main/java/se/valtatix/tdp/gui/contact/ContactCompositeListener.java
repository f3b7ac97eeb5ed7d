/*
 * Receives SMS, e-mail and call requests raised from a shown contact.
 */
package se.valtatix.tdp.gui.contact;

import se.valtatix.tdp.viewablecontact.ContactAdapter;

public interface ContactCompositeListener
{
    public void onSMS(ContactAdapter contactAdapter, String to);
    public void onEmail(String email);
    public void onCall(String number);
}
