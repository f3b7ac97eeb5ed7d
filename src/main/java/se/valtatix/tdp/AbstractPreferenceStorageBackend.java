/*
 * Abstract typed key-value store for preferences. Each getter takes a default that the subclass
 * supplies when it holds no value for the key, and each putter writes under a string key. flush
 * and clear work on the whole store, and how values are encoded and persisted is left to
 * subclasses.
 */
package se.valtatix.tdp;

import java.util.Date;

public abstract class AbstractPreferenceStorageBackend {

	public abstract String getString(String key, String defaultValue);

	public abstract void putString(String key, String value);

	public abstract void putInt(String key, int value);

	public abstract int getInt(String key, int defaultValue);

	public abstract boolean getBoolean(String key, boolean defaultValue);

	public abstract void putBoolean(String key, boolean value);

	public abstract void putDate(String key, Date newDate);

	public abstract Date getDate(String key, Date defaultDate);

	public abstract void remove(String key);

	public abstract void flush();
	
	public abstract void clear();

   public abstract byte[] getByteArray(String key, byte[] defaultValue);

   public abstract void putByteArray(String key, byte[] value);

   public abstract void putFloat(String key, float value);

   public abstract float getFloat(String key, float defaultValue);

}
