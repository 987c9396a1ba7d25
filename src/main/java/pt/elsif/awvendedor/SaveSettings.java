package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Settings kept per device in the configuration database's Settings table, one row per key
 * (Chave), where PreviewLaunch keeps its flags too and Limpar Preferências clears them all.
 */
public class SaveSettings {

	/** The setting's row positioned on its value column, or null when it has no value there. */
	private static Cursor valor(Context ctx, String chave, String coluna) {
		DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery("Select " + coluna + " from Settings Where Chave=?", new String[] { chave });
		if (c.moveToFirst() && !c.isNull(0)) return c;
		c.close();
		return null;
	}

	private static void grava(Context ctx, String chave, ContentValues v) {
		DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
		db.open();
		if (db.Database().update("Settings", v, "Chave=?", new String[] { chave }) == 0) {
			v.put("Chave", chave);
			db.Insert("Settings", v);
		}
	}

	public static String getStringSetting(Context ctx, String chave, String def) {
		Cursor c = valor(ctx, chave, "StrValue");
		if (c == null) return def;
		String r = c.getString(0);
		c.close();
		return r;
	}

	public static void setStringSetting(Context ctx, String chave, String valor) {
		ContentValues v = new ContentValues();
		v.put("StrValue", valor);
		grava(ctx, chave, v);
	}

	public static int getIntSetting(Context ctx, String chave, int def) {
		Cursor c = valor(ctx, chave, "IntValue");
		if (c == null) return def;
		int r = c.getInt(0);
		c.close();
		return r;
	}

	public static void setIntSetting(Context ctx, String chave, int valor) {
		ContentValues v = new ContentValues();
		v.put("IntValue", valor);
		grava(ctx, chave, v);
	}

	public static float getFloatSetting(Context ctx, String chave, float def) {
		Cursor c = valor(ctx, chave, "FloatValue");
		if (c == null) return def;
		float r = c.getFloat(0);
		c.close();
		return r;
	}

	public static void setFloatSetting(Context ctx, String chave, float valor) {
		ContentValues v = new ContentValues();
		v.put("FloatValue", valor);
		grava(ctx, chave, v);
	}
}
