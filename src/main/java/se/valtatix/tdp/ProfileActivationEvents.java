/*
 * Declares the event-bus contract for activating a profile, either indefinitely or until a date,
 * with the outcome reported through a CallbackResult. ProfileActivator is the default
 * implementation. On each call it looks up the HomeUser from the application's
 * ApplicationHomeTopClient component, builds a Profile.Activation carrying the note and either an
 * end date or the indefinite flag, and sends it through activateProfile.
 */
package se.valtatix.tdp;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Profile;

public interface ProfileActivationEvents {

	public interface CallbackResult {

		/**
		 * Receives true only when the activation request itself returned true.
		 */
		public abstract void onResult(boolean success);
	}
	
	@EventBus.Callback
	public abstract void activateIndefinite(Profile profile, String operatornote, CallbackResult result);

	@EventBus.Callback
	public abstract void activateEndDate(Profile profile, Date date, String operatornote, CallbackResult result);

	public static class ProfileActivator implements ProfileActivationEvents {
		private static final Logger LOGGER = LoggerFactory.getLogger(ProfileActivator.class);
		private final Application mApplication;

		public ProfileActivator(Application application) {
			mApplication = application;
		}

		@Override
		public void activateEndDate(Profile profile, Date endDate, String operatornote, CallbackResult callbackResult) {
			// Starts as false so that any caught failure is reported as unsuccessful.
			boolean success = false;
			final HomeUser homeUser = mApplication.getComponent(ApplicationHomeTopClient.class).getHomeUser();
			Profile.Activation activator = new Profile.Activation(profile);
			activator.setEnd(endDate);
			activator.setOperatorNote(operatornote);

			// Authentication and other client failures are logged and reported as false. Any other
			// exception escapes before the callback runs, so onResult is never called in that
			// case.
			try {
				success = homeUser.activateProfile(activator);
			} catch(final HomeClient.HomeClientAuthenticationException e) {
				LOGGER.error("Authentication failed when setting profile", e);
			} catch(final HomeClient.HomeClientException e) {
				LOGGER.error("Client error when setting profile", e);
			}

			callbackResult.onResult(success);
		}

		@Override
		public void activateIndefinite(Profile profile, String operatornote, CallbackResult callbackResult) {
			boolean success = false;
			final HomeUser homeUser = mApplication.getComponent(ApplicationHomeTopClient.class).getHomeUser();
			Profile.Activation activator = new Profile.Activation(profile);
			activator.setIndefinite();
			activator.setOperatorNote(operatornote);

			try {
				// Same request and failure handling as activateEndDate, but marked indefinite
				// instead of carrying an end date.
				success = homeUser.activateProfile(activator);
			} catch(final HomeClient.HomeClientAuthenticationException e) {
				LOGGER.error("Authentication failed when setting profile", e);
			} catch(final HomeClient.HomeClientException e) {
				LOGGER.error("Client error when setting profile", e);
			}

			callbackResult.onResult(success);
		}
	}
	
	
	
	
	
}
