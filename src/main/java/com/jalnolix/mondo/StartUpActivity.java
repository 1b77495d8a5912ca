package com.jalnolix.mondo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.utils.MondoPreferences;

/**
 * Launcher. On the first start it shows the intro guide, then asks SessionManager for a token.
 * With a token SessionManager starts MainActivity and finishes this activity; without an account
 * the account manager opens LoginActivity through the app's authenticator.
 */
public class StartUpActivity extends Activity implements SessionManager.GetTokenListener {

    private final static String TAG = StartUpActivity.class.getName();
    private static final int REQUEST_INTRO = 1;
    private SessionManager mSessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first getInstance binds the session to this activity, which launchMainActivity
        // finishes.
        mSessionManager = SessionManager.getInstance(this);
        mSessionManager.setGetTokenListener(this);

        if (!MondoPreferences.getInstance(this).isIntroSeen()) {
            startActivityForResult(new Intent(this, IntroActivity.class), REQUEST_INTRO);
        } else {
            mSessionManager.getTokenForAccountCreateIfNeeded();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INTRO) {
            MondoPreferences.getInstance(this).setIntroSeen(true);
            mSessionManager.getTokenForAccountCreateIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSessionManager.removeGetTokenListener(this);
    }

    @Override
    public void sessionGetTokenSuccessful() {
        // SessionManager starts MainActivity itself when a token arrives.
    }

    @Override
    public void sessionGetTokenFailed(Exception e) {
        Log.w(TAG, "no token", e);
        Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void sessionGetTokenCanceled() {
        // The user left the login screen.
        finish();
    }
}
