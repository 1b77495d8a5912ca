/*
 * Robolectric tests of two failure paths in DRMProcessorClient: a device activation the engine
 * refuses, run as a job on the RMSDK operation thread, and a fulfilment of a path with no file
 * behind it. Both reach the client only through its getInstance singleton.
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.jalnolix.mondo.MondoApplication;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DRMProcessorClientTest {

  @Test
  public void aRefusedActivationLeavesTheDeviceUnactivated() throws Exception {
    RuntimeEnvironment.getApplication(); // MondoApplication loads the native library
    final Set<String> errors = new HashSet<String>();
    // The listener removes itself on its first callback, so the singleton does not keep it for the
    // tests that follow.
    DRMProcessorClient.getInstance().registerListener(new DRMProcessorClientAdapter() {
      @Override
      public void onActivationFinished(Set<String> errorMessages) {
        errors.addAll(errorMessages);
        DRMProcessorClient.getInstance().unregisterListener(this);
      }
    });
    // get() blocks until the submitted activation job has run, so the error set is read only after
    // the job ends.
    MondoApplication.submitRMSDKOperation(new Runnable() {
      public void run() {
        DRMProcessorClient.getInstance().activateDevice("reader", "secret", "provider");
      }
    }).get();
    // next() throws if the set is empty, so this also requires at least one error message.
    assertTrue(errors.iterator().next().startsWith("E_"));
    assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
  }

  @Test
  public void aFulfilmentOfAFileThatIsGoneIsNotUnderWay() throws Exception {
    RuntimeEnvironment.getApplication();
    // Called directly on the test thread, with a path that names no existing file.
    DRMProcessorClient.getInstance().fulfillItem(Uri.parse("10017"), "/no/such/book.acsm");
    assertFalse(DRMProcessorClient.getInstance().isFulfilling());
  }
}
