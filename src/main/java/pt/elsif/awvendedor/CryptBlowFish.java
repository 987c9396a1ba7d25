/*
 * Encrypts and decrypts text with a shared string key. Both directions build the cipher through
 * one helper, so text encrypted with a key decrypts only with that same key, and decrypt takes
 * exactly the Base64 form that encrypt returns.
 */
package pt.elsif.awvendedor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB, PKCS5 padding) over UTF-8 text; the cipher text travels as Base64.
 */
public class CryptBlowFish {

	private static Cipher cipher(int modo, String chave) throws Exception {
		Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		c.init(modo, new SecretKeySpec(chave.getBytes(StandardCharsets.UTF_8), "Blowfish"));
		return c;
	}

	public static String encrypt(String texto, String chave) throws Exception {
		byte[] b = cipher(Cipher.ENCRYPT_MODE, chave).doFinal(texto.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/**
	 * Invalid Base64 or a failed padding check is thrown to the caller as an exception; no empty
	 * or partial result is returned.
	 */
	public static String decrypt(String texto, String chave) throws Exception {
		byte[] b = cipher(Cipher.DECRYPT_MODE, chave).doFinal(Base64.decode(texto, Base64.NO_WRAP));
		return new String(b, StandardCharsets.UTF_8);
	}
}
