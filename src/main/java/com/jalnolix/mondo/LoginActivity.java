/*
 * Presents a username and password form, signs in through the shared SessionManager, and records
 * the result with the platform AccountManager. The login button and the keyboard Send action both
 * copy the two fields and call processLoginCLick, which rejects empty input, shows a spinner that
 * cannot be dismissed, and calls doLogin. The outcome comes back through the ISessionListener
 * callbacks. On success, and only when the calling intent supplied an account type, finishLogin
 * writes the device account, clears local books when a different user signs in, stores the
 * username, and finishes with RESULT_OK. On failure the form is restored and a dialog chosen by
 * HTTP status is shown, with one retry for a 400 that carries a country code.
 */
package com.jalnolix.mondo;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.ISessionListener;
import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.FontManager;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.webservices.domain.WSLoginResponse;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.springframework.http.ResponseEntity;

/**
 * Adds itself to SessionManager's listeners in onResume and again in doLogin, and removes itself
 * only in onDestroy, so callbacks can also arrive while the screen is paused or stopped.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements ISessionListener {

    private final static String TAG = LoginActivity.class.getName();
    /**
     * Boolean extra read in createAccountOnDevice: true creates a new device account and stores
     * the token, while absent or false only updates the password of an existing account.
     */
    public final static String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public final static String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    /**
     * Token type under which createAccountOnDevice stores the auth token.
     */
    public final static String ARG_AUTH_TYPE = "AUTH_TYPE";
    public final static String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    /**
     * Key for the password in the result intent, written by sessionLoginSuccessful and read back
     * in finishLogin.
     */
    public final static String PARAM_USER_PASS = "USER_PASS";
    private TextView nameView;
    private TextView pwView;
    private ImageButton loginButton;
    private ProgressDialog loadingDialog;
    /**
     * Snapshot of the fields taken when login is triggered; doLogin and the 400 retry reuse it,
     * and finishLogin compares the username with the stored one.
     */
    private String enteredPassword = null;
    private String enteredUsername = null;
    private SessionManager mSessionManager;
    private AccountManager mAccountManager;
    private String mAuthTokenType;
    private String mAccountType;
    /**
     * Set when a 400 response carried a country code and the login is being retried with it. The
     * next 400 then shows the error and clears the flag, and each new attempt clears it, so there
     * is at most one retry per attempt.
     */
    private boolean isRetrying = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_fragment);

        // init private variables
        InitializePrivateVariables();

        setViewFonts();

        // init listeners
        InitializeListeners();

        ((MondoApplication) getApplication()).getTracker(
                MondoApplication.TrackerName.APP_TRACKER);

        // Stops the soft keyboard from opening by itself when the window is first shown.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void setViewFonts() {
        TextView headingLabel = (TextView) findViewById(R.id.loginHeadingLabel);
        headingLabel.setTypeface(FontManager.getInstance().getLettoBold());

        TextView loginLabel = (TextView) findViewById(R.id.loginLabel);
        loginLabel.setTypeface(FontManager.getInstance().getLettoRegular());
    }

    /**
     * Initialize the listeners for this activity
     */
    private void InitializeListeners() {
        // Each helper looks up its own view and attaches its handlers, so nameView, pwView and
        // loginButton are assigned here, not in InitializePrivateVariables.
        nameViewListener();
        pwViewListener();
        loginButtonListener();
        createAccoutListener();
        forgotPasswordListener();
        introGuideListener();
    }

    private void loginButtonListener() {
        loginButton = (ImageButton) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before the spinner appears, so it does not stay over the
                // dialog.
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // Fields are read at click time; empty text is rejected later, in
                // processLoginCLick.
                enteredUsername = nameView.getText().toString();
                enteredPassword = pwView.getText().toString();
                processLoginCLick();
            }
        });
    }

    private void introGuideListener() {
        TextView introGuide = (TextView) findViewById(R.id.loginIntroGuide);
        introGuide.setTypeface(FontManager.getInstance().getLettoLight());

        introGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntro = new Intent(LoginActivity.this, IntroActivity.class);
                startActivity(startIntro);
            }
        });
    }

    private void forgotPasswordListener(){
        TextView forgotPassword = (TextView) findViewById(R.id.loginForgotPassword);
        forgotPassword.setTypeface(FontManager.getInstance().getLettoRegular());

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the page address from a string resource suffix and hands it to whatever
                // app handles ACTION_VIEW.
                String url = "https://www.bookshop.example/" + getString(R.string.forgot_password_url_suffix);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
    }

    private void createAccoutListener(){
        TextView createAccount = (TextView) findViewById(R.id.loginCreateAccount);
        createAccount.setTypeface(FontManager.getInstance().getLettoRegular());

        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the forgot-password link, using the account-creation suffix.
                String url = "https://www.bookshop.example/" + getString(R.string.create_account_url_suffix);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
    }

    private void pwViewListener() {

        pwView = (EditText) findViewById(R.id.passwordInput);

        pwView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Closes the keyboard once focus leaves the field.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        pwView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                boolean handled = false;

                // Only the Send action submits; for any other action false is returned, so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    enteredUsername = nameView.getText().toString();
                    enteredPassword = pwView.getText().toString();

                    // Same path as the login button, so the empty check and the spinner apply in
                    // the same way.
                    processLoginCLick();
                    handled = true;
                }

                return handled;
            }

        });

        pwView.setTypeface(FontManager.getInstance().getLettoLight());
    }

    private void nameViewListener() {

        nameView = (EditText) findViewById(R.id.userNameInput);

        nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;

                // Moves focus to the password field only when the Next action comes with a key
                // event; with a null event, false is returned and the default Next handling
                // applies.
                if (event != null && actionId == EditorInfo.IME_ACTION_NEXT) {

                    pwView.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        nameView.setTypeface(FontManager.getInstance().getLettoLight());

    }

    /**
     * A missing account type is kept as null, and sessionLoginSuccessful then does nothing with
     * the token. A missing token type falls back to the fixed default below.
     */
    private void InitializePrivateVariables() {
        mSessionManager = SessionManager.getInstance(this);
        mAccountManager = AccountManager.get(this);

        mAccountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (mAuthTokenType == null) {
            mAuthTokenType = "com.jalnolix.mondo.account.token";
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's own window token and no flags, whereas the submit handlers pass
        // HIDE_NOT_ALWAYS.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics sees when this screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses any spinner still showing when the screen returns to the foreground.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        // Re-registers on every resume; the matching removal is in onDestroy, not onPause.
        if(mSessionManager != null)
            mSessionManager.addSessionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mSessionManager != null)
            mSessionManager.removeSessionListener(this);
    }

    // password, Username, accountType
    private void finishLogin(Intent intent) {

        Log.d(TAG, "finishLogin()");

        // Reads back the extras packed by sessionLoginSuccessful: the name is enteredUsername and
        // the type is mAccountType from the calling intent.
        String username = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String password = intent.getStringExtra(PARAM_USER_PASS);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

        Account account = new Account(username, accountType);

        // Runs before the user check, so the device account is written even when clearing the
        // library fails, because those failures are only logged.
        createAccountOnDevice(intent, password, account);

        String previousUser = MondoPreferences.getInstance(this).getUsername();

        // An empty or missing stored name means no earlier login, so nothing is cleared. The
        // comparison is case sensitive: stored "userA" and entered "UserA" count as different
        // users, and books, files and two preferences are removed.
        if (previousUser != null && previousUser.length() > 0) {
            if (!previousUser.equals(enteredUsername)) {

                Log.d(TAG, "different user since last logged in user, clear library");

                // remove books from database
                try {
                    // Database and file cleanup sit in separate try blocks, so the files are still
                    // deleted when the database step throws.
                    LibraryRepository repo = new LibraryRepository(this);
                    repo.deleteAllBooks();
                } catch (Exception ex){
                    Log.d(TAG, "problem clearing database", ex);
                }

                // remove book files
                try {
                    DeviceUtils.forceDeleteAllBooks();
                } catch (Exception ex) {
                    Log.d(TAG, "problem clearing bookfiles from disk", ex);
                }

                // remove preferences
                MondoPreferences.getInstance(this).clearScreenName();
                MondoPreferences.getInstance(this).clearRemovedSamples();
            } else
                Log.d(TAG, "same user as last log in, keep library and files");
        }

        // Restores the form before finishing, as the failure path also does.
        loginButton.setEnabled(true);
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        // save username (account name) for next time to check if different user
        MondoPreferences.getInstance(this).setUsername(username);

        // AccountAuthenticatorActivity delivers this bundle to the waiting
        // AccountAuthenticatorResponse when the activity finishes; setResult gives the same data
        // to a caller that used startActivityForResult.
        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the add-account flag from the intent that started this activity, not from the result
     * intent passed in.
     */
    private void createAccountOnDevice(Intent intent, String password, Account account) {
        // check if the LoginActivity was called when adding a new account,
        // or just returning an auth token
        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {

            Log.d(TAG, "finishLogin > addAccountExplicitly");
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

            // Creating the account on the device and setting the auth token we got
            mAccountManager.addAccountExplicitly(account, password, null);
            // Stores the token under mAuthTokenType, so AccountManager can return it for that
            // token type without a new login.
            mAccountManager.setAuthToken(account, mAuthTokenType, authtoken);

        } else {
            Log.d(TAG, "finishLogin > setPassword");
            // For an existing account only the password is updated; the token in the intent is not
            // stored on this path.
            mAccountManager.setPassword(account, password);
        }
    }

    private void processLoginCLick() {

        // Only an empty string is rejected; input made only of spaces passes and is sent to the
        // server.
        if (enteredUsername == null || enteredUsername.length() == 0
                || enteredPassword == null || enteredPassword.length() == 0) {

            Log.d(TAG, "login username or password empty");

            new AlertDialog.Builder(this).setTitle(R.string.login_empty)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

        } else {

            Log.d(TAG, "log in user " + enteredUsername);
            // Re-enabled in finishLogin and in sessionLoginFailed, which keeps a second submit
            // from starting while a request is running.
            loginButton.setEnabled(false);

            // loading dialog
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(this.getResources().getString(R.string.login_in_progress));
            // Cannot be cancelled by the user; it is closed in finishLogin, sessionLoginFailed or
            // onResume.
            loadingDialog.setCancelable(false);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();

            // A new attempt may retry once again.
            isRetrying = false;
            doLogin();
        }
    }

    private void doLogin(){

        // Registers right before each request, including the 400 retry.
        mSessionManager.addSessionListener(this);

        // The result comes back through sessionLoginSuccessful, sessionLoginFailed or
        // sessionLoginCanceled.
        mSessionManager.loginUser(enteredUsername, enteredPassword);
    }

    @Override
    public void sessionLoginSuccessful(String token) {

        Log.d(TAG, "session login successful");

        final Bundle data = new Bundle();

        // Without an account type from the calling intent, the token is not passed on and the
        // screen stays as it is.
        if (mAccountType != null) {
            // Uses the username snapshot taken at submit time, not the current field text.
            data.putString(AccountManager.KEY_ACCOUNT_NAME, enteredUsername);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
            data.putString(AccountManager.KEY_AUTHTOKEN, token);
            // The password travels with the result so createAccountOnDevice can store it on the
            // device account.
            data.putString(PARAM_USER_PASS, enteredPassword);
            final Intent result = new Intent();
            result.putExtras(data);
            finishLogin(result);
        }
    }

    @Override
    public void sessionLoginFailed(Exception e, ResponseEntity<WSLoginResponse> loginResponse) {

        // Restores the form first, so every branch below leaves it usable; only the 400 retry
        // branch disables it again.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        loginButton.setEnabled(true);

        // A null response or a null status is handled like a network error in the final else
        // branch.
        if (loginResponse != null && loginResponse.getStatusCode() != null) {
            // 401 shows the failed-login message; no retry is made.
            if (loginResponse.getStatusCode().value() == 401) {
                new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.login_failed)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            } else if (loginResponse.getStatusCode().value() == 400) {
                // Example: the first 400 with a country code finds isRetrying false and retries;
                // if the retry also gets a 400, isRetrying is true, so the error is shown and the
                // flag reset. A 400 with no body or no code shows the error at once.
                if (loginResponse.getBody() == null || loginResponse.getBody().getCountryCode() == null || isRetrying) {
                    isRetrying = false;
                    new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.login_failed)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // retry once with the country code from the response
                    isRetrying = true;
                    // The spinner and the disabled button stay while the retry runs.
                    loadingDialog.show();
                    // Undoes the re-enable done at the top of this method.
                    loginButton.setEnabled(false);
                    // Saves the server's country code as the locale preference, then sends the
                    // same credentials again.
                    MondoPreferences.getInstance(this).setLocale(loginResponse.getBody()
                            .getCountryCode());
                    doLogin();
                }

            } else {
                // Any other status, for example 500, shows the network error message.
                new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.network_error)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

        } else {
            Log.d(TAG, "login repsonse is NULL, show alert...");
            new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.network_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            Log.d(TAG, "alert shown()");
        }
    }

    @Override
    public void sessionLoginCanceled() {
        Log.d(TAG, "sessionLoginCanceled");
        // Closes the screen without calling setResult and without re-enabling the button.
        finish();
    }
}
