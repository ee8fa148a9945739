/*
 * Builds Blowfish CBC ciphers with PKCS5 padding from a fixed static key and an 8-byte IV. It also
 * wraps an output stream so that written bytes are encrypted first and then Base64-encoded with no
 * line breaks.
 */
package com.opera.max.util;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishCipher {

	private final static byte[] key = new byte[32];

	/**
	 * Any failure to find or initialise the algorithm is caught and turns into a null return, so
	 * callers must check the result.
	 */
	public static Cipher getCipher(boolean encode) {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			cipher.init(encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, "Blowfish"),
					new IvParameterSpec(new byte[8]));
		} catch (Exception e) {
			cipher = null;
		}
		return cipher;
	}

	/**
	 * Returns null when no cipher could be made. Closing the returned stream runs the final padded
	 * block through Base64 into the given stream.
	 */
	public static CipherOutputStream wrapStream(OutputStream stream) {
		Cipher cipher = getCipher(true);
		return cipher != null
				? new CipherOutputStream(new Base64OutputStream(stream, Base64.NO_WRAP), cipher)
				: null;
	}
}
