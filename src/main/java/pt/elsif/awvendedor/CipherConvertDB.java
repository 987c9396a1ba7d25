/*
 * Opens a SQLCipher database in the app's databases folder, using the device ID as key, and runs
 * cipher_migrate in the postKey hook, which upgrades a file written in an older SQLCipher format
 * in place; the database is then closed. Any failure is only logged under OpenOrCreate.
 */
package pt.elsif.awvendedor;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class CipherConvertDB {

    public static void SQLCipherConvertDB(final Context mCtx , String nomeBase) {
        final String key= MainMod.Device_ID;
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            public void preKey(SQLiteDatabase database) { }
            public void postKey(SQLiteDatabase database) {
                SQLiteDatabase.loadLibs(mCtx);
                database.execSQL("PRAGMA key = '" + key + "';");
                database.execSQL("PRAGMA cipher_migrate;");
            }
        };

        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openOrCreateDatabase(mCtx.getApplicationInfo().dataDir + "/databases/"+ nomeBase, key, null,
                    hook);
            database.close();
        }catch (Exception ex)
        {
            Log.i("OpenOrCreate" , ex.getMessage());
            return;
        }

    }

}
