/*
 * Stand-in for the maker's home API library (not the maker's code): an entry of a directory server that
 * can be uploaded to the home contact book as JSON.
 */
package se.valtatix.homeapiclient.dao;

import org.json.JSONObject;

public interface LDAPEntryJSON {

    JSONObject getEntryAsJSON();
}
