package com.telvelix.freedompopwifi;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Packs the credentials of an 802.1X (enterprise) hotspot into the one password field a stored
 * hotspot has: EAP method, phase 2, user, realm and password, each URL-encoded, each after a tab.
 * A tab can't be part of a WPA passphrase (printable ASCII only), so a packed value is never taken
 * for a pre-shared key.
 */
public class CredentialCodec {
	static final String SEPARATOR = "\t";

	/** @return true when password holds packed credentials rather than a pre-shared key */
	public Boolean isEncoded(String password) {
		return password.startsWith(SEPARATOR);
	}

	public String encode(String user, String password, String security, String auth, String realm) throws java.io.UnsupportedEncodingException {
		String result = "";
		for (String field : new String[] { security, auth, user, realm, password }) {
			result += SEPARATOR + URLEncoder.encode(field, "UTF-8");
		}
		return result;
	}

	/** @return the fields packed by encode, in packed order: security, auth, user, realm, password */
	public String[] decode(String password) throws java.io.UnsupportedEncodingException {
		String[] fields = password.substring(1).split(SEPARATOR, -1);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = URLDecoder.decode(fields[i], "UTF-8");
		}
		return fields;
	}
}
