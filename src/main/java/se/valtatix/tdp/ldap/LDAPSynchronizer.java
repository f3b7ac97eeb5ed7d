/*
 * Runs one full sync: search the directory, push each entry to the home user through
 * updateContactsLDAP, then clear the local contact directory and reload it from the server. Each
 * progress message goes both to the SLF4J log and, as an LDAPSyncLogItem, to listeners through an
 * event bus proxy. Listeners receive onSyncStarted first and onSyncFinished last, both on the
 * success path and after a search failure.
 */
package se.valtatix.tdp.ldap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Response;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ContactDirectory;

public class LDAPSynchronizer {
	private static final Logger LOG = LoggerFactory.getLogger(LDAPSynchronizer.class);
	public static void performSync(final ContactDirectory contactDirectory, LDAPSearcher searcher, final HomeTopClient homeTopClient, EventBus eventBus){
		final EventListener eventBusProxy = eventBus.getProxy(EventListener.class);
		eventBusProxy.onSyncStarted();
		try {
			log(LDAPSyncLogItem.Type.INFO, I18nString.LDAP_LOG_Searching_Server.toString(), eventBusProxy);
			// A search failure jumps straight to the catch below, so no entries are sent and the
			// local directory is not refreshed.
			List<LDAPEntry> entryList = searcher.search();
			log(LDAPSyncLogItem.Type.INFO, I18nString.format(I18nString.LDAP_LOG_Search_Complete, entryList.size()),
					eventBusProxy);
			log(LDAPSyncLogItem.Type.INFO, I18nString.LDAP_LOG_Sending_To_Home.toString(), eventBusProxy);
			for(LDAPEntry entry : entryList){
				// The per-entry try lets one failed upload be logged while the loop goes on. An
				// authentication failure is also logged per entry, so the remaining entries are
				// still attempted.
				try {
					Response response = homeTopClient.getHomeUser().updateContactsLDAP(entry);
					Integer responseCode = response.getResponseCode();
					// Code 200 is logged as UPDATE and 500 as ERROR, and any other code falls
					// through to WARNING. The server's response text is the message in all three
					// cases.
					if(responseCode.equals(200)){
						log(LDAPSyncLogItem.Type.UPDATE, response.getResponseText(), eventBusProxy);
						continue;
					}
					if(responseCode.equals(500)){
						errorLog(LDAPSyncLogItem.Type.ERROR, response.getResponseText(), eventBusProxy, null);
						continue;
					}
					
					log(LDAPSyncLogItem.Type.WARNING, response.getResponseText(), eventBusProxy);
				}catch(HomeClient.HomeClientAuthenticationException exception){
					errorLog(LDAPSyncLogItem.Type.ERROR, I18nString.LDAP_LOG_Auth_Failed.toString(), eventBusProxy, exception);
				}catch(HomeClient.HomeClientException exception){
					errorLog(LDAPSyncLogItem.Type.ERROR, I18nString.format(I18nString.LDAP_LOG_Com_Error, entry.getName()), eventBusProxy, exception);
				}
			}
			log(LDAPSyncLogItem.Type.INFO, I18nString.LDAP_LOG_Sending_To_Home_Complete.toString(), eventBusProxy);
			log(LDAPSyncLogItem.Type.INFO, I18nString.LDAP_LOG_Updating_Local_Refs.toString(), eventBusProxy);
			// Clearing first means local references are rebuilt entirely from the server state
			// that was just updated, rather than merged with old data.
			contactDirectory.clear();
			contactDirectory.syncAllContacts();
			log(LDAPSyncLogItem.Type.INFO, I18nString.LDAP_LOG_Update_Finished.toString(), eventBusProxy);
			log(LDAPSyncLogItem.Type.INFO, I18nString.LDAP_LOG_Cheerful_Finish.toString(), eventBusProxy);
		} catch (LDAPSearcherException exception) {
			errorLog(LDAPSyncLogItem.Type.ERROR, I18nString.LDAP_LOG_Error_Searching.toString(), eventBusProxy, exception);
			log(LDAPSyncLogItem.Type.INFO, I18nString.LDAP_LOG_Check_Conf.toString(), eventBusProxy);
		}
		// This is reached after the success path or a caught search failure. An unchecked
		// exception from the body would leave without sending it.
		eventBusProxy.onSyncFinished();
	}

	/**
	 * A null throwable logs only the message. Listeners get the same message under the given type
	 * either way.
	 */
	private static void errorLog(LDAPSyncLogItem.Type error, String message, EventListener eventBusProxy, Throwable throwable) {
		if(throwable == null){
			LOG.error(message);
		}else{
			LOG.error(message, throwable);
		}
		eventBusProxy.onLog(new LDAPSyncLogItem(error, message));
	}

	/**
	 * Same as errorLog but at info level and with no throwable.
	 */
	private static void log(LDAPSyncLogItem.Type info, String message, EventListener eventBusProxy) {
		LOG.info(message);
		eventBusProxy.onLog(new LDAPSyncLogItem(info, message));
	}

	/** Callbacks receiving the progress of an LDAP sync */
	public static interface EventListener{
		@EventBus.Callback
		void onSyncStarted();

		@EventBus.Callback
		void onSyncFinished();

		@EventBus.Callback
		void onLog(LDAPSyncLogItem item);
	}
}
