package com.peldevo.dlreader;

import android.net.Uri;

import com.peldevo.dlreader.jni.RMActivationRecord;
import com.peldevo.dlreader.jni.RMDRMProcessorClient;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates interactions with the RMSDK DRM Processor Client, and provides
 * a clean interface for use in the reader.
 */
public final class DRMProcessorClient {

	// Logging tag
	private static final String TAG = "DLReader [" + DRMProcessorClient.class.getSimpleName() + "]";

	// Keep a DRM Processor Client, along with a record of device activation, here.
	private RMDRMProcessorClient client;
	
	// Helpful activation status records
	private List<RMActivationRecord> activations = null;
	/**
	 * Never an empty list: null means no activation with credentials, and isDeviceActivated()
	 * relies on that.
	 */
	private List<RMActivationRecord> activationsWithCredentials = null;
	
	// Information about the current fulfillment operation
	private boolean fulfilling = false;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean displayError = false;
	/**
	 * Only fulfillItem() sets this, and nothing clears it, so it keeps the last item's Uri after
	 * that fulfillment has finished.
	 */
	private Uri fulfillmentItemId;
	
	// Singleton instance
	private static DRMProcessorClient instance = null;
	
	// Observers
	private Set<DRMProcessorClientListener> listeners;
	
	/**
	 * This constructor is private so that only one instance may be used at any given time.
	 */
	private DRMProcessorClient() {
		client = new RMDRMProcessorClient();
		listeners = new HashSet<DRMProcessorClientListener>();
	}
	
	/**
	 * Gets a {@code DRMProcessorClient} instance.
	 * 
	 * @return A {@code DRMProcessorClient} instance.
	 */
	public static DRMProcessorClient getInstance() {
		// Created on first use; every later call returns the same object, so all listeners and
		// records live on one instance.
		if (instance == null) {
			instance = new DRMProcessorClient();
		}
		
		return instance;
	}
	
	/**
	 * Overridden to throw so no second copy of the singleton can be made.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Registers a {@link DRMProcessorClientListener} for callbacks when
	 * activation-related operations have finished (i.e. {@code finishActivation},
	 * {@code finishDeactivation}, {@code finishFulfillment} and
	 * {@code finishJoinAccounts} have been called by the client).
	 * 
	 * @param listener A {@link DRMProcessorClientListener} to be notified.
	 * @return {@code true} if registration succeeded.
	 */
	public boolean registerListener(DRMProcessorClientListener listener) {
		// Backed by a HashSet: registering the same listener twice returns false, and it is still
		// notified only once per event.
		return listeners.add(listener);
	}
	
	/**
	 * Unregisters a {@link DRMProcessorClientListener} so that no
	 * callbacks will be received when the client operations have finished.
	 * 
	 * @param listener A previously-registered {@link DRMProcessorClientListener}.
	 * @return {@code true} if unregistration succeeded.
	 */
	public boolean unregisterListener(DRMProcessorClientListener listener) {
		return listeners.remove(listener);
	}
	
	/**
	 * Attempts to activate this device.
	 * 
	 * @param username The user name.
	 * @param password The password.
	 * @param authProvider The authentication provider.
	 */
	public void activateDevice(String username, String password, String authProvider) {
		// Records are refreshed when this call returns and again in finishActivation(), so
		// isDeviceActivated() reads current data at both points.
		client.activateDevice(authProvider, username, password, client);
		updateActivationRecords();
	}
	
	/**
	 * Attempts to activate all accounts joined to this device.
	 */
	public void activateJoinedAccounts() {
		client.activateJoinedAccounts(client);
	}
	
	/**
	 * Attempts to join an account on this device.
	 * 
	 * @param username The user name.
	 * @param operatorURL The operator URL to use.
	 * @param title The title passed along with the request.
	 * @throws IllegalArgumentException if any of the parameters is null.
	 */
	public void joinAccounts(String username, String operatorURL, String title) throws IllegalArgumentException {
		if (username == null || operatorURL == null || title == null) {
			throw new IllegalArgumentException("Arguments for joinAccounts() must be non-null.");
		}
		
		client.joinAccounts(username, operatorURL, title, client);
	}
	
	/**
	 * Deactivates this device.
	 */
	public void deactivateDevice() {
		client.deactivateDevice(client);
		updateActivationRecords();
	}
	
	/**
	 * Updates the activation records after some change has been made (i.e. activation
	 * or deactivation).
	 */
	public void updateActivationRecords() {
		RMActivationRecord[] activations = client.getListOfActivations();
		// Null and empty arrays are treated alike; both clear both lists.
		if (activations == null || activations.length == 0) {
			this.activations = null;
			this.activationsWithCredentials = null;
		}
		else {
			// Sized for the worst case and trimmed below. For example, 3 activations with 2 having
			// credentials give an array of 3, numRecords = 2, and a copied list of 2.
			RMActivationRecord recordsWithCredentials[] = new RMActivationRecord[activations.length];
			int numRecords = 0;
			
			for (int i = 0; i < activations.length; i++) {
				if (activations[i].getHasCredentials()) {
					recordsWithCredentials[numRecords] = activations[i];
					numRecords++;
				}
			}
			
			// Arrays.asList wraps the array in a fixed-size list, so callers of getActivations()
			// cannot add or remove entries.
			this.activations = Arrays.asList(activations);
			
			// Keeps the "null, never empty" rule for activationsWithCredentials.
			if (numRecords != 0) { // found at least one
				this.activationsWithCredentials = Arrays.asList(Arrays.copyOf(recordsWithCredentials, numRecords));
			}
			else {
				this.activationsWithCredentials = null;
			}
		}
	}
	
	/**
	 * Gets a list of activation records.
	 * 
	 * @return A {@code List<RMActivationRecord>} containing all activation records
	 * found; may be null if no record was found.
	 */
	public List<RMActivationRecord> getActivations() {
		return activations;
	}
	
	/**
	 * Gets the activation records which have credentials, as collected by
	 * {@link DRMProcessorClient#updateActivationRecords()}.
	 * 
	 * @return A {@code List<RMActivationRecord>} containing only those activations
	 * which have credentials; may be null if no such activations were found.
	 */
	public List<RMActivationRecord> getActivationsWithCredentials() {
		return activationsWithCredentials;
	}
	
	/**
	 * Checks activation status by looking for activation credentials.
	 * 
	 * @return {@code true} if this device is activated and credentials were found.
	 */
	public boolean isDeviceActivated() {
		// True only when at least one record had credentials at the last updateActivationRecords()
		// call.
		return activationsWithCredentials != null;
	}
	
	/**
	 * Fulfills an item and assigns it to the given {@code android.net.Uri}.
	 * 
	 * @param item The {@code android.net.Uri} to assign the fulfilled item to.
	 * @param filePath The path of the file to fulfill.
	 */
	public void fulfillItem(Uri item, String filePath) {
		File f = new File(filePath);
		// The item id and fulfilling flag are set, and the native call is made, only for a path
		// that exists.
		if (f.exists()) {
			setFulfillmentItemId(item);
			setFulfilling(true);
			client.fulfillBook("file://" + filePath, client);
		}
	}
	
	/**
	 * Gets the {@code android.net.Uri} used for the most recent fulfillment.
	 * 
	 * @return The {@code android.net.Uri} to which the most recently fulfilled item
	 * was assigned.
	 */
	public Uri getFulfillmentId() {
		return fulfillmentItemId;
	}
	
	/**
	 * Sets the {@code android.net.Uri} used for fulfillment.
	 * 
	 * @param item The {@code android.net.Uri} to use for fulfillment.
	 */
	private void setFulfillmentItemId(Uri item) {
		fulfillmentItemId = item;
	}
	
	/**
	 * Sets the current fulfilling status.
	 * 
	 * @param fulfilling The current fulfilling status.
	 */
	public void setFulfilling(boolean fulfilling) {
		// Only fulfillItem() sets this to true in this class and nothing here resets it, so
		// whoever handles the fulfillment result must clear it.
		this.fulfilling = fulfilling;
	}
	
	/**
	 * Gets the current fulfilling status.
	 * 
	 * @return {@code true} if fulfillment is in progress; {@code false} otherwise.
	 */
	public boolean isFulfilling() {
		return fulfilling;
	}
	
	/**
	 * Checks if an error dialog may be shown at this time.
	 * 
	 * @return {@code true} if the current activity should display an error dialog;
	 * {@code false} otherwise.
	 */
	public boolean shouldDisplayError() {
		return displayError;
	}
	
	/**
	 * Sets whether an error dialog may be shown at this time.
	 * 
	 * @param displayError Whether or not an error dialog is currently allowed; {@code true}
	 * allows an error dialog to be shown.
	 */
	public void setDisplayError(boolean displayError) {
		this.displayError = displayError;
	}
	
	/**
	 * A callback for the DRM Processor Client that must be triggered when
	 * activation has finished. Calls
	 * {@link DRMProcessorClientListener#onActivationFinished(Set)} on every
	 * registered listener.
	 * 
	 * @param errorMessages A {@code Set<String>} containing a list of errors
	 * encountered during activation; if there were no errors, the set will be
	 * empty (but will never be null).
	 */
	public void finishActivation(final Set<String> errorMessages) {
		// Refreshed before listeners run, so a listener that checks isDeviceActivated() sees the
		// outcome of this activation.
		updateActivationRecords();
		
		Set<String> messages = errorMessages;
		
		// Set the error message to the empty set if it was passed as null
		if (messages == null) {
			messages = new HashSet<String>();
		}
		
		// Listeners are iterated over a copy so one can unregister itself from inside its callback
		// without a ConcurrentModificationException. HashSet order is unspecified, so listeners
		// must not depend on call order.
		if (!listeners.isEmpty()) {
			// Make a copy of the Set of listeners in case it is modified after
			// the Iterator is updated
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
			Iterator<DRMProcessorClientListener> iter = listenersCopy.iterator();
			while (iter.hasNext()) {
				// The same set instance goes to every listener, so a listener that changes it
				// changes what later listeners see.
				iter.next().onActivationFinished(messages);
			}
		}
	}

	/**
	 * A callback for the DRM Processor Client that must be triggered when
	 * deactivation has finished. Calls
	 * {@link DRMProcessorClientListener#onDeactivationFinished(Set)} on every
	 * registered listener.
	 * 
	 * @param errorMessages A {@code Set<String>} containing a list of errors
	 * encountered during deactivation; if there were no errors, the set will be
	 * empty (but will never be null).
	 */
	public void finishDeactivation(Set<String> errorMessages) {

		Set<String> messages = errorMessages;
		
		// Set the error message to the empty set if it was passed as null
		if (messages == null) {
			messages = new HashSet<String>();
		}
		
		if (!listeners.isEmpty()) {
			// Make a copy of the Set of listeners in case it is modified after
			// the Iterator is updated
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
			Iterator<DRMProcessorClientListener> iter = listenersCopy.iterator();
			while (iter.hasNext()) {
				iter.next().onDeactivationFinished(messages);
			}
		}
	}

	/**
	 * A callback for the DRM Processor Client that must be triggered when
	 * fulfillment has finished. Calls
	 * {@link DRMProcessorClientListener#onFulfillmentFinished(Set, Uri)} on every
	 * registered listener.
	 * 
	 * @param errorMessages A {@code Set<String>} containing a list of errors
	 * encountered during fulfillment; if there were no errors, the set will be
	 * empty (but will never be null).
	 * @param finalBookLocation A {@link Uri} containing the final book location.
	 */
	public void finishFulfillment(Set<String> errorMessages, Uri finalBookLocation) {
		// Set the error messages to the empty set if it was passed in as null
		Set<String> messages = errorMessages;
		if (messages == null) {
			messages = new HashSet<String>();
		}
		
		if (!listeners.isEmpty()) {
			// Make a copy of the Set of listeners in case it is modified after
			// the Iterator is updated
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
			Iterator<DRMProcessorClientListener> iter = listenersCopy.iterator();
			while (iter.hasNext()) {
				iter.next().onFulfillmentFinished(messages, finalBookLocation);
			}
		}
	}
	
	/**
	 * A callback for the DRM Processor Client that must be triggered when joining an
	 * account has finished. Calls
	 * {@link DRMProcessorClientListener#onJoinAccountsFinished(Set, Uri)} on every
	 * registered listener.
	 * 
	 * @param errorMessages A {@code Set<String>} containing a list of errors encountered
	 * while joining accounts; if there were no errors, the set will be empty (but will
	 * never be null).
	 * @param result A {@link Uri} pointing to a resource that should be displayed based
	 * on the success or failure of the joining attempt, and may be null.
	 */
	public void finishJoinAccounts(Set<String> errorMessages, Uri result) {
		// Set the error messages to the empty set if it was passed in as null
		Set<String> messages = errorMessages;
		if (messages == null) {
			messages = new HashSet<String>();
		}
		
		if (!listeners.isEmpty()) {
			// Make a copy of the Set of listeners in case it is modified after
			// the Iterator is updated
			Set<DRMProcessorClientListener> listenersCopy = new HashSet<DRMProcessorClientListener>(listeners);
			Iterator<DRMProcessorClientListener> iter = listenersCopy.iterator();
			while (iter.hasNext()) {
				iter.next().onJoinAccountsFinished(messages, result);
			}
		}
	}
	
	
	/**
	 * Signs a challenge (used when authenticating with services).
	 * 
	 * @param userId The user ID to sign the challenge for.
	 * @param challenge The challenge to sign.
	 * @return The signed challenge.
	 */
	public byte[] signChallenge(String userId, String challenge) {
		return client.signChallenge(challenge, userId);
	}
	
	/**
	 * Gets the device fingerprint.
	 * 
	 * @return The device fingerprint (as a {@code byte[]}).
	 */
	public byte[] getDeviceFingerprint() {
		return client.getDeviceFingerprint();
	}
}
