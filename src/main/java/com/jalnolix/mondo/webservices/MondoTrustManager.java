/*
 * Implements X509TrustManager by delegating every certificate check to the platform's default
 * trust manager, which is looked up once when an instance is created. If no default is available,
 * checks fail with CertificateException and no issuers are accepted. isServerTrusted and
 * isClientTrusted wrap the check methods as boolean tests, deriving the auth type from the first
 * certificate's key algorithm.
 */
package com.jalnolix.mondo.webservices;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MondoTrustManager implements X509TrustManager {
	private static final String TAG = MondoTrustManager.class.getName();

	// Platform trust manager that performs the actual certificate validation.
	private final X509TrustManager mDefaultTrustManager = createDefaultTrustManager();

	/**
	 * Initialising the factory with a null KeyStore loads the system's default trusted
	 * certificates; the first X509TrustManager it yields is used and any later ones are ignored.
	 * Returns null on a security exception or when no X509 manager exists.
	 */
	private static X509TrustManager createDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "default trust manager not available", e);
		}
		return null;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		Log.d(TAG, "getAcceptedIssuers()");
		if (mDefaultTrustManager == null) {
			// An empty array rather than null, so callers can iterate the result without a null
			// check.
			return new X509Certificate[0];
		}
		return mDefaultTrustManager.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		Log.d(TAG, "checkClientTrusted() " + authType);
		if (mDefaultTrustManager == null) {
			throw new CertificateException("No trust manager available");
		}
		mDefaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		Log.d(TAG, "checkServerTrusted() " + authType);
		if (mDefaultTrustManager == null) {
			throw new CertificateException("No trust manager available");
		}
		mDefaultTrustManager.checkServerTrusted(chain, authType);
	}

	public boolean isServerTrusted(X509Certificate[] certs) {
		Log.d(TAG, "isServerTrusted()");
		if (certs == null || certs.length == 0) {
			return false;
		}
		try {
			// The auth type is the key algorithm of the leaf certificate, for example "RSA" for an
			// RSA key; any CertificateException or runtime error, including the missing-delegate
			// case, becomes false.
			checkServerTrusted(certs, certs[0].getPublicKey().getAlgorithm());
			return true;
		} catch (CertificateException | RuntimeException e) {
			return false;
		}
	}

	public boolean isClientTrusted(X509Certificate[] certs) {
		Log.d(TAG, "isClientTrusted()");
		if (certs == null || certs.length == 0) {
			return false;
		}
		try {
			checkClientTrusted(certs, certs[0].getPublicKey().getAlgorithm());
			return true;
		} catch (CertificateException | RuntimeException e) {
			return false;
		}
	}
}
