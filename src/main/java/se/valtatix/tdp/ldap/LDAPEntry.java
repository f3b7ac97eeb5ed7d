/*
 * Wraps one directory entry and renders its attributes as "name: value" lines or as a JSON object,
 * leaving out any attribute whose user-provided ID is in the exclusion list. Both renderings walk
 * the entry's attributes in the same way. The entry and the list are fixed at construction and are
 * only read afterwards.
 */
package se.valtatix.tdp.ldap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.dao.LDAPEntryJSON;

public class LDAPEntry implements LDAPEntryJSON{
	private static final Logger LOG = LoggerFactory.getLogger(LDAPSynchronizer.class);
	private Entry entry;
	private List<String> excludes;
	
	public LDAPEntry(Entry entry){
		if(entry == null)
			throw new IllegalArgumentException("Entry cannot be null!");
		this.entry = entry;
		this.excludes = Collections.emptyList();
	}
	
	public LDAPEntry(Entry entry, List<String> excludes) {
		if(entry == null)
			throw new IllegalArgumentException("Entry cannot be null!");
		this.entry = entry;
		// A null exclusion list becomes an empty list, so the contains() checks in toString and
		// getEntryAsJSON never run against null.
		this.excludes = (excludes == null ? Collections.<String> emptyList() : excludes);
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(Attribute attribute : entry.getAttributes()){
			String name = attribute.getUpId();
			if(excludes.contains(name))
				continue;
			for(Value<?> value : attribute){
				sb.append(String.format("%s: %s%n", name, value.toString()));
			}
		}
		// Each value line ends with a line separator, and trim drops the trailing one. An entry
		// with no included values gives an empty string.
		return(sb.toString().trim());
	}
	
	public JSONObject getEntryAsJSON(){
		JSONObject jsonObject = new JSONObject();
		try{
			for(Attribute attribute : entry.getAttributes()){
				String name = attribute.getUpId();
				if(excludes.contains(name))
					continue;
				List<Value<?>> values = new ArrayList<Value<?>>();
				for(Value<?> value : attribute){
					values.add(value);
				}
				// A single value becomes a plain JSON string and several values become an array,
				// so "mail" with one value gives "mail":"a" and with two gives "mail":["a","b"].
				// An attribute with no values adds no key at all.
				if(values.size() == 1){
					jsonObject.put(name, values.get(0).toString());
				}
				else if(values.size() > 1){
					JSONArray jsonArray = new JSONArray();
					for(Value<?> value : values){
						jsonArray.put(value.toString());
					}
					jsonObject.put(name, jsonArray);
				}
			}
		}catch(JSONException exception){
			// The try wraps the whole loop, so one failed put skips the remaining attributes and
			// the partly filled object is still returned.
			LOG.warn("Unable to put key/value pair in json object", exception);
		}
		return jsonObject;
	}
	
	public String getName() {
		// The exclusion list is not applied here, and only the first value of the "name" attribute
		// is used.
		Attribute attribute = entry.get("name");
		Value<?> value = attribute.get();
		String name = value.toString();
		return name;
	}
}
