/*
 * Base for conversation contacts: display name and observable default to null, the SMS number
 * comes from the extension's mobile number, and a static helper hashes the identifying fields.
 */
package se.valtatix.tdp.messaging;

import java.util.Arrays;

import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.Extension;

public abstract class ConversationContactAdapter extends ContactAdapter {
	public String getDisplayName() {
		return null;
	};

	public String getSmsNumber() {
		Extension e = getExtension();
		// Null when there is no extension or the extension has no mobile number.
		if (e != null && e.getMobile() != null) {
			return e.getMobile();
		}
		return null;
	};

	public ExtensionHandler.ExtensionObservable getExtensionObservable() {
		return null;
	};

	@Override
	public String toString() {
		return super.toString() + ", displayname=" + getDisplayName() + ", smsnumber=" + getSmsNumber() + ", extensionobservable=" + getExtensionObservable();
	}

	/**
	 * Arrays.hashCode over SMS number, call group, extension, refer and queue; null entries hash
	 * as 0, and the display name does not take part.
	 */
	public final static int getHashKey(final ConversationContactAdapter cca) {
		final Object[] 	compositeObjects = new Object[]
				{
			cca.getSmsNumber(),
			cca.getCallgroup(),
			cca.getExtension(),
			cca.getRefer(),
			cca.getQueue()
				};
		return Arrays.hashCode(compositeObjects);
	}
}
