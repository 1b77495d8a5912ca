/*
 * Builds the settings screen: it inflates the layout, wires the logout, dial-support and
 * mail-support buttons, fills the user name, email and customer number from MondoPreferences, and
 * gives every label the same light font. The fragment registers itself with the SessionManager
 * singleton as its LogOutListener in onActivityCreated and unregisters in onDestroy. A failed
 * logout comes back through sessionLogOutFailed, which shows an alert dialog. The host can call
 * pageWasSelected to refresh the email label after the view already exists.
 */
package com.jalnolix.mondo.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.utils.FontManager;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.crashlytics.android.Crashlytics;

public class SettingsFragment extends Fragment implements SessionManager.LogOutListener {
    public static final String SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT";

    private static final String TAG = SettingsFragment.class.getName();
    private SessionManager mSessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ImageButton logoutBtn = (ImageButton) view.findViewById(R.id.logoutButton);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "logout user");
                // The class is compared exactly, so a subclass of MainActivity would not get its
                // mini player hidden.
                if (getActivity().getClass() == MainActivity.class) {
                    Log.d(TAG, "Hiding player");
                    MainActivity ma = (MainActivity) getActivity();
                    ma.hideMiniPlayer();
                }

                // Only starts the logout; this fragment is registered as the LogOutListener in
                // onActivityCreated, and a failure is handled by sessionLogOutFailed below.
                SessionManager.getInstance(getActivity()).logoutUser();
            }
        });

        Button callSupportBtn = (Button) view.findViewById(R.id.callSupportLabel);
        callSupportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Call support");

                try {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + getString(R.string.callSupport)));
                    startActivity(callIntent);
                } catch(ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                    Toast toast = Toast.makeText(getContext(), "No application can handle this request.", Toast.LENGTH_LONG);
                    toast.show();
                    e.printStackTrace();
                }
            }
        });

        Button mailSupportBtn = (Button) view.findViewById(R.id.mailSupportLabel);
        mailSupportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Mail support");

                try {
                    // ACTION_SENDTO with a mailto: URI limits the choice to email apps, and
                    // createChooser lets the user pick one of them.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.mailSupport), null));
                    startActivity(Intent.createChooser(emailIntent, "Email"));
                } catch(ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                    Toast toast = Toast.makeText(getContext(), "No application can handle this request.", Toast.LENGTH_LONG);
                    toast.show();
                    e.printStackTrace();
                }
            }
        });

        TextView aboutAppBtn = (TextView) view.findViewById(R.id.aboutApp);
        aboutAppBtn.setTypeface(FontManager.getInstance().getLettoLight());
        // LinkMovementMethod makes links in the about text clickable.
        aboutAppBtn.setMovementMethod(LinkMovementMethod.getInstance());

        // INVISIBLE hides the text but keeps its space in the layout, so the surrounding views do
        // not shift.
        if (getActivity() != null && MondoPreferences.getInstance(getActivity()).isNorwayOrFinland()) {
            aboutAppBtn.setVisibility(View.INVISIBLE);
        }

        // getActionBar returns the framework action bar, which is null when the activity has none.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        TextView tv = (TextView) view.findViewById(R.id.settings_heading_text);
        tv.setTypeface(FontManager.getInstance().getLettoLight());

        TextView userNameLabel = (TextView) view.findViewById(R.id.username_label);
        userNameLabel.setTypeface(FontManager.getInstance().getLettoLight());
        // The name, email and customer number are read once here; only the email is refreshed
        // later, by pageWasSelected.
        userNameLabel.setText(MondoPreferences.getInstance(getActivity()).getUsername());

        TextView emailLabelHeading = (TextView) view.findViewById(R.id.email_heading);
        emailLabelHeading.setTypeface(FontManager.getInstance().getLettoLight());

        TextView emailLabel = (TextView) view.findViewById(R.id.email_label);
        emailLabel.setTypeface(FontManager.getInstance().getLettoLight());
        emailLabel.setText(MondoPreferences.getInstance(getActivity()).getEmail());

        TextView accountHeading = (TextView) view.findViewById(R.id.accountHeading);
        accountHeading.setTypeface(FontManager.getInstance().getLettoLight());

        TextView accountNumber = (TextView) view.findViewById(R.id.accountNumber);
        accountNumber.setTypeface(FontManager.getInstance().getLettoLight());
        accountNumber.setText(MondoPreferences.getInstance(getActivity()).getCustomerNumber());

        TextView logoutLabel = (TextView) view.findViewById(R.id.logoutLabel);
        logoutLabel.setTypeface(FontManager.getInstance().getLettoLight());

        // This is the same view as callSupportBtn; a Button is a TextView, so the cast holds and
        // only the font is set.
        TextView callSupportLabel = (TextView) view.findViewById(R.id.callSupportLabel);
        callSupportLabel.setTypeface(FontManager.getInstance().getLettoLight());

        TextView mailSupportLabel = (TextView) view.findViewById(R.id.mailSupportLabel);
        mailSupportLabel.setTypeface(FontManager.getInstance().getLettoLight());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration waits until the activity exists, because getInstance is given the activity.
        mSessionManager = SessionManager.getInstance(getActivity());
        mSessionManager.setLogOutListener(this);
    }

    @Override
    public void sessionLogOutSuccessful() {
    }

    @Override
    public void sessionLogOutFailed(String reason) {
        // The callback can arrive after the fragment is detached; the dialog needs an activity,
        // but the log line below runs either way.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.general_error)
                    .setMessage(R.string.login_out_failed)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        Log.d(TAG, "Failed to log out with reason: "+reason);
    }

    /**
     * Re-reads the email from preferences, because it may have changed since onCreateView filled
     * it in.
     */
    public void pageWasSelected() {
        // Update the email label
        View v = this.getView();
        // getView is null before onCreateView or after the view is destroyed; nothing is updated
        // then.
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.email_label);
            if (tv != null) {
                tv.setTypeface(FontManager.getInstance().getLettoLight());
                tv.setText(MondoPreferences.getInstance(getActivity()).getEmail());
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if onActivityCreated ran and SessionManager still reports an instance.
        if (mSessionManager != null && SessionManager.hasInstance()) {
            mSessionManager.removeLogOutListener(this);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
