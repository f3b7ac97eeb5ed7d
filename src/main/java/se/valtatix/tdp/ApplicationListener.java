/*
 * Groups the event-bus callback interfaces for connection state, sync start and stop, queue
 * changes, and new callgroups, refers, extensions and contacts. Each method carries
 * EventBus.Callback so the interface can be used to get a bus proxy, the way the client gets one
 * proxy per interface and calls it to notify subscribers.
 */
package se.valtatix.tdp;

import java.util.List;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;

public interface ApplicationListener
{
   interface OnConnected
   {
      @EventBus.Callback
      void onConnected();
   }

   /**
    * Raised when the client reports a disconnect; reconnects arrive through OnConnected instead.
    */
   interface OnDisconnected
   {
      @EventBus.Callback
      void onDisconnected();
   }

   interface ContactListLoadedListener
   {
      /**
       * Delivers the whole loaded contact list in a single call instead of one event per contact.
       */
      @EventBus.Callback
      void onContactListLoaded(List<Contact> contactList);
   }

   interface SyncStopListener
   {
      @EventBus.Callback
      void onSyncStop();
   }

   interface SyncStartListener
   {
      @EventBus.Callback
      void onSyncStart();
   }

   interface NewQueueListener
   {
      @EventBus.Callback
      void onNewQueue(Queue queue);
   }

   interface RemovedQueueListener
   {
      @EventBus.Callback
      void onRemovedQueue(Queue queue);
   }

   interface NewCallgroupListener
   {
      @EventBus.Callback
      void onNewCallgroup(Callgroup callGroup);
   }

   interface NewReferListener
   {
      @EventBus.Callback
      void onNewRefer(Refer refer);
   }

   interface NewExtensionListener
   {
      @EventBus.Callback
      void onNewExtension(Extension ext);
   }

   interface NewContactCallback
   {
      /**
       * Per-contact counterpart of ContactListLoadedListener, called once for each new contact.
       */
      @EventBus.Callback
      void onNewContact(Contact contact);
   }

}
