package com.jalnolix.mondo.domain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the binder of MondoAccountAuthenticator.
 */
public class MondoAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		MondoAccountAuthenticator authenticator = new MondoAccountAuthenticator(this);
		return authenticator.getIBinder();
	}
}
