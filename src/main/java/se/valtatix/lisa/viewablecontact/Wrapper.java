/*
 * Base adapter for contact data in which only the A-number is required. Every other field defaults
 * to null, and the name getters that take an argument return that fallback whenever the subclass
 * returns null.
 */
package se.valtatix.lisa.viewablecontact;

public abstract class Wrapper {
	
	public abstract String getAnumber();

	/**
	 * Only null triggers the fallback, so an empty name from a subclass is returned as it is.
	 */
	public String getFirstName(String ifNotPresent) {
		return returnDefault(getFirstName(), ifNotPresent);
	}
	
	public String getFirstName() {
		return null;
	}

	public String getLastName(String ifNotPresent) {
		return returnDefault(getLastName(), ifNotPresent);
	}

	public String getLastName() {
		return null;
	}
	
	public String getEmail() {
		return null;
	}
	
	public String getMobile() {
		return null;
	}
	
	private String returnDefault(String value, String ifNotPresent) {
		return value != null ? value : ifNotPresent;
	}
	
	public String getDisplayName() {
		return null;
	}
	
}
