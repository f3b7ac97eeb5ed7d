/*
 * Checked exception for directory connect, bind or search failures, with constructors matching
 * Exception's message and cause variants.
 */
package se.valtatix.tdp.ldap;

public class LDAPSearcherException extends Exception{

	public LDAPSearcherException() {
		super();
	}

	public LDAPSearcherException(String message) {
		super(message);
	}

	public LDAPSearcherException(String message, Throwable cause) {
		super(message, cause);
	}

	public LDAPSearcherException(Throwable cause) {
		super(cause);
	}
}
