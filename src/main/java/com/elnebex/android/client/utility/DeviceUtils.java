/*
 * Produces request identifiers by RSA-encrypting strings derived from the device with a public key
 * read from a raw resource, then Base64-encoding the result. getCID encrypts the device UUID,
 * getCSID encrypts the UUID joined to the stored SID with "@", and getLicense encrypts a fixed
 * string. Each call reloads the key and creates a new cipher.
 */
package com.elnebex.android.client.utility;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class DeviceUtils {

	public static String getUniqueDeviceID() {
		return new DeviceUuidFactory(MyApplicationAbstract.getAppContext()).getDeviceUuid().toString();
	}

	public static String getCID() {
		return encryptAndEncode(getUniqueDeviceID());
	}

	/**
	 * Returns null when no SID is stored, so callers must handle that case.
	 */
	public static String getCSID() {
		if (SettingManager.getInstance().getSID() == null) {
			return null;
		}
		// Example: UUID u and SID s give the plaintext "u@s" before encryption.
		return encryptAndEncode(getUniqueDeviceID() + "@" + SettingManager.getInstance().getSID());
	}

	public static String getLicense() {
		return encryptAndEncode("YOUR_LICENSE_KEY");
	}

	private static String encryptAndEncode(String data) {
		String result = data;
		try {
			// With PKCS#1 v1.5 padding, the plaintext can be at most the key length in bytes minus
			// 11. getBytes uses the platform default charset.
			Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			ci.init(Cipher.ENCRYPT_MODE, getEncryptionKey());
			result = new String(Base64.encode(ci.doFinal(data.getBytes())));

		} catch (Exception e) {

			JottaLog.ex(e);
		}

		return result;
	}

	private static PublicKey getEncryptionKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		// The raw resource holds an X.509-encoded public key. The whole stream is read into a
		// buffer whose size comes from available().
		InputStream keyIs = MyApplicationAbstract.getAppContext().getResources().openRawResource(R.raw.jftp_rsa_key);
		DataInputStream dis = new DataInputStream(keyIs);
		byte[] keyBytes = new byte[dis.available()];
		dis.readFully(keyBytes);
		dis.close();
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey pubKey = kf.generatePublic(spec);
		return pubKey;
	}

}
