/*
 * Checks two behaviours of MondoPreferences against the Robolectric application: a locale string
 * as the backend sends it comes back normalised and drives the country checks, and adding a
 * removed sample tells registered SharedPreferences listeners of exactly one changed key.
 */
package com.jalnolix.mondo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MondoPreferencesTest {

  @Test
  public void localeFromTheBackendIsNormalisedAndDrivesTheCountryRules() {
    MondoPreferences prefs = MondoPreferences.getInstance(RuntimeEnvironment.getApplication());
    // Mixed case and a trailing part are given on purpose: the expected result keeps only language
    // and region, in lower and upper case.
    prefs.setLocale("SV-se-x");
    assertEquals("sv-SE", prefs.getLocale());
    assertTrue(prefs.isInSweden());
    assertFalse(prefs.isNorwayOrFinland());
    prefs.setLocale("nb-NO");
    assertTrue(prefs.isNorwayOrFinland());
    prefs.clearLocale();
    // After clearing, the test expects some fallback locale rather than an empty string.
    assertFalse(prefs.getLocale().isEmpty());
  }

  @Test
  public void everyRemovedSampleIsStoredAsAChange() {
    MondoPreferences prefs = MondoPreferences.getInstance(RuntimeEnvironment.getApplication());
    prefs.clearRemovedSamples();
    prefs.addRemovedSample("/sideloaded/a.epub");
    // the store writes its file only for what it sees as a change, and tells its listeners of it
    List<String> changed = new ArrayList<>();
    SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> changed.add(key);
    // Registered only after the first add, so only the second add can be recorded.
    prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    prefs.addRemovedSample("/sideloaded/b.epub");
    assertEquals(Arrays.asList("removed_samples"), changed);
  }
}
