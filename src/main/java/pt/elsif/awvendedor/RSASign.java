/*
 * Signs and verifies text with RSA keys kept as Base64 strings in static fields shared by every
 * instance. The constructor loads them from the first NK row of the config database when any
 * component is empty, passing each through CryptBlowFish.decrypt with MainMod.Device_ID.
 * getPrivate builds a CRT private key from all eight components, and getPublic builds a public key
 * from the modulus and exponent. Sign and VerifySignature both use SHA1withRSA over the
 * Windows-1252 bytes of the text, with a Base64 NO_WRAP signature. ClearKeys empties the fields so
 * the next construction reads them again.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.NoSuchPaddingException;

public class RSASign {

	public static final int Hash_Control=1;

	/**
	 * Static, so keys loaded by one instance are used by all later ones until ClearKeys empties
	 * them.
	 */
	private static String m_mod="";
	private static String m_exponent="";
	private static String m_P="";
	private static String m_Q="";
	private static String m_DP="";
	private static String m_DQ="";
	private static String m_InverseQ="";
	private static String m_D="";

	public static void ClearKeys(){
		m_mod="";
		m_exponent="";
		m_P="";
		m_Q="";
		m_DP="";
		m_DQ="";
		m_InverseQ="";
		m_D="";
	}

	private PrivateKey getPrivate() throws Exception {

		// Flag 0 is Base64.DEFAULT.
		byte[] mod = Base64.decode(m_mod, 0);
		byte[] exp = Base64.decode(m_exponent, 0);
		byte[] p = Base64.decode(m_P, 0);
		byte[] q = Base64.decode(m_Q, 0);
		byte[] dp = Base64.decode(m_DP, 0);
		byte[] dq = Base64.decode(m_DQ, 0);
		byte[] invq = Base64.decode(m_InverseQ, 0);
		byte[] d = Base64.decode(m_D, 0);

		// Signum 1 reads each byte array as an unsigned big-endian magnitude, so a leading byte
		// 0x80 gives 128 and not a negative number.
		BigInteger modul = new BigInteger(1,mod);
		BigInteger pub_exp = new BigInteger(1,exp);
		BigInteger p_exp = new BigInteger(1,p);
		BigInteger q_exp = new BigInteger(1,q);
		BigInteger dp_exp = new BigInteger(1,dp);
		BigInteger dq_exp = new BigInteger(1,dq);
		BigInteger invq_exp = new BigInteger(1,invq);
		BigInteger d_exp = new BigInteger(1,d);

		KeyFactory KeyFac = KeyFactory.getInstance("RSA");
		// Arguments follow the RSAPrivateCrtKeySpec order: modulus, public exponent, private
		// exponent, P, Q, DP, DQ and the inverse of Q.
		RSAPrivateCrtKeySpec privKeySpec=new RSAPrivateCrtKeySpec(modul, pub_exp, d_exp, p_exp, q_exp,
																dp_exp, dq_exp, invq_exp);
		PrivateKey priv_key = KeyFac.generatePrivate(privKeySpec);
		return priv_key;
	}

	private PublicKey getPublic() throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] modulus;
		byte[] exponent;
		try {
			modulus = Base64.decode(m_mod, 0);
			exponent = Base64.decode(m_exponent, 0);
		}catch (Exception e){
			// A decode failure yields null instead of an exception.
			return null;
		}
		BigInteger mod = new BigInteger(1,modulus);
		BigInteger exp = new BigInteger(1,exponent);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
		PublicKey publicKey = keyFactory.generatePublic(keySpec);
		return publicKey;
	}

	public boolean VerifySignature(String Decodificada, String SignB64Codificda)  {
		boolean result = false;
		PublicKey publicKey;
		try {
			publicKey = getPublic();
		} catch (NoSuchAlgorithmException e1) {
			return false;
		} catch (InvalidKeySpecException e1) {
			return false;
		}

		Signature sig = null;
		try {
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			try {
				// The text is hashed as Windows-1252 bytes, the same encoding Sign uses; with any
				// other encoding, non-ASCII text gives different bytes and the verification fails.
				sig.update(Decodificada.getBytes("Windows-1252"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (InvalidKeyException e) {
			return false;
		} catch (SignatureException e) {
			return false;
		}
		byte[] bt=Base64.decode(SignB64Codificda, Base64.NO_WRAP);
		try {
			result = sig.verify(bt);
		} catch (SignatureException e) {
			return false;
		}
		return result;
	}

	public RSASign(Context ctx){
		// Keys are read only when at least one component is empty, so after a complete load later
		// instances reuse the static values.
		if (m_mod.equals("") || m_exponent.equals("") || m_P.equals("") || m_Q.equals("") || m_DP.equals("") ||
				m_DQ.equals("") || m_InverseQ.equals("") || m_D.equals("")   ) {

			// Any exception while loading or decrypting is ignored, and the fields keep whatever
			// they held at that point.
			try {
				DB_Config dbc = new DB_Config(ctx, MainMod.DB_ConfigName);
				dbc.open();
				Cursor curs=null;
				try {
					curs=dbc.Query("Select par1, par2, par3, par4, par5, par6, par7, par8 from NK");
					// Only the first row of NK is read.
					if (curs.moveToNext()){
						m_mod=curs.getString(curs.getColumnIndex("par1"));
						m_exponent=curs.getString(curs.getColumnIndex("par2"));
						m_P=curs.getString(curs.getColumnIndex("par3"));
						m_Q=curs.getString(curs.getColumnIndex("par4"));
						m_DP=curs.getString(curs.getColumnIndex("par5"));
						m_DQ=curs.getString(curs.getColumnIndex("par6"));
						m_InverseQ=curs.getString(curs.getColumnIndex("par7"));
						m_D=curs.getString(curs.getColumnIndex("par8"));
					}
				} finally {
					if (curs != null) {
						curs.close();
					}
					dbc.close();
				}

				String id = MainMod.Device_ID;
				// Decryption runs only when all eight values were read non-empty; otherwise the
				// fields keep the values as read.
				if (m_mod.length() != 0 && m_exponent.length() != 0 && m_P.length() != 0 && m_Q.length() != 0 && m_DP.length() != 0 && m_DQ.length() != 0 && m_InverseQ.length() != 0 && m_D.length() != 0) {
					m_mod = CryptBlowFish.decrypt(m_mod, id);
					m_exponent = CryptBlowFish.decrypt(m_exponent, id);
					m_P = CryptBlowFish.decrypt(m_P, id);
					m_Q = CryptBlowFish.decrypt(m_Q, id);
					m_DP = CryptBlowFish.decrypt(m_DP, id);
					m_DQ = CryptBlowFish.decrypt(m_DQ, id);
					m_InverseQ = CryptBlowFish.decrypt(m_InverseQ, id);
					m_D = CryptBlowFish.decrypt(m_D, id);
				}
			}catch (Exception e){
			}

		}
	}

	/**
	 * Checks that the stored components build a private key. Returns true, or rethrows the three
	 * listed failures as a plain Exception carrying their message.
	 */
	public boolean TryReadKeys() throws Exception {

		PrivateKey priv_key=null;
		try {
			priv_key=getPrivate();
		}
		catch(NoSuchAlgorithmException e1){
			throw new Exception(e1.getMessage());
		} catch (NoSuchPaddingException e2) {
			throw new Exception(e2.getMessage());
		} catch (InvalidKeySpecException e3) {
			throw new Exception(e3.getMessage());
		}
		return true;
	}

	public String Sign(String CodeString) throws Exception
	{
		PrivateKey priv_key=getPrivate();
		Signature SHA1withRSA = Signature.getInstance("SHA1withRSA");
		SHA1withRSA.initSign(priv_key);
		try {
			SHA1withRSA.update(CodeString.getBytes("Windows-1252"));
		}catch (UnsupportedEncodingException e2){
			throw e2;
		}
		catch (SignatureException e){
			return e.getMessage();
		}
		byte[]signature = SHA1withRSA.sign();
		// NO_WRAP keeps the Base64 signature on one line, the same flag VerifySignature decodes
		// with.
		String b64sig=Base64.encodeToString(signature, Base64.NO_WRAP);
		return b64sig;
	}

}
