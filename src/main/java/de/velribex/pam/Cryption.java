/*
 * Decrypts a Base64 text with AES under the fixed KEY and returns the plaintext decoded as UTF-8.
 */
package de.velribex.pam;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Deprecated
public class Cryption
{
	private static final byte []KEY =
	{
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0
	};

	public static String decrypt(String crypted) throws Exception
	{
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
		// so wrapped input also decodes.
		byte[] bytes = Base64.getMimeDecoder().decode(crypted);

		// create and initialize cipher
		Cipher cipher = Cipher.getInstance("AES");
		SecretKeySpec key = new SecretKeySpec(KEY, "AES");
		cipher.init(Cipher.DECRYPT_MODE, key);

		// decrypt data
		byte[] decrypted = cipher.doFinal(bytes);
		String st = new String(decrypted ,"UTF8");
		return st;
	}
}
