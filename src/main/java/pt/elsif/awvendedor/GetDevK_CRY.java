package pt.elsif.awvendedor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs after GetDevK: loads the signing key from NK (RSASign decrypts its parts with the Device_ID)
 * off the UI thread, so documents are signed later without that wait, and tells whether the key
 * can be used.
 */
public class GetDevK_CRY extends AsyncTask<Context, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Context... params) {
		try {
			return new RSASign(params[0]).TryReadKeys();
		} catch (Exception e) {
			Log.w("GetDevK_CRY", "Chave de assinatura indisponível: " + e.getMessage());
			return false;
		}
	}
}
