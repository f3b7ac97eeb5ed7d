/*
 * Declares the event-bus callbacks that request call control: dialling a number with a listener
 * for the call's progress, and a blind or attended transfer to a number.
 */
package se.valtatix.tdp;

import se.valtatix.eventbus.EventBus;
import se.valtatix.phone.Softphone;

/**
 * The API for listening to call control request - there are currently three of them.
 * 
 *
 */
public interface CallControlEvents {

	@EventBus.Callback void call(String number, Softphone.SoftphoneCallListener callListener);
	@EventBus.Callback void transferBlind(String number);
	@EventBus.Callback void transferAttended(String number);
	
}
