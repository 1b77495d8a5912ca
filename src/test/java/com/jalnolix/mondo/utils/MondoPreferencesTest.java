package com.jalnolix.mondo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MondoPreferencesTest {

  @Test
  public void localeFromTheBackendIsNormalisedAndDrivesTheCountryRules() {
    MondoPreferences prefs = MondoPreferences.getInstance(RuntimeEnvironment.getApplication());
    prefs.setLocale("SV-se-x");
    assertEquals("sv-SE", prefs.getLocale());
    assertTrue(prefs.isInSweden());
    assertFalse(prefs.isNorwayOrFinland());
    prefs.setLocale("nb-NO");
    assertTrue(prefs.isNorwayOrFinland());
    prefs.clearLocale();
    assertFalse(prefs.getLocale().isEmpty());
  }
}
