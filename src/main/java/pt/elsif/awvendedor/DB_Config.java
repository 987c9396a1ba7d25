/*
 * Thin wrapper around the single MainMod.dbConfig connection. The constructor initializes it only
 * if it is still null, open opens it only when it is closed, and the plain close leaves it open,
 * so many short-lived wrappers share one connection. All other methods run SQL straight on that
 * shared database.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class DB_Config {

    private String mDbName;
    private Context mctx;

    public DB_Config(Context ctx, String DbName) {
        this.mctx = ctx;
        this.mDbName = DbName;

        // If MainMod.dbConfig already exists, DbName is not used, and this wrapper works on
        // whichever database was set up first.
        if (MainMod.dbConfig == null) {
            MainMod.initDBConfig(this.mctx, mDbName);
        }
    }

    public DB_ConfigBase open() throws SQLException {

        if (MainMod.dbConfig_IsOpen() == false) {
            MainMod.dbConfig.open();
        }
        return MainMod.dbConfig;
    }

    public SQLiteDatabase Database() {
        SQLiteDatabase Database = null;
        Database = MainMod.dbConfig.Database();
        return Database;
    }

    public void close() {

    }

    /**
     * Only close(true) really closes the shared connection, which affects every wrapper at once.
     */
    public void close(boolean force) {

        if (force) {
            MainMod.dbConfig.close();
        }
    }

    public void AddField(String Tabela, String campo, String TipoComp) {
        try {
            MainMod.dbConfig.Database().execSQL(("ALTER TABLE " + Tabela + " ADD COLUMN " + campo + " " + TipoComp + ";"));
        } catch (SQLException xe) {
            xe.printStackTrace();
        }
    }

    public long Conta(String Tabela) {
        Cursor cur;
        long RetConta = 0;

        // Counts rows by fetching the numregisto column of every row and taking the cursor's
        // count.
        cur = MainMod.dbConfig.Database().rawQuery("Select numregisto from " + Tabela, null);

        RetConta = cur.getCount();
        cur.close();
        return RetConta;
    }

    public long Insert(String Tabela, ContentValues values) {
        return MainMod.dbConfig.Database().insert(Tabela, null, values);
    }

    public void Update(String Tabela, ContentValues values, long NumRegisto) {
        MainMod.dbConfig.Database().update(Tabela, values, "NumRegisto=?", new String[]{String.valueOf(NumRegisto)});
    }

    public void ExecSQL(String sql) {
        MainMod.dbConfig.Database().execSQL(sql);
    }

    public Cursor Query(String sql) {
        return MainMod.dbConfig.Database().rawQuery(sql, null);
    }

    public Cursor GetTabela(String _Tabela, String[] _Colunas, String _Selection) {
        SQLiteDatabase db;
        Cursor cursor = null;

        db = MainMod.dbConfig.Database();
        cursor = db.query(true, _Tabela, _Colunas, _Selection, null, null, null, null, null);

        // Returns a distinct-row cursor already on its first row; the caller must close it.
        if ((cursor != null) ) {
            cursor.moveToFirst();
        }

        return cursor;
    }


    public int GetNumRegistoEmpresaActiva() {
        String sql = "Select NumRegisto from Configura Where Activo=1  ";

        int iRetorno = 0;
        // Gives 0 when no row has Activo=1, and the first row's number when several do.
        Cursor c = MainMod.dbConfig.Database().rawQuery(sql, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                iRetorno = c.getInt(c.getColumnIndex("NumRegisto"));
            }
            c.close();
        }
        return iRetorno;
    }



}
