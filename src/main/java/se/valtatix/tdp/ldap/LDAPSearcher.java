/*
 * Defines a single directory search that returns wrapped entries or fails with a checked
 * exception.
 */
package se.valtatix.tdp.ldap;

import java.util.List;

public interface LDAPSearcher {
	public List<LDAPEntry> search() throws LDAPSearcherException;
}
