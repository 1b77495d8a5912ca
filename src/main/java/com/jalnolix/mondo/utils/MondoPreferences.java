/*
 * Reads and writes the app's settings and account values in one private SharedPreferences file
 * named mondo_preferences. getInstance creates one instance with the first Context passed in and
 * keeps it in a static field. Every accessor reopens the file through that context, so the
 * instance caches no values of its own. Setters save with commit, which writes synchronously, and
 * getters supply a fixed default when a key is absent. The locale helpers build on getLocale, and
 * the removed-samples set is rewritten whole on each addition.
 */
package com.jalnolix.mondo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Class responsible for all access to Shared Preferences.
 *
 */

public class MondoPreferences {
  /**
   * Private keys for reader and library display settings; only this class reads or writes them,
   * through the typed getters and setters.
   */
  private static final String PREFS_NAME = "mondo_preferences",
    PREF_FONT_SIZE = "fontsize", PREF_FONT_TYPE = "fonttype", PREFS_KEY_LIBRARY_VIEW = "library_view",
    PREF_THEME = "theme";

  private static final String TAG = MondoPreferences.class.getName();

  /**
   * Public keys, so callers can also pass them to the generic setPrefsValue and getPrefs methods,
   * which use the same file. Types must match, though: getFilter reads PREF_KEY_FILTER with
   * getInt, so storing a String under that key makes the read fail with ClassCastException.
   */
  public static final String
    PREF_KEY_TOKEN = "logintoken",
    PREF_KEY_USERNAME = "username",
    PREF_KEY_EMAIL = "email",
    PREF_KEY_SCREEN_NAME = "screen_name",
    PREF_KEY_BRIGHTNESS = "brightness",
    PREF_KEY_PASSWORD = "password",
    PREF_KEY_LAST_USAGE_REPORT_DATE = "last_usage_report_date",
    PREF_KEY_FILTER = "filter",
    PREF_KEY_FIRST_RUN = "first_run",
    PREF_KEY_INTRO = "intro",
    PREF_KEY_LOCALE = "custom_locale",
    PREF_KEY_REMOVED_SAMPLE_BOOKS = "removed_samples",
    PREF_KEY_STORE_TAB = "last_selected_store_tab",
    PREF_KEY_ACCOUNT_NUMBER = "account_number",
    PREF_KEY_BACKEND_URL = "backend_url";

  /**
   * Holds the single instance; null until getInstance first runs.
   */
  private static MondoPreferences instance = null;
  /**
   * The context given at first construction; it serves every later call, including calls from
   * other components.
   */
  private Context currentContext = null;

  private MondoPreferences(Context ctx) {
    currentContext = ctx;
  }

  /**
   * Synchronized so two threads can't each build an instance; ctx is used only on the first call
   * and ignored afterwards.
   */
  public static synchronized MondoPreferences getInstance(Context ctx) {
    if (MondoPreferences.instance == null) {
      MondoPreferences.instance = new MondoPreferences(ctx);
    }
    return MondoPreferences.instance;
  }

  public SharedPreferences getSharedPreferences() {
    // Every accessor in this class reopens the same "mondo_preferences" file.
    return currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Returns a fresh editor; the caller must call commit or apply itself, since nothing here saves
   * its changes.
   */
  public SharedPreferences.Editor getSharedPreferenceEditor() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.edit();
  }


  /**
   * Generic string setter for any key; commit writes synchronously, and its success flag is not
   * passed back to the caller.
   */
  public void setPrefsValue(String key, String value) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(key, value);
    editor.commit();
  }

  /**
   * Returns null when the key has never been set.
   */
  public String getPrefsString(String key) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getString(key, null);
  }

  public void setPrefsValue(String key, int value) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  /**
   * Absent keys read as 0, so a stored 0 and a missing value look alike.
   */
  public int getPrefsInt(String key) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(key, 0);
  }

  public void setPrefsValue(String key, float value) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putFloat(key, value);
    editor.commit();
  }

  /**
   * Absent keys read as 0.0.
   */
  public float getPrefsFloat(String key) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getFloat(key, 0.0F);
  }

  /**
   * Defaults to 0 when no filter has been chosen; the same key can also be read through
   * getPrefsInt.
   */
  public int getFilter() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(PREF_KEY_FILTER, 0);
  }

  public void setFilter(int filter) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_KEY_FILTER, filter);
    editor.commit();
  }

  public String getUsername() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getString(PREF_KEY_USERNAME, null);
  }

  public void setUsername(String newUsername) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(PREF_KEY_USERNAME, newUsername);
    editor.commit();
  }

  /**
   * Removes the key, so getUsername then returns null, the same as if it had never been set.
   */
  public void clearUsername() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove(PREF_KEY_USERNAME);
    editor.commit();
  }

  /**
   * A stored locale wins. Otherwise the device default is used with underscores turned into
   * hyphens, so sv_SE becomes sv-SE. Only the stored case is logged.
   */
  public String getLocale() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String locale = settings.getString(PREF_KEY_LOCALE, null);
    if (locale == null) {
      locale = Locale.getDefault().toString().replace("_","-");
    } else {
      Log.d(TAG, locale);
    }
    return locale;
  }

  /**
   * Matches by case-sensitive substring on the result of getLocale, so nb-NO and fi-FI both return
   * true, while a bare language code such as fi has no upper-case country part and returns false.
   */
  public boolean isNorwayOrFinland() {
    return (getLocale().contains("NO") || getLocale().contains("FI"));
  }

  public void setLocale(String newLocale) {
    // Lower-cases the first three characters, upper-cases the next two and drops anything after
    // index 5: SV-se becomes sv-SE, and sv_se becomes sv_SE. Input shorter than five characters
    // makes substring throw.
    String normalizedLocale = newLocale.substring(0,3).toLowerCase() + newLocale.substring(3,5).toUpperCase();
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(PREF_KEY_LOCALE, normalizedLocale);
    editor.commit();
  }

  /**
   * After removal, getLocale falls back to the device default again.
   */
  public void clearLocale() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove(PREF_KEY_LOCALE);
    editor.commit();
  }

  /**
   * Uses the same substring test as isNorwayOrFinland: any locale string containing upper-case SE,
   * such as sv-SE, counts.
   */
  public boolean isInSweden() {
    return getLocale().contains("SE");
  }


  public String getEmail() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getString(PREF_KEY_EMAIL, null);
  }

  public void setEmail(String newEmail) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(PREF_KEY_EMAIL, newEmail);
    editor.commit();
  }

  public void clearEmail() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove(PREF_KEY_EMAIL);
    editor.commit();
  }

  public String getScreenName() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getString(PREF_KEY_SCREEN_NAME, null);
  }


  public void setScreenName(String newName) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(PREF_KEY_SCREEN_NAME, newName);
    editor.commit();
  }

  public void clearScreenName() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove(PREF_KEY_SCREEN_NAME);
    editor.commit();
  }

  /**
   * Defaults to true, so a fresh install reports a first run until setFirstRun(false) is stored.
   */
  public boolean isFirstRun() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getBoolean(PREF_KEY_FIRST_RUN, true);
  }

  public void setFirstRun(boolean isFirstRun) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(PREF_KEY_FIRST_RUN, isFirstRun);
    editor.commit();
  }


  /**
   * Defaults to false until setIntroSeen(true) is stored.
   */
  public boolean isIntroSeen() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getBoolean(PREF_KEY_INTRO, false);
  }

  public void setIntroSeen(boolean isIntroSeen) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(PREF_KEY_INTRO, isIntroSeen);
    editor.commit();
  }

  /**
   * Stored as epoch milliseconds; with no report saved yet, this returns the Date for time zero
   * rather than null.
   */
  public Date getLastUsageReportDate() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return new Date(settings.getLong(PREF_KEY_LAST_USAGE_REPORT_DATE, 0L));
  }

  /**
   * newDate must not be null, since getTime is called on it.
   */
  public void setLastUsageReportDate(Date newDate) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putLong(PREF_KEY_LAST_USAGE_REPORT_DATE, newDate.getTime());
    editor.commit();
  }

  /**
   * -1 is returned when no brightness has been saved.
   */
  public int getBrightness() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(PREF_KEY_BRIGHTNESS, -1);
  }

  public void setBrightness(int brightness) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_KEY_BRIGHTNESS, brightness);
    editor.commit();
  }

  /**
   * Defaults to 2 when unset, unlike the other display settings here, which default to 0.
   */
  public int getFontSize() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(PREF_FONT_SIZE, 2);
  }

  public void setFontSize(int fontIndex) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_FONT_SIZE, fontIndex);
    editor.commit();
  }


  public int getFontType() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(PREF_FONT_TYPE, 0);
  }

  public void setFontType(int fontTypeIndex) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_FONT_TYPE, fontTypeIndex);
    editor.commit();
  }

  public int getTheme() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(PREF_THEME, 0);
  }

  public void setTheme(int themeIndex) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_THEME, themeIndex);
    editor.commit();
  }


  public int getLibraryView() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(PREFS_KEY_LIBRARY_VIEW, 0);
  }

  public void setLibraryView(int libraryView) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREFS_KEY_LIBRARY_VIEW, libraryView);
    editor.commit();
  }

  public void clearRemovedSamples() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.remove(PREF_KEY_REMOVED_SAMPLE_BOOKS);
    editor.commit();
  }

  /**
   * Returns null, not an empty set, when no sample has been removed; the returned set should be
   * treated as read-only.
   */
  public Set<String> getRemovedSamples() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getStringSet(PREF_KEY_REMOVED_SAMPLE_BOOKS, null);
  }

  public void addRemovedSample(String sampleName) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    Set<String> newSet = settings.getStringSet(PREF_KEY_REMOVED_SAMPLE_BOOKS, null);
    // Starts a new set for the first removed sample, else copies the stored one, which must not be
    // changed in place. Adding a name that is already present changes nothing.
    if (newSet == null) {
      newSet = new HashSet<String>();
    } else {
      newSet = new HashSet<String>(newSet);
    }
    newSet.add(sampleName);

    SharedPreferences.Editor editor = settings.edit();
    // The whole set replaces the one stored under the key.
    editor.putStringSet(PREF_KEY_REMOVED_SAMPLE_BOOKS, newSet);
    editor.commit();
  }

  public int getStoreTab() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getInt(PREF_KEY_STORE_TAB, 0);
  }

  public void setStoreTab(int tabIndex) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_KEY_STORE_TAB, tabIndex);
    editor.commit();
  }

  /**
   * Stored under the key named account_number, so getCustomerNumber and anything reading
   * PREF_KEY_ACCOUNT_NUMBER see the same value.
   */
  public void setCustomerNumber(String customerNumber) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(PREF_KEY_ACCOUNT_NUMBER, customerNumber);
    editor.commit();
  }

  public String getCustomerNumber() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getString(PREF_KEY_ACCOUNT_NUMBER, null);
  }

  /**
   * Returns the stored URL, or a built-in default when none has been set; setBackendUrl overrides
   * it for every later call.
   */
  public String getBackendUrl() {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getString(PREF_KEY_BACKEND_URL, "https://books-backend.example/api/");
  }

  public void setBackendUrl(String backendUrl) {
    SharedPreferences settings = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(PREF_KEY_BACKEND_URL, backendUrl);
    editor.commit();
  }
}
