/*
 * Shows a dialog where the user enters account credentials to activate the device for
 * DRM-protected reading. Each time it starts, it checks both storage permissions and requests any
 * that are missing; if either is denied, the fragment ends through onActivationFailed. Pressing
 * the activation button checks the input, storage and network, then startActivation queues the
 * device activation as an RMSDK operation and shows a progress dialog. The DRM client calls back
 * into activationFinished, which moves to the UI thread. From there it either queues follow-up
 * record updates that end in onActivationSuccess, or shows an error box. Both outcome methods
 * clear the listener after using it, so the host hears at most one outcome.
 */
package com.jalnolix.mondo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.domain.MondoAnalytics;
import com.jalnolix.mondo.utils.FontManager;
import com.jalnolix.mondo.utils.Utils;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.DRMProcessorClientListener;
import com.peldevo.dlreader.StorageUtil;
import com.peldevo.dlreader.jni.RMActivationRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdobeAccountDialogFragment extends DialogFragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code go to the superclass.
     */
    private static final int REQUIRED_APP_PERMISSIONS = 18;

    private static final String ARG_BOOK_ID = "book_id";
    private static final String TAG = AdobeAccountDialogFragment.class.getName();
    /**
     * Set by the host through setAdobeAccountDialogListener and cleared after the first success or
     * failure report.
     */
    private AdobeAccountDialogListener mAdobeAccountDialogListener;
    /**
     * Read from the arguments in onCreate and handed back unchanged to the listener on success;
     * stays null when no arguments were set.
     */
    private String mBookId;
    /**
     * A single progress dialog, created lazily in showDialog and reused for every activation
     * attempt.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Read from resources in onCreate and passed as the auth provider to every activation attempt.
     */
    private String defaultAuthProvider;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Placeholder entry so the saved state is never empty
        outState.putString("placeholder_for_bug", "placeholder_for_bug");
        super.onSaveInstanceState(outState);
    }

    /**
     * The book id goes into the arguments rather than a field because the system recreates the
     * fragment through the empty constructor and restores only the arguments.
     */
    public static AdobeAccountDialogFragment newInstance(String bookId) {
        AdobeAccountDialogFragment fragment = new AdobeAccountDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_BOOK_ID, bookId);
        fragment.setArguments(args);

        return fragment;
    }

    public AdobeAccountDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultAuthProvider = getString(R.string.auth_provider);

        if (getArguments() != null) {
            mBookId = getArguments().getString(ARG_BOOK_ID, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adobe_account_dialog, container, false);

        mUsernameEditText = (EditText) view.findViewById(R.id.account_edittext_username);
        mPasswordEditText = (EditText) view.findViewById(R.id.account_edittext_password);

        ImageButton buttonActivate = (ImageButton) view.findViewById(R.id.account_button_activation);
        buttonActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activationButtonOnClick(v);
            }
        });

        // Opens the registration address from resources in whatever app handles ACTION_VIEW;
        // startActivity throws if no app can handle it.
        TextView registerLink = (TextView) view.findViewById(R.id.adobe_account_register_link);
        registerLink.setTypeface(FontManager.getInstance().getLettoRegular());
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.adobe_registration_url)));
                startActivity(browserIntent);
            }
        });

        // getDialog() is non-null only while the fragment is shown as a dialog, so this line needs
        // it to be shown that way.
        getDialog().setTitle(getString(R.string.adobe_activate_title));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        MondoAnalytics.getInstance().sendScreenView(R.string.ga_screen_adobe_login);

        // Runs on every start, so a permission revoked while the app was in the background is
        // requested again.
        checkAndRequestPermissions();

    }

    @Override
    public void onDestroy() {
        // The progress dialog belongs to the activity's window and goes with it.
        dismissDialog();
        super.onDestroy();
    }

    // Check and ask for runtime permissions
    private void checkAndRequestPermissions() {
        List<String> permissionsNeeded = new ArrayList();

        final List<String> permissionsList = new ArrayList();
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionsNeeded.add("l\u00e4sa extern lagring");
        }

        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsNeeded.add("skriva till extern lagring");
        }

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {

                // Need Rationale
                String message = getString(R.string.request_app_permission);

                showPermissionRequest(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                REQUIRED_APP_PERMISSIONS);
                    }
                });

                // Returning here keeps the request from also being made directly, since the dialog
                // button makes it.
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUIRED_APP_PERMISSIONS);

        }
    }

    private void showPermissionRequest(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(R.string.ok, onClickListener);

        dialogBuilder.show();
    }

    /**
     * Adds a permission that is not granted to the list. Returns false only when the permission is
     * missing and the system says no rationale is due; a granted permission, or a missing one that
     * needs a rationale, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUIRED_APP_PERMISSIONS:
                // Both permissions start as granted, so a permission absent from the result arrays
                // counts as granted; empty arrays leave both granted and show nothing.
                Map<String, Integer> perms = new HashMap();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Check for the storage permissions
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    showPermissionRequest(getActivity().getString(R.string.request_app_permission_denied),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onActivationFailed("");
                                }
                            });

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public void setAdobeAccountDialogListener(AdobeAccountDialogListener listener) {
        mAdobeAccountDialogListener = listener;
    }

    /**
     * Checks run in order: empty fields, then writable storage, then network. The first check that
     * fails shows its message and no activation starts. Both fields are trimmed, so a username of
     * only spaces counts as empty.
     */
    public void activationButtonOnClick(View view) {
        hideKeyboard(view);

        String username = mUsernameEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        if (username.equals("") || password.equals("")) {
            showResultBox(getString(R.string.login_empty));
        } else {
            StorageUtil su = new StorageUtil();
            if (su.isWritable()) {
                if (Utils.isConnected(getActivity())) {
                    startActivation(username, password, defaultAuthProvider);
                } else {
                    showResultBox(getString(R.string.no_connection));
                }
            } else {
                showResultBox(getString(R.string.storage_not_writable));
            }
        }
    }

    /**
     * function that takes username, password and authprovider as input parameters to activate device.
     *
     * @param username     - username used to activate
     * @param password     - password associated with the user
     * @param authProvider - authentication provider for the activation
     */
    public void startActivation(final String username, final String password, final String authProvider) {

        // The progress dialog cannot be cancelled, so it stays up until activationFinished
        // dismisses it or the fragment is destroyed.
        showDialog(getString(R.string.activating));

        Runnable startActivationRunnable = new Runnable() {
            @Override
            public void run() {
                // A new listener is made for each attempt; it unregisters itself after its first
                // finish event, so later activations do not call back into this attempt.
                DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
                    @Override
                    public void onActivationFinished(Set<String> errorMessage) {
                        activationFinished(errorMessage);
                        DRMProcessorClient.getInstance().unregisterListener(this);
                    }
                };

                // Registered before activateDevice starts, so a finish event raised during that
                // call still reaches the listener.
                DRMProcessorClient.getInstance().registerListener(drmListener);
                DRMProcessorClient.getInstance().activateDevice(username, password, authProvider);
            }
        };

        // The whole activation runs as a queued RMSDK operation, and this method returns as soon
        // as it is queued.
        MondoApplication.submitRMSDKOperation(startActivationRunnable);
    }

    /**
     * handles the result from activation
     *
     * @param errorMessages - error messages returned by the activation, may be null.
     */
    protected void activationFinished(Set<String> errorMessages) {
        // The set is copied so the runnable posted to the UI thread works from its own snapshot
        // rather than the set the DRM client passed in.
        final Set<String> errorsClone = (errorMessages == null) ? null : new HashSet<>(errorMessages);
        // Read on this worker thread; null once the fragment has left its activity.
        final Activity activity = getActivity();

        if (errorMessages != null && !errorMessages.isEmpty()) {
            for (String errorMessage : errorMessages) {
                Log.e(TAG, "activationFinished() -> Device activation error returned: " + errorMessage);
            }
        }
        Runnable activationFinished = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                // If we have activation records with credentials, we have activated, otherwise not.
                List<RMActivationRecord> activations = DRMProcessorClient.getInstance().getActivationsWithCredentials();
                if (activations != null && !activations.isEmpty()) {

                    Runnable activateJoinedAccounts = new Runnable() {
                        @Override
                        public void run() {
                            DRMProcessorClient.getInstance().activateJoinedAccounts();
                        }
                    };

                    // Joined-account activation and the record update are queued as two separate
                    // operations; success is reported only from the second, after
                    // updateActivationRecords returns.
                    MondoApplication.submitRMSDKOperation(activateJoinedAccounts);

                    Runnable updateActivationsRunnable = new Runnable() {
                        @Override
                        public void run() {
                            DRMProcessorClient.getInstance().updateActivationRecords();
                            // Success is reported on the UI thread once the records are updated.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onActivationSuccess(mBookId);
                                }
                            });
                        }
                    };
                    MondoApplication.submitRMSDKOperation(updateActivationsRunnable);
                } else if (errorsClone != null) {
                    String errorHeading = getString(R.string.adobe_activation_failed_header);
                    String errorMessage = getString(Utils.getAdobeErrorResId(errorsClone));

                    showResultBox(errorHeading, errorMessage);
                }
            }
        };

        // With no activity nothing is posted, so no outcome is reported and the progress dialog
        // waits for onDestroy.
        if (activity != null) {
            activity.runOnUiThread(activationFinished);
        }

    }


    /**
     * what to do after successful activation
     *
     * @param bookId - book that was presented when we activated.
     */
    private void onActivationSuccess(String bookId) {
        Log.d(TAG, "We have successfully activated");

        if (mAdobeAccountDialogListener != null) {
            mAdobeAccountDialogListener.onActivationSuccess(bookId);
        }

        mAdobeAccountDialogListener = null;
        setRetainInstance(false);
        dismissAllowingStateLoss();
    }

    /**
     * Same teardown as onActivationSuccess; the permission-denied dialog calls it with an empty
     * message.
     */
    private void onActivationFailed(String errorMessage) {
        if (mAdobeAccountDialogListener != null) {
            mAdobeAccountDialogListener.onActivationFailed(errorMessage);
        }

        mAdobeAccountDialogListener = null;
        setRetainInstance(false);
        dismissAllowingStateLoss();
    }

    /**
     * Any dialog already showing is dismissed first, then the single instance gets the new text
     * and is shown again.
     */
    private void showDialog(String text) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
            // Not cancelable, so it stays up until dismissDialog runs after activation ends or at
            // onDestroy.
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.setMessage(text);
        mProgressDialog.show();
    }

    private void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Uses the generic error title from resources.
     */
    private void showResultBox(String message) {
        showResultBox(getString(R.string.general_error), message);
    }

    /**
     * The OK button only closes the box; the account dialog stays open so the user can try again.
     * Needs an attached activity, since the builder takes getActivity().
     */
    private void showResultBox(String title, String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The host implements these callbacks; at most one of them fires per fragment, because the
     * field is cleared after either one.
     */
    public interface AdobeAccountDialogListener {
        public void onActivationSuccess(String bookId);
        public void onActivationFailed(String errorMessage);
    }
}
