/*
 * Stores preference values in the java.util.prefs user node of a class's package. Most values are
 * keyed by the class's full name plus a dot, while byte arrays use the bare key. Failures in clear
 * and flush are logged, not thrown.
 */
package se.valtatix.tdp;

import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceStorageBackend extends AbstractPreferenceStorageBackend {

  Preferences mPreferences;
  
  protected final String mPrefPrefix;
  
  /**
   * The node is chosen by package and the prefix by class name, so classes in one package share a
   * node and are kept apart only by the prefix. For example, key "width" for class a.b.Settings is
   * stored as "a.b.Settings.width".
   */
  public PreferenceStorageBackend(Class clazz) {
    mPreferences = Preferences.userNodeForPackage(clazz);
    mPrefPrefix = clazz.getName();
  }
  
  @Override
  public String getString(String key, String defaultValue) {
    return mPreferences.get(prefix(key), defaultValue);
  }

  @Override
  public void putString(String key, String value) {
    LOG.info("Preferences storing string value: '" + key + "'='" + value + "'");
    mPreferences.put(prefix(key), value);
  }

  @Override
  public void putInt(String key, int value) {
    LOG.info("Preferences storing integer value: '" + key + "'='" + value + "'");
    mPreferences.putInt(prefix(key), value);    
  }

  @Override
  public int getInt(String key, int defaultValue) {
    return mPreferences.getInt(prefix(key), defaultValue);
  }

  @Override
	public void putFloat(String key, float value) {    
    LOG.info("Preferences storing float value: '" + key + "'='" + value + "'");
	  mPreferences.putFloat(prefix(key), value);    

	}

  @Override
	public float getFloat(String key, float defaultValue) {
    // Falls back to the unprefixed key, then to defaultValue. With no prefixed entry and "x"
    // holding 1.5, getFloat("x", 0) returns 1.5.
    return mPreferences.getFloat(prefix(key), mPreferences.getFloat(key, defaultValue));
	}

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    return mPreferences.getBoolean(prefix(key), defaultValue);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    LOG.info("Preferences storing boolean value: '" + key + "'='" + value + "'");
    mPreferences.putBoolean(prefix(key), value);
  }

  @Override
  public void putDate(String key, Date date) {
    LOG.info("Preferences storing date value: '" + key + "'='" + date + "'");
	  mPreferences.putLong(prefix(key), date.getTime());
  }

  @Override
  public Date getDate(String key, Date defaultValue) {
    try {
      String val = mPreferences.get(prefix(key), null);
      // putDate writes the millisecond count as a long, which the store keeps as decimal text, so
      // get and parseLong read it back. A missing key gives null, parseLong throws
      // NumberFormatException, and defaultValue is returned.
      return new Date(Long.parseLong(val));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Override
  public void remove(String key) {
    mPreferences.remove(prefix(key));
    // byte arrays are stored under the unprefixed key
    mPreferences.remove(key);
  }

  private String prefix(String key) {
    // java.util.prefs allows keys of at most Preferences.MAX_KEY_LENGTH (80) characters, so class
    // name, dot and key together must fit, or the calls throw IllegalArgumentException.
    return mPrefPrefix+"."+key;
  }

  @Override
  public void putByteArray(String key, byte[] array) {
    mPreferences.putByteArray(key, array);
  }

  @Override
  public byte[] getByteArray(String key, byte[] defaultValue) {
    return mPreferences.getByteArray(key, defaultValue);
  }

  @Override
  public void clear() {
    try {
      // Removes every key in the package node, including keys written under other classes'
      // prefixes and the unprefixed byte arrays.
      mPreferences.clear();
    } catch (BackingStoreException e) {
      LOG.error("Error clearing stored preferences", e);
    }
  }

  @Override
  public final void flush() {
    try {
      mPreferences.flush();
    } catch (BackingStoreException e) {
      LOG.error("Unable to store settings", e);
    }    
  }

  protected final static Logger LOG = LoggerFactory.getLogger(PreferenceStorage.class);

}
