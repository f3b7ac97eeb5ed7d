/*
 * Event-bus callbacks that address a profile by user identifier and numeric id, to activate it
 * indefinitely or until a date, or to customize it.
 */
package se.valtatix.tdp;

import java.util.Date;

import se.valtatix.eventbus.EventBus;

public interface ProfileControlEvents {
	
	@EventBus.Callback
	public abstract void activateIndefinite(String userIdentifier, int profileId, String operatornote);

	@EventBus.Callback
	public abstract void activateUntil(String userIdentifier, int profileId, String operatornote, Date date);

	@EventBus.Callback
	public abstract void customizeProfile(String userIdentifier, int profileId);
	

}
