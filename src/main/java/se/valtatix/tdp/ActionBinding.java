/*
 * Lets UI components such as contact buttons trigger actions on a contact without knowing its
 * type. The action methods are generic in the contact, while the boolean queries report call and
 * contact state so that callers can decide which actions to offer.
 */
package se.valtatix.tdp;

import org.eclipse.swt.widgets.Event;

import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.Extension;

/**
 * Offers actions for various components (a contact button for example).
 */
public interface ActionBinding
{
   <T> void select(T contact);

   <T> void callFixed(T contact);
   
   <T> void callMobile(T contact);

	<T> void showContact(T contact);

	<T> void showProfiles(final T contact);
	
   <T> void callPickup(T contact);

   <T> void transferBlind(T contact, boolean showVCard);

   <T> void transferAttended(T contact, boolean showVCard);

   <T> void showTooltip(Event event, T contact);

   <T> void email(T contact);

   /** Open the message window so that conversation with the identified contact is shown, if at all possible */
   <T> void openMessageWindow2(T contact);

   /**
    * Queried by phone number rather than by contact object.
    */
   boolean hasContactInformation(String number);

   boolean hasActiveCall();

   boolean hasPendingOutgoingCall();

   boolean updateProfile(Profile.Activation activation);
   
   /**
    * Takes an extension instead of a generic contact, unlike the action methods above.
    */
   boolean toggleNotifyMonitor(Extension ext);

   /**
    * Look up adapter for the given contact.
    */
   <T> ContactAdapter lookupContactAdapter(T contact);

   void restartApplication();

}
