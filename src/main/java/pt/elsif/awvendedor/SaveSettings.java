package pt.elsif.awvendedor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept per device in one SharedPreferences file.
 */
public class SaveSettings {

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("AWVendedorSettings", Context.MODE_PRIVATE);
	}

	public static String getStringSetting(Context ctx, String chave, String def) {
		return prefs(ctx).getString(chave, def);
	}

	public static void setStringSetting(Context ctx, String chave, String valor) {
		prefs(ctx).edit().putString(chave, valor).apply();
	}

	public static int getIntSetting(Context ctx, String chave, int def) {
		return prefs(ctx).getInt(chave, def);
	}

	public static void setIntSetting(Context ctx, String chave, int valor) {
		prefs(ctx).edit().putInt(chave, valor).apply();
	}

	public static float getFloatSetting(Context ctx, String chave, float def) {
		return prefs(ctx).getFloat(chave, def);
	}

	public static void setFloatSetting(Context ctx, String chave, float valor) {
		prefs(ctx).edit().putFloat(chave, valor).apply();
	}
}
