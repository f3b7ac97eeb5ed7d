/*
 * Keeps an application's settings as typed preference objects that read and write through a
 * replaceable backend, with some string values stored encrypted. Each Preference subclass maps one
 * key to a matching backend getter and setter, and set notifies subscribed listeners after
 * writing. The outer class exposes window geometry, proxy, login, language and flag settings
 * through accessors that delegate to these objects. Encrypted strings are Base64-encoded,
 * encrypted with one shared Blowfish Cipher whose key is hashed from the class name, and stored as
 * byte arrays. clear and flush pass through to the backend, and releasing application resources
 * flushes it.
 */
package se.valtatix.tdp;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18n;
import se.valtatix.tdp.net.Proxy;

public abstract class PreferenceStorage implements Application.ApplicationComponent {

  /**
   * Every inner preference reads this field on each get and set and keeps no copy of it, so
   * replacing it through setBackend redirects all preferences at once.
   */
  protected AbstractPreferenceStorageBackend mBackend;

  private static final String CIPHER_NAME = "Blowfish";
  private final static String KEY_SALT = "a5z5%\\z51e-!";

  /**
   * Stays null when getInstance fails, since those exceptions are only logged. It is shared by all
   * encrypted preferences, and each encode and decode re-initialises it because the mode
   * alternates.
   */
  private Cipher mCipher;
  /**
   * The 16-byte MD5 digest is used directly as the Blowfish key, so values encrypted under one
   * subclass's name cannot be decrypted under another's.
   */
  private final SecretKeySpec mKeySpec;
  protected static final Logger LOG = LoggerFactory.getLogger(PreferenceStorage.class);
  
  public static final String USE_CALLBACK_ON_REDIRECT = "use_callback_on_redirect";
  public static final int DEFAULT_CALLBACK_DELAY = 25;
  public static final String IS_BETA_USER = "is_beta_user";

  protected PreferenceStorage(Class<?> clazz) {
    mBackend = new PreferenceStorageBackend(clazz);
    try {
      mCipher = Cipher.getInstance(CIPHER_NAME);
    } catch (NoSuchAlgorithmException e) {
      LOG.error("Algorithm exception", e);
    } catch (NoSuchPaddingException e) {
      LOG.error("Padding exception", e);
    }

    try {
      // key is derived from the class name and a fixed salt
      MessageDigest md = MessageDigest.getInstance("MD5");
      // getCanonicalName returns null for anonymous and local classes, and the concatenation then
      // uses the text "null", so all such classes get the same key. getBytes uses the platform
      // default charset.
      md.update((clazz.getCanonicalName()+KEY_SALT).getBytes());
      byte[] digest = md.digest();
      this.mKeySpec = new SecretKeySpec(digest, CIPHER_NAME);

    } catch (NoSuchAlgorithmException e) {
      // this should not happen
      LOG.error("Algorithm exception", e);
      // mKeySpec is final and must be assigned, so unlike the cipher failure above this one aborts
      // construction.
      throw new RuntimeException(e);
    }
  }

  public AbstractPreferenceStorageBackend getBackend() {
    return mBackend;
  }

  public void setBackend(AbstractPreferenceStorageBackend backend) {
    mBackend = backend;
  }

  // Global settings
  private IntegerPreference mWidth = new IntegerPreference("width");

  public final void setWidth(final int width) {
    mWidth.set(width);
  }

  /**
   * The geometry preferences have no default of their own, so callers pass one on each read. It
   * goes through IntegerPreference into the backend's int lookup.
   */
  public final int getWidth(final int defaultWidth) {
    return mWidth.get(defaultWidth);
  }

  private IntegerPreference mHeight = new IntegerPreference("height");
  
  public final void setHeight(final int height) {
    mHeight.set(height);
  }

  public final int getHeight(final int defaultHeight) {
    return mHeight.get(defaultHeight);
  }

  private IntegerPreference mPosX = new IntegerPreference("posx");
  
  public final void setPosX(final int posX) {
    mPosX.set(posX);
  }

  public final int getPosX(final int defaultPosX) {
    return mPosX.get(defaultPosX);
  }

  private IntegerPreference mPosY = new IntegerPreference("posy");

  public final void setPosY(final int posY) {
    mPosY.set(posY);
  }

  public final int getPosY(final int defaultPosY) {
    return mPosY.get(defaultPosY);
  }
  
  // Chat window settings
  private IntegerPreference mChatWindowWidth = new IntegerPreference("chatwindowwidth");

  public final void setChatWindowWidth(final int width) {
    mChatWindowWidth.set(width);
  }

  public final int getChatWindowWidth(final int defaultWidth) {
    return mChatWindowWidth.get(defaultWidth);
  }

  private IntegerPreference mChatWindowHeight = new IntegerPreference("chatwindowheight");
  
  public final void setChatWindowHeight(final int height) {
    mChatWindowHeight.set(height);
  }

  public final int getChatWindowHeight(final int defaultHeight) {
    return mChatWindowHeight.get(defaultHeight);
  }
  
  private IntegerPreference mChatWindowPosX = new IntegerPreference("chatwindowposx");

  public final void setChatWindowPosX(final int posX) {
    mChatWindowPosX.set(posX);
  }

  public final int getChatWindowPosX(final int defaultPosX) {
    return mChatWindowPosX.get(defaultPosX);
  }

  private IntegerPreference mChatWindowPosY = new IntegerPreference("chatwindowposy");

  public final void setChatWindowPosY(final int posY) {
    mChatWindowPosY.set(posY);
  }

  public final int getChatWindowPosY(final int defaultPosY) {
    return mChatWindowPosY.get(defaultPosY);
  }

  private BooleanPreference mUseCallbackOnRedirect = new BooleanPreference(USE_CALLBACK_ON_REDIRECT, false);

  /**
   * Returns the preference object rather than its value, so callers can read, write or subscribe
   * to changes. The delay, log-uploader and beta-user getters work the same way.
   */
  public final BooleanPreference getUseCallbackOnRedirect() {
    return mUseCallbackOnRedirect;
  }

  private IntegerPreference mCallbackOnRedirectDelay = new IntegerPreference("callback-on-redirect-delay", DEFAULT_CALLBACK_DELAY);
  
  public final IntegerPreference getCallbackOnRedirectDelay() {
    return mCallbackOnRedirectDelay;
  }

  /**
   * These fields are package-private, so other classes in this package can use them directly. The
   * proxy type is stored as the enum's toString text.
   */
  StringPreference mProxyType  = new StringPreference(
      "proxy_type", Proxy.ProxyType.NO_PROXY.toString());
  StringPreference mProxyHost  = new StringPreference("proxy_host", "");
  StringPreference mProxyPort  = new StringPreference("proxy_port", "");
  BooleanPreference mProxyAuth = new BooleanPreference("proxy_auth", false);
  StringPreference mProxyUsername  = new StringPreference("proxy_username", "");
  EncryptedStringPreference mProxyPassword  = new EncryptedStringPreference("proxy_password", "");

  BooleanPreference mLogUploaderEnabled = new BooleanPreference("log_uploader_enabled", true);

  public final void setProxyType(final Proxy.ProxyType proxyType) {
    mProxyType.set(proxyType.toString());
  }

  public final Proxy.ProxyType getProxyType() {
    // valueOf throws IllegalArgumentException when the stored text matches no constant name.
    return Proxy.ProxyType.valueOf(mProxyType.get());
  }

  public final void setProxyHost(String proxyHost) {
    mProxyHost.set(proxyHost);
  }

  public final String getProxyHost() {
    return mProxyHost.get();
  }

  public final void setProxyPort(String proxyPort) {
    mProxyPort.set(proxyPort);
  }

  public final String getProxyPort() {
    return mProxyPort.get();
  }

  public final void setProxyAuth(boolean useProxyAuthentication) {
    mProxyAuth.set(useProxyAuthentication);
  }

  public final boolean getProxyAuth() { return mProxyAuth.get(); }

  public void setProxyUsername(String proxyUsername) {
    mProxyUsername.set(proxyUsername);
  }

  public String getProxyUsername() {
    return mProxyUsername.get();
  }

  public void setProxyPassword(String proxyPassword) {
    mProxyPassword.set(proxyPassword);
  }

  public String getProxyPassword() {
    return mProxyPassword.get();
  }

  public void setLogUploaderEnabled(boolean enabled) {
    mLogUploaderEnabled.set(enabled);
  }

  public BooleanPreference getLogUploaderEnabled() {
    return mLogUploaderEnabled;
  }
  
  private BooleanPreference mIsBetaUser = new BooleanPreference(IS_BETA_USER, false);

  public final void setIsBetaUser(final boolean isBetaUser) {
    mIsBetaUser.set(isBetaUser);
  }

  public final BooleanPreference getIsBetaUser() {
    return mIsBetaUser;
  }
  
  // Encrypted settings
  
  EncryptedStringPreference mUsername = new EncryptedStringPreference("username", null);

  public final void setUsername(String username) {
    mUsername.set(username);
  }

  public final String getUsername() {
    return mUsername.get();
  }

  EncryptedStringPreference mPassword = new EncryptedStringPreference("password", null);

  public final void setPassword(String password) {
    if (
        (password == null) || // clear stored password if given value is null 
        (password.length() <= 0) // clear stored password if given value is empty
    ) {
      mPassword.clear();
    } else {
      mPassword.set(password);
    }
  }
  
  /**
   * Returns null when nothing is stored, because the default is null. setPassword never stores an
   * empty string.
   */
  public final String getPassword() {
    return mPassword.get();
  }

  /**
   * defaultLang runs during field initialisation, once per instance, so the default follows the
   * JVM locale at construction time and ignores later locale changes.
   */
  StringPreference mLanguage = new StringPreference("language", defaultLang());
  
  private String defaultLang() {
      String sysDefault = Locale.getDefault().getLanguage();
      // List.indexOf compares with equals, so the match is exact and case-sensitive. A system
      // language missing from the array, say "xx", falls through to DEFAULT_LANGUAGE.
      int index = Arrays.asList(I18n.SUPPORTED_LANGUAGES).indexOf(sysDefault);
      if (index >= 0) {
          return I18n.SUPPORTED_LANGUAGES[index];    
      } else {
          return I18n.DEFAULT_LANGUAGE;
      }
  }
  
  BooleanPreference mAutoLogin = new BooleanPreference("autologin", Boolean.FALSE);
  
  public final void setAutoLogin(final boolean autoLogin) {
    if (!autoLogin) {
      mPassword.clear();
    }
    mAutoLogin.set(autoLogin); // after clearing password so we can't persist password when autologin=false
  }

  public final boolean getAutoLogin() {
    return mAutoLogin.get();
  }

  public final String getLanguage() {
      return mLanguage.get();
  }

  public final void setLanguage(final String language) {
      mLanguage.set(language);
  }
  
  /**
   * The login values are read before the backend wipe, because afterwards the getters would return
   * only defaults. They are restored only when keepLoginInformation and autoLogin are both true;
   * otherwise username, password and the flag are all gone. A null password snapshot makes
   * setPassword clear rather than store. setAutoLogin(true) never clears, so the restored password
   * survives. The wipe notifies no listeners, but the restoring setters do.
   */
  public final void clear(boolean keepLoginInformation) {
    
    String username = getUsername();
    String password = getPassword();
    boolean autoLogin = getAutoLogin();
    
    mBackend.clear();
    
    if (keepLoginInformation && autoLogin) {
      setUsername(username);
      setPassword(password);
      setAutoLogin(true);
    }
    
  }
  
  /**
   * Also called from releaseApplicationResources.
   */
  public final void flush() {
    mBackend.flush();
  }
  
  /**
   * 
   * Generic preference
   * 
   * @param <T> type of preference
   */
  protected abstract class Preference<T> {
    
    /**
     * Passed unchanged to every backend call of this preference, e.g. "width".
     */
    final String mKey;
    final List<PreferenceListener<T>> mListeners = new ArrayList<PreferenceListener<T>>();
    
    public Preference(String name, T defaultValue) {
      mKey = name;
      mDefaultValue = defaultValue;
    }

    public Preference(String name) {
      this(name, null);
    }
    
    /**
     * Writes first, then notifies listeners in subscription order. A listener that throws stops
     * the later ones, but the value is already stored.
     */
    public void set(T newValue){
      setInBackend(newValue);
      for (PreferenceListener<T> listener : mListeners) {
        listener.onPreferenceChanged(newValue);
      }
    }
    abstract void setInBackend(T newValue);
    
    private final T mDefaultValue;
    
    public T get() {
      return get(mDefaultValue);
    }
    
    /**
     * 
     * @param defaultValue value returned if we don't have a value from backend
     * @return return value in backend or defaultValue if backend doesn't have value
     */
    public abstract T get(T defaultValue); 

    /**
     * Removes the key without notifying listeners, unlike set.
     */
    public void clear() {
      mBackend.remove(mKey);
    }
    
    /**
     * A duplicate subscription, judged by equals, is ignored, so each listener is called at most
     * once per set.
     */
    public void subscribe(PreferenceListener<T> listener) {
      if (!mListeners.contains(listener)) {
        mListeners.add(listener);
      }

    }

    public void unsubscribe(PreferenceListener<T> listener) {
      mListeners.remove(listener);
    }
    
  }
  
  public interface PreferenceListener<T> {
    void onPreferenceChanged(T newValue);
  }
  
  /**
   * 
   * String preference
   * 
   */
  public class StringPreference extends Preference<String> {

    public StringPreference(String name, String defaultValue) {
      super(name, defaultValue);
    }

    @Override
    public String get(String defaultValue) {
      return mBackend.getString(mKey, defaultValue);
    }

    @Override
    void setInBackend(String newValue) {
        mBackend.putString(mKey, newValue);
    }

  }

  /**
   * String list preference
   */
  public class StringListPreferene extends Preference<List<String>> {

    public StringListPreferene(String name) {
      // This one list instance is what get() returns whenever the key is absent.
      super(name, new ArrayList<String>(0)) ;
    }

    @Override
    public List<String> get(List<String> defaultValue) {
      // A missing key returns the caller's default, and a stored "a,b" becomes ["a","b"].
      // StringUtils.split drops empty tokens, so ",a,,b," also reads back as ["a","b"], and an
      // item that contains a comma comes back as several items.
      String value = mBackend.getString(mKey, null);
      if (value == null) { return defaultValue; }
      List<String> list = new ArrayList<String>();
      for (String val : StringUtils.split(value, ",")) {
        list.add(val);
      }
      
      return list;
    }

    @Override
    void setInBackend(List<String> newValue) {
        // An empty list joins to "", which reads back as an empty list.
        mBackend.putString(mKey, StringUtils.join(newValue, ","));
    }

  }

  /**
   * 
   * Integer preference
   *
   */
  public class IntegerPreference extends Preference<Integer> {

    public IntegerPreference(String name) {
      this(name, null);
    }
    
    public IntegerPreference(String name, Integer defaultValue) {
      super(name, defaultValue);
    }

    @Override
    public Integer get(Integer defaultValue) {
      // The Integer default is unboxed into the backend's int parameter, so it must not be null.
      // The geometry preferences have a null construction default and are read only through
      // getters that pass an int.
      return mBackend.getInt(mKey, defaultValue);
    }

    @Override
    void setInBackend(Integer newValue) {
        mBackend.putInt(mKey, newValue);
    }
  }

  /**
   * 
   * Boolean preference
   *
   */
  public class BooleanPreference extends Preference<Boolean> {

    public BooleanPreference(String name, Boolean defaultValue) {
      super(name, defaultValue);
    }

    @Override
    public Boolean get(Boolean defaultValue) {
      return mBackend.getBoolean(mKey, defaultValue);
    }

    @Override
    void setInBackend(Boolean newValue) {
        mBackend.putBoolean(mKey, newValue);
    }
  }

  /**
   * 
   * Byte array preference
   *
   */
  public class ByteArrayPreference extends Preference<byte[]> {

    public ByteArrayPreference(String name, byte[] defaultValue) {
      super(name, defaultValue);
    }

    @Override
    public byte[] get(byte[] defaultValue) {
      return mBackend.getByteArray(mKey, defaultValue);
    }

    @Override
    void setInBackend(byte[] newValue) {
        mBackend.putByteArray(mKey, newValue);
    }
  }

  /**
   * 
   * Encrypted string preference
   * 
   */
  public class EncryptedStringPreference extends Preference<String> {

    public EncryptedStringPreference(String name) {
      this(name, null);
    }

    public EncryptedStringPreference(String name, String defaultValue) {
      super(name, defaultValue);
    }

    @Override
    void setInBackend(String newValue) {
      if (newValue == null) {
        // if there is no value we should remove the backend setting
        // otherwise we would get an empty string from the backend
        // instead of getting our default value
        clear();
      } else {
        // Goes through the backend's byte-array methods, which in PreferenceStorageBackend use the
        // unprefixed key.
        mBackend.putByteArray(mKey, encode(newValue));
      }
    }

    @Override
    public String get(String defaultValue) {
      byte[] encoded = mBackend.getByteArray(mKey, null);
      if (encoded != null) {
        // A stored zero-length array decodes to "", so set("") reads back as "" rather than as the
        // default.
        return decode(encoded);
      } else {
        return defaultValue;
      }
    }

    /**
     * Example: "ab" becomes the 4 Base64 bytes "YWI=", which are then encrypted. getBytes here and
     * new String in decode both use the platform default charset. A cipher exception is logged and
     * leaves the result null.
     */
    private byte[] encode(String cleartext) {
      byte[] result = null;
      if (cleartext != null && cleartext.length() > 0) {
        try {
          // Re-initialised on every call because the same Cipher also serves decode and every
          // other encrypted preference.
          mCipher.init(Cipher.ENCRYPT_MODE, mKeySpec);
          result = mCipher.doFinal(Base64.encodeBase64(cleartext.getBytes()));

        } catch (InvalidKeyException e) {
          LOG.error("Key exception", e);
        } catch (IllegalBlockSizeException e) {
          LOG.error("Block exception", e);
        } catch (BadPaddingException e) {
          LOG.error("Padding exception", e);
        }
      } else {
        // empty string
        result = new byte[0];
      }
      return result;
    }

    /**
     * Reverses encode: decrypt, then Base64-decode, then build the String. A failure is logged and
     * yields null, which get then returns in place of the default.
     */
    private String decode(byte[] ciphertext) {
      String result = null;
      if (ciphertext != null && ciphertext.length > 0) {
        try {
          mCipher.init(Cipher.DECRYPT_MODE, mKeySpec);
          result = new String(Base64.decodeBase64(mCipher.doFinal(ciphertext)));
        } catch (InvalidKeyException e) {
          LOG.error("Key exception", e);
        } catch (IllegalBlockSizeException e) {
          LOG.error("Block exception", e);
        } catch (BadPaddingException e) {
          LOG.error("Padding exception", e);
        }
      } else {
        // empty string
        result = "";
      }
      return result;
    }
  }
  
  @Override
  public void releaseApplicationResources() {
      // Writes outstanding preferences to the backing store when the application releases its
      // components.
      flush();
  }

  @Override
  public boolean hasApplicationResources() {
      return false;
  }
}
