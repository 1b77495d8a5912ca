/*
 * Lets the user activate and deactivate this device for DRM with an account name and password,
 * showing one of two layouts in a ViewSwitcher depending on the activation state. Calls into
 * DRMProcessorClient are submitted through MondoApplication.submitRMSDKOperation. Results come
 * back through one-shot listeners, whose handlers move UI work onto the UI thread with
 * runOnUiThread. A ProgressDialog covers each activation or deactivation while it runs, and
 * failures appear in a managed alert whose text is kept in resultMessage. Deactivation also clears
 * every stored access token.
 */
package com.peldevo.dlreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.utils.FontManager;
import com.peldevo.dlreader.jni.RMActivationRecord;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AccountActivity extends FragmentActivity {
	
	public final static String AUTHPROVIDER_DELIMITER = ";";
	public final static String AUTHPROVIDERS = "authproviders";
	public static final String SHARED_PREFERENCES_NAME = "viewerPreferences";
	/**
	 * Dialog id for the single-button error alert; onCreateDialog has no case for it, so the
	 * default branch builds it.
	 */
	private static final int ONE_BUTTON_ALERT = 1;
	private static final int TWO_BUTTON_ALERT = 2;
	private static final String TAG = AccountActivity.class.getName();
	private EditText etUsername;
	private EditText etPassword;
	private ViewSwitcher switcher;
	
	private TextView tvUsername;
	private TextView tvAuthProvider;
	private TextView tvAccountTypeLabel_activated;

	private ProgressDialog pDialog;
	/**
	 * Text for the error alert. showResultBox writes it before the alert is shown, onCreateDialog
	 * and onPrepareDialog read it, and it is saved across activity recreation.
	 */
	private String resultMessage;
	private String defaultAuthProvider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_account);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		defaultAuthProvider = getString(R.string.auth_provider);

		Runnable updateActivations = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClient.getInstance().updateActivationRecords();
			}
		};
		// Waits for the record update to finish so the isDeviceActivated check below reads
		// refreshed records; an interruption or failure is only printed and the screen still
		// loads.
		Future<?> updateActivationsFuture = MondoApplication.submitRMSDKOperation(updateActivations);
		try {
			updateActivationsFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		etUsername = (EditText) findViewById(R.id.account_edittext_username);
		etPassword = (EditText) findViewById(R.id.account_edittext_password);
		switcher = (ViewSwitcher) findViewById(R.id.account_viewswitcher);
		
		tvUsername = (TextView) findViewById(R.id.username_display_field);
		tvAuthProvider = (TextView) findViewById(R.id.vendorid_display_field);
		tvAccountTypeLabel_activated = (TextView) findViewById(R.id.account_type_activated_label);

		TextView tvAccountTypeLabel_notActivated = (TextView) findViewById(R.id.account_not_activated_title_label);
		tvAccountTypeLabel_notActivated.setTypeface(FontManager.getInstance().getLettoLight());

		ImageButton imageButton = (ImageButton) findViewById(R.id.account_button_activation);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activationButtonOnClick(v);
			}
		});

		// Picks the starting layout from the current activation state; the activated view reads
		// the first record of the list.
		if (DRMProcessorClient.getInstance().isDeviceActivated()) {
			List<RMActivationRecord> activations = DRMProcessorClient.getInstance().getActivationsWithCredentials();
			switchToActivatedView(activations);
		} else {
			switchToDeactivatedView();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveBundle) {
		// Saved so onRestoreInstanceState can restore the message that a recreated error alert
		// should show.
		saveBundle.putString("lastResultMessage", resultMessage);
		super.onSaveInstanceState(saveBundle);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedBundle) {
		super.onRestoreInstanceState(savedBundle);
		resultMessage = savedBundle.getString("lastResultMessage");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public boolean isAuthProviderSelectable() {
		return getResources().getBoolean(R.bool.allow_auth_provider_selection);
	}
	
	/**
	 * A connection that is still being set up counts as online; having no active network gives
	 * false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
		
	public void activationButtonOnClick(View v) {
		// Hide keyboard
		hideKeyboard(v);
		
		// Retrieve username and password
		String username = etUsername.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		// Both fields are trimmed first, so input made only of spaces counts as empty.
		if (username.equals("") || password.equals("")) {
			showResultBox("Please enter both an account name and password.");
		} else {
			// Checks run in order: empty fields, then writable storage, then network. Only the
			// first failing check is reported.
			StorageUtil storage = new StorageUtil();
			if (storage.isWritable()) {
				if (isOnline()) {
					startActivation(username, password, defaultAuthProvider);
				} else {
					showResultBox("No network");
				}
			} else {
				showResultBox("Storage not writable");
			}
		}
	}
	
	public void deactivationButtonOnClick(View v) {
		showDialog(TWO_BUTTON_ALERT);
	}
	
	public void startActivation(final String username,
			final String password, final String authProvider) {
		// The progress dialog stays up until activationFinished dismisses it on the UI thread.
		showDialog(getString(R.string.activating));
		
		Runnable startActivationRunnable = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onActivationFinished(Set<String> errorMessage) {
						activationFinished(errorMessage);
						
						// Removing itself after the first callback makes this listener fire only
						// once per activation attempt.
						DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};
				
				// Registered before activateDevice is called, so the finish callback has a
				// listener to reach.
				DRMProcessorClient.getInstance().registerListener(drmListener);
				
				DRMProcessorClient.getInstance().activateDevice(username, password, authProvider);
			}
		};
		MondoApplication.submitRMSDKOperation(startActivationRunnable);
	}
	
	/**
	 * May be called on the listener's thread, so UI work is posted to the UI thread; that work
	 * reads a copy of the error set taken here rather than the caller's set.
	 */
	protected void activationFinished(Set<String> errorMessages) {
		final Set<String> errorsClone;
		if (errorMessages == null) {
			errorsClone = null;
		} else {
			errorsClone = new HashSet<String>(errorMessages); 
		}
		
		if (errorMessages != null && !errorMessages.isEmpty()) {
			for (String errorMessage : errorMessages) {
				Log.e(TAG, "Device activation error returned: " + errorMessage);
			}
		}

		// Success is judged by whether any activation with credentials now exists, not by the
		// error set. When there are none and the error set is null, only the progress dialog is
		// closed.
		Runnable activationFinished = new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				List<RMActivationRecord> activations = 
						DRMProcessorClient.getInstance().getActivationsWithCredentials();
				if (activations != null && !activations.isEmpty()) {
					// Joined-account activation is submitted without waiting, while the record
					// update below is waited on before the activated view is shown.
					Runnable activateJoinedAccounts = new Runnable() {
						@Override public void run() {
							DRMProcessorClient.getInstance().activateJoinedAccounts();
						}
					};
					MondoApplication.submitRMSDKOperation(activateJoinedAccounts);
					
					Runnable updateActivationsRunnable = new Runnable() {
						@Override
						public void run() {
							DRMProcessorClient.getInstance().updateActivationRecords();
						}
					};
					Future<?> updateActivationsFuture = MondoApplication.submitRMSDKOperation(updateActivationsRunnable);
					try {
						updateActivationsFuture.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
	
					switchToActivatedView(activations);
				} else if (errorsClone != null) {
					// If no error has a usable severity prefix, the chosen error is null,
					// formatErrorMessage returns null and showResultBox shows nothing.
					String mostSevereError = getMostSevereError(errorsClone);
					String localizedError = formatErrorMessage(mostSevereError);
					
					// When the formatted error equals the general error resource text, a fixed
					// message is shown in its place.
					if (getString(R.string.general_error).equals(localizedError)) {
						showResultBox("General activating error");
					} else {
						showResultBox(localizedError);
					}
				}
			}
		};		
		runOnUiThread(activationFinished);
	}
	
	public void startDeactivation() {
		showDialog(getString(R.string.deactivating));
		
		Runnable startDeactivation = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onDeactivationFinished(Set<String> errorMessage) {
						deactivationFinished();
						
						// Same one-shot pattern as activation: the listener removes itself after
						// reporting.
						DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};
				
				DRMProcessorClient.getInstance().registerListener(drmListener);
				
				DRMProcessorClient.getInstance().deactivateDevice();
			}
		};
		MondoApplication.submitRMSDKOperation(startDeactivation);
	}
	
	protected void deactivationFinished() {
		Runnable deactivationFinished = new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				
				switchToDeactivatedView();
			}
		};
		// The view switch is posted to the UI thread, while the token store is cleared on the
		// calling thread right away, so the tokens can be gone before the view changes.
		runOnUiThread(deactivationFinished);

		// Remove the access tokens for all user IDs
		AccessTokenStore.clearTokens(this);
	}
	
	/**
	 * Reuses one ProgressDialog while it is open and only changes its text; dismissDialog drops it
	 * so the next call builds a new one. It is not cancelable, so it stays up until dismissed in
	 * code.
	 */
	private void showDialog(String message) {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
		}
		pDialog.setMessage(message);
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	private void dismissDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}
	
	/**
	 * Activity builds each managed dialog once per id and reuses it, so on later shows the error
	 * text is refreshed in onPrepareDialog. A null resultMessage falls back to the general error
	 * string.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (resultMessage == null) {
			resultMessage = getString(R.string.general_error);
		}
		builder.setMessage(resultMessage);
		switch (id) {
		default:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.general_error));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		// Confirmation alert for deactivation; its own warning replaces resultMessage as the
		// message, and its positive button starts deactivation.
		case TWO_BUTTON_ALERT:
			builder.setTitle(R.string.deactivate_device);
			builder.setMessage(R.string.deactivate_warning);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("deactivate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startDeactivation();
				}
			});
			break;
		}
		return builder.create();
	}
	
	/**
	 * Only the error alert needs its text refreshed; the deactivation confirmation keeps its fixed
	 * warning.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case TWO_BUTTON_ALERT:
			break;
		default:
			((AlertDialog)dialog).setMessage(resultMessage);
			break;
		}
	}
	
	/**
	 * A null message is ignored, so no alert appears for it.
	 */
	private void showResultBox(String result) {
		if (result != null) {
			this.resultMessage = result;
			showDialog(ONE_BUTTON_ALERT);
		}
	}	
	
	private void switchToDeactivatedView() {
		// showNext runs only when the target layout is not already showing, so calling this twice
		// does not flip back to the other layout.
		if (switcher.getCurrentView() != findViewById(R.id.device_not_activated_layout)) {
			switcher.showNext();
		}
		
		clearAllEditTexts();
	}
	
	/**
	 * activations must be non-empty; only the first record's user name and auth provider are
	 * displayed.
	 */
	private void switchToActivatedView(List<RMActivationRecord> activations) {
		if (switcher.getCurrentView() != findViewById(R.id.device_activated_layout)) {
			switcher.showNext();
		}
		
		clearAllEditTexts();
		
		// Display the user account info of the first activation.
		RMActivationRecord record = activations.get(0);
		
		tvUsername.setText(record.getUsername());
		tvAuthProvider.setText(record.getAuthProvider());
		
		// When the resource flag disallows choosing an auth provider, both the provider text and
		// its label are hidden.
		if (!isAuthProviderSelectable()) {
			tvAuthProvider.setVisibility(View.GONE);
			tvAccountTypeLabel_activated.setVisibility(View.GONE);
		}
	}
		
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void clearAllEditTexts() {
		etUsername.setText("");
		etPassword.setText("");
	}
	
	/**
	 * Severity is the index of the first character in "MWEF", so M ranks lowest and F highest. The
	 * first qualifying error is taken whatever its rank, and null is returned if none qualify. For
	 * ["W_A1", "E_B2", "M_C3"]: W gives 1 and is taken, E gives 2 and replaces it, and M gives 0
	 * and is skipped, so "E_B2" is returned.
	 */
	public static String getMostSevereError(Collection<String> errors) {
		int maxSeverity = 0;
		String result = null;
		
		for (String error : errors) {
			if (error.length() < 3) {
				//Invalid length
				continue;
			}
			
			char firstChar = error.charAt(0);
			int errorType = "MWEF".indexOf(firstChar);
			
			if (errorType < 0) {
				// Not an error; ignore
			} else if (result == null || errorType >= maxSeverity) {
				// If severity is equal to maxSeverity, then there are multiple 
				// errors of maximum severity. In this case, we arbitrarily 
				// return the last such error.
				maxSeverity = errorType;
				result = error;
			}
		}
		
		return result;
	}
	
	/**
	 * Turns an error string into display text. The first space-separated word, minus a
	 * two-character prefix, becomes a format pattern, and later words fill up to eight arguments.
	 * Null or empty input gives null, and so does a first word starting with M. For "E_BAD_%s
	 * W_USER", the second word loses "W_" and becomes "USER", the pattern becomes "BAD_%s", and
	 * the result is "BAD_USER".
	 */
	public static String formatErrorMessage(String errorMessage) {
		String errorToDisplay = null;
		
		if (!TextUtils.isEmpty(errorMessage)) {		
		
			// Any error identifier containing "STREAM_ERROR" is replaced
			// with "E_STREAM_ERROR".
			if (errorMessage.contains("STREAM_ERROR")) {
				// The replacement discards the whole input, including any later words, so such
				// errors always format to "STREAM_ERROR".
				errorMessage = "E_STREAM_ERROR";
			}
			
			String[] words = errorMessage.split(" ");
			char severity = ' ';
			
			// split drops trailing empty strings, so input made only of spaces yields an empty
			// array and ends in the unparseable branch.
			if (words != null && words.length != 0) {
				String firstErrorMessage = words[0];
				
				// A leading space makes the first word empty; severity then stays blank and the
				// message is not suppressed.
				if (!TextUtils.isEmpty(firstErrorMessage)) {
					severity = firstErrorMessage.charAt(0);
				}
	
				if (severity == 'M') {
					// Messages of severity 'M' are not displayed
				} else {
	
					// The second and subsequent words lose their severity prefix
					// when they look like error identifiers
					for (int i = 1; i < words.length; i++) {
						String word = words[i];
						if (word != null) {
							char nextErrorsSeverity = word.charAt(0);
							// A word is stripped only when it looks like "X_..." with X one of M,
							// W, E or F and is longer than three characters, so "E_AB" becomes
							// "AB" while "E_A" is kept.
							if (word.indexOf("_") == 1
									&& (nextErrorsSeverity == 'M'
											|| nextErrorsSeverity == 'W'
											|| nextErrorsSeverity == 'E' || nextErrorsSeverity == 'F')
									&& word.length() > 3) {
								words[i] = word.substring(2);
							}
						}
					}
	
					String message = firstErrorMessage;
					// A first word of three characters or fewer is used whole as the pattern.
					if (firstErrorMessage.length() > 3) {
						message = firstErrorMessage.substring(2);
					}
	
					// String.format ignores arguments beyond the pattern's specifiers, and words
					// after the ninth are never passed.
					errorToDisplay = String.format(message,
							words.length > 1 ? words[1] : null,
							words.length > 2 ? words[2] : null,
							words.length > 3 ? words[3] : null,
							words.length > 4 ? words[4] : null,
							words.length > 5 ? words[5] : null,
							words.length > 6 ? words[6] : null,
							words.length > 7 ? words[7] : null,
							words.length > 8 ? words[8] : null);
				}
	
			} else {
				// Reached only when the split yields no words.
				errorToDisplay = "DL_UNPARSEABLE_ERROR";
			}
		}
		return errorToDisplay;
	}

}
