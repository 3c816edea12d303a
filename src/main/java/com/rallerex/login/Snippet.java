package com.rallerex.login;

import android.content.Context;

import org.apache.http.conn.ssl.SSLSocketFactory;

class Snippet {
	/**
	 * The platform's default https factory: the system's trusted certificates and its usual
	 * host-name check.
	 */
	public static SSLSocketFactory newSSLSocketFactory(Context context) {
		return SSLSocketFactory.getSocketFactory();
	}
}
