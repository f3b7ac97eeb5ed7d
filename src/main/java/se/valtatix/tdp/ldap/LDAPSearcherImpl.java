/*
 * Opens a new connection on every search, binds with the configured DN and password, and runs a
 * subtree search under the root DN. The filter is chosen from the user and contact flags, and
 * every hit is wrapped in an LDAPEntry that shares one static exclusion list. Each stage wraps its
 * library exception in LDAPSearcherException with its own message, so callers can tell connect,
 * bind and search failures apart.
 */
package se.valtatix.tdp.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPSearcherImpl implements LDAPSearcher {
	private static final Logger LOG = LoggerFactory.getLogger(LDAPSearcherImpl.class);
	/**
	 * These attribute names are dropped from every entry's text and JSON output. Matching is an
	 * exact, case-sensitive String comparison against each attribute's user-provided ID.
	 */
	private static final List<String> EXCLUDES = new ArrayList<String>() {
		{
			add("accountExpires");
			add("badPasswordTime");
			add("badPwdCount");
			add("dSCorePropagationData");
			add("homeDirectory");
			add("homeDrive");
			add("lastLogoff");
			add("lastLogon");
			add("lastLogonTimestamp");
			add("logonCount");
			add("objectGUID");
			add("objectSid");
			add("pwdLastSet");
			add("whenChanged");
			add("whenCreated");
			add("userCertificate");
			add("mSMQDigests");
			add("mSMQSignCertificates");
			add("userCertificate");
		}
	};
	private String host;
	private int port;
	private String loginUserDN;
	private String loginPassword;
	private String rootDN;
	private boolean syncUsers;
	private boolean syncContacts;
	
	public LDAPSearcherImpl(String host, int port, String loginUserDn, String loginPassword, String rootDN, boolean syncUsers, boolean syncContacts) {
		this.host = host;
		this.port = port;
		this.loginUserDN = loginUserDn;
		this.loginPassword = loginPassword;
		this.rootDN = rootDN;
		this.syncUsers = syncUsers;
		this.syncContacts = syncContacts;
	}
	
	@Override
	public List<LDAPEntry> search() throws LDAPSearcherException{
		LOG.info(String.format("Searching LDAP on address %s:%d, loginUserDN: %s, rootDn: %s, syncUsers: %s, syncContacts: %s",
				host, port, loginUserDN, rootDN, syncUsers, syncContacts));
		LdapConnection ldapServer = new LdapNetworkConnection(host, port);

		try {
			// Connect must succeed before bind, and bind before search. A failure at either step
			// ends the call before any search is made.
			ldapServer.connect();
		}catch (LdapException e) {
			throw new LDAPSearcherException("Can't connect to specified LDAP server, incorrect port or host.", e);
		}

		try {
			ldapServer.bind(loginUserDN, loginPassword);
		} catch (LdapException e) {
			closeQuietly(ldapServer);
			throw new LDAPSearcherException("Can't bind to the AD server, incorrect distinguished name of the admin or password.", e);
		}

		List<LDAPEntry> result = new ArrayList<LDAPEntry>();

		try {
			// Passing an empty array of requested attributes asks the server for all user
			// attributes of each matching entry.
			EntryCursor cursor = ldapServer.search(rootDN, createFilter(syncUsers, syncContacts), SearchScope.SUBTREE, new String[]{});
			while (cursor.next()) {
				result.add(new LDAPEntry(cursor.get(), EXCLUDES));
			}
			
			ldapServer.close();
			return result;
		} catch (Exception e) {
			// Any exception while iterating is caught here, including unchecked ones, and results
			// already collected are discarded.
			closeQuietly(ldapServer);
			throw new LDAPSearcherException("Can't search the server, error caught when constructing result.", e);
		}
	}

	private static void closeQuietly(LdapConnection connection) {
		try {
			connection.close();
		} catch (IOException e) {
			LOG.warn("Can't close LDAP connection.", e);
		}
	}
	
	/**
	 * Picks the filter from the two flags. With both set, the user clause and the contact clause
	 * are joined with OR; with one set, only that clause is used.
	 */
	private static String createFilter(boolean syncUsers, boolean syncContacts) {

		if (syncUsers && syncContacts) {

			return "(|(&(objectCategory=person)(objectClass=user))(objectClass=contact))";

		} else if (syncUsers) {

			return "(&(objectCategory=person)(objectClass=user))";

		}else if(syncContacts) {

			return "(&(objectCategory=person)(objectClass=contact))";

		}else {
			// Every entry carries objectClass, so negating its presence test matches nothing.
			return "(!(objectClass=*))";// will generate empty result;
		}


	}
}
