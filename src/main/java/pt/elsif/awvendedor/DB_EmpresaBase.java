/*
 * Opens and wraps a SQLCipher database whose file name is given at construction, using
 * MainMod.Device_ID as the passphrase, and offers thin pass-through helpers for counting,
 * inserting, updating, raw SQL, distinct table reads and ATTACH. open() must run before any helper
 * that touches mDb, because the constructor only records the name. open() builds a DatabaseHelper
 * whose onCreate and onUpgrade both run one shared routine of table and column additions, so a new
 * file and any upgraded file get the same schema steps. If the first open throws, the file is
 * passed to CipherConvertDB and opened once more. The static DATABASE_NAME is how the chosen name
 * reaches the nested helper's constructor, so open() sets it just before building the helper.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DB_EmpresaBase {

    /**
     * Stays null until open() runs; close() and Database() dereference it, so calling either
     * before open() throws a NullPointerException.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Handle that every query and update helper in this class uses; only open() assigns it.
     */
    private SQLiteDatabase mDb;

    /**
     * Handed to SQLiteOpenHelper; raising it makes the library call onUpgrade the next time an
     * older file is opened, which re-runs the whole CreateAlterTables routine.
     */
    private static final int DATABASE_VERSION = 29;

    /**
     * Needed both to build the helper and by AttachDatabase to resolve file paths.
     */
    private final Context mCtx;


    /**
     * Static, so every instance shares one name. open() sets it from this instance's own name
     * just before building the helper.
     */
    private static String DATABASE_NAME = "";

    /**
     * Per-instance copy of the name, so this instance can restore its own file name into the
     * shared static field in open(), even after another instance was constructed in between.
     */
    private final String mDatabaseName;


    /**
     * Records the context and name only; no file is opened or created until open().
     */
    public DB_EmpresaBase(Context ctx, String DataBaseName) {
        this.mCtx = ctx;
        this.mDatabaseName = DataBaseName;

        // Overwrites the shared static as well, so the most recently constructed instance's name
        // is the one in place until some open() resets it.
        DATABASE_NAME = DataBaseName;
    }

    /**
     * Calling it again while the handle is still open does nothing and returns the same instance,
     * which allows chaining such as new DB_EmpresaBase(ctx, name).open().
     */
    public DB_EmpresaBase open() throws SQLException {


        // Rebuilds when open() has never run, or after close() left the handle closed (isOpen()
        // false).
        if ((mDbHelper == null) || (mDb == null) || (!mDb.isOpen())) {
            // Must come before new DatabaseHelper, because the helper's constructor reads the
            // static field and not this instance's name.
            DATABASE_NAME = mDatabaseName;
            mDbHelper = new DatabaseHelper(mCtx);

            try {
                // SQLCipher's getWritableDatabase takes the passphrase; this creates or opens the
                // file and triggers onCreate or onUpgrade when the stored version differs from
                // DATABASE_VERSION.
                mDb = mDbHelper.getWritableDatabase(pt.elsif.awvendedor.MainMod.Device_ID);
            } catch (Exception e) {
                // BD ainda não cifrada: converte e tenta de novo
                CipherConvertDB.SQLCipherConvertDB(mCtx, DATABASE_NAME);
                // Second and last attempt after conversion; a failure here surfaces as an
                // unchecked RuntimeException wrapping the cause, not as the SQLException declared
                // by open().
                try {
                    mDb = mDbHelper.getWritableDatabase(pt.elsif.awvendedor.MainMod.Device_ID);
                } catch (Exception er) {
                    throw new RuntimeException(er);
                }
            }

            try {
                mDb.rawExecSQL("PRAGMA cipher_memory_security = OFF");
            } catch (Exception e) {

            }

        }

        return this;
    }

    /**
     * Goes back through the helper with the same passphrase instead of returning mDb, so it also
     * requires that open() has already built mDbHelper.
     */
    public SQLiteDatabase Database() {
        return mDbHelper.getWritableDatabase(MainMod.Device_ID);
    }

    /**
     * Closing the helper closes the database it opened; mDb then reports !isOpen(), which makes
     * the next open() build a new helper and handle.
     */
    public void close() {
        mDbHelper.close();
    }


    //---------------------------------------------------------------------------------------------------------------------------
    //Adiciona um campo à tabela
    public void AddField(String Tabela, String Campo, String TipoCampo) {
        // Table, column and type text are joined straight into the statement, so they must already
        // be valid SQL; for example AddField("Clientes", "RGPD", "integer null") runs ALTER TABLE
        // Clientes ADD COLUMN RGPD integer null;. SQLite rejects adding a column that already
        // exists, and that error propagates.
        mDb.execSQL("ALTER TABLE " + Tabela + " ADD COLUMN " + Campo + " " + TipoCampo + ";");
    }


    //****************************************************************************************
    //**** Conta registos                                                    ******
    //****************************************************************************************

    public long Conta(String Tabela) {
        // Counts by selecting numregisto for every row and reading the cursor's size, so the table
        // must have a numregisto column; an empty table gives 0.
        Cursor cursor = mDb.rawQuery("Select numregisto from " + Tabela, null);
        long ret = cursor.getCount();
        cursor.close();
        return ret;
    }


    /**
     * Condicao is WHERE text without the keyword, and Valores binds to its ? placeholders in
     * order; for example Conta("MovCliente", "Tipo=?", new String[]{"FT"}) counts the rows whose
     * Tipo is FT. A null Condicao throws at length().
     */
    public long Conta(String Tabela, String Condicao, String[] Valores) {

        StringBuilder strSQL = new StringBuilder();
        strSQL.append("Select numregisto from ").append(Tabela);

        // An empty condition adds no WHERE clause, so Valores must then hold no bind values for
        // the query to run.
        if (Condicao.length() > 0) {
            strSQL.append(" WHERE " + Condicao);
        }

        Cursor cursor = mDb.rawQuery(strSQL.toString(), Valores);

        long ret = cursor.getCount();
        cursor.close();

        return ret;
    }


    /**
     * Returns the new row id, or -1 when the insert fails, following the Android insert
     * convention.
     */
    public long Insert(String Tabela, ContentValues initialValues) {

        return mDb.insert(Tabela, null, initialValues);
    }

    /**
     * Matches the NumRegisto column; SQLite column names ignore case, so this is the same column
     * Conta reads as numregisto. The count of changed rows is discarded.
     */
    public void Update(String Tabela, ContentValues newValues, int NumRegisto) {
        mDb.update(Tabela, newValues, "NumRegisto=?", new String[]{String.valueOf(NumRegisto)});
    }


    /**
     * Condicao is a WHERE clause without the keyword and Valores fills its placeholders; with a
     * null Condicao the update applies to every row of the table.
     */
    public void Update(String Tabela, ContentValues newValues, String Condicao, String... Valores) {
        mDb.update(Tabela, newValues, Condicao, Valores);
    }

    /**
     * Intended for statements that return no rows; any SQL error propagates to the caller.
     */
    public void ExecSQL(String sql) {
        mDb.execSQL(sql);
    }


    /**
     * The caller owns the returned cursor and must close it; it starts positioned before the first
     * row.
     */
    public Cursor Query(String sql) {
        return mDb.rawQuery(sql, null);
    }


    //****************************************************************************************
    //**** Obtem tabela                                                    ******
    //****************************************************************************************


    public Cursor GetTabela(String Tabela, String[] ListaCampos, String Condicao) {
        // The first argument true requests SELECT DISTINCT, so duplicate rows collapse into one.
        // There are no bind arguments, so any values in Condicao must be written inline; a null
        // ListaCampos returns all columns and a null Condicao returns all rows.
        Cursor cursor = mDb.query(true, Tabela,
                ListaCampos, Condicao, null,
                null, null, null, null);

        if (cursor != null) {
            // The cursor comes back already on its first row, so callers read it directly; a loop
            // that starts with moveToNext() would skip that row. On an empty result moveToFirst()
            // returns false and the cursor is not on a row.
            cursor.moveToFirst();
        }

        return cursor;
    }


    //****************************************************************************************
    //**** Faz o attach a uma BD                                                  ******
    //****************************************************************************************


    public boolean AttachDatabase(String Ficheiro, String Apelido) {

        // Resolves the file name inside the app's database directory, so "Outra.db" becomes that
        // directory's path plus /Outra.db.
        String CaminhoFicheiro = mCtx.getDatabasePath(Ficheiro).toString();

        // No KEY clause is given; in SQLCipher an attached file without KEY is opened with the
        // main database's key. Apelido becomes the schema prefix in later queries, such as
        // Apelido.Clientes.
        String sql = "ATTACH '" + CaminhoFicheiro + "' as " + Apelido;

        // Only SQLException is caught, printed and turned into false; any other exception type
        // propagates to the caller.
        try {
            mDb.execSQL(sql);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

    }


    //****************************************************************************************
    //**** Helper da BD						                                               ******
    //****************************************************************************************


    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Reads the static DATABASE_NAME at construction time, which is why open() sets that field
         * first; the null factory selects the default cursor factory.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs the same routine as onUpgrade, so a brand-new file receives exactly the additions
         * that an upgraded file receives.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            CreateAlterTables(db);
        }


        /**
         * Each group adds columns and then runs an Update that fills NULLs with 0 for numeric
         * columns or '' for text columns, so older rows get a default value. Each column is added
         * before its back-fill, which needs it to exist. Because every Update only touches rows
         * that are still NULL, running the whole routine again on a later upgrade leaves values
         * already set unchanged.
         */
        private void CreateAlterTables(SQLiteDatabase db) {

            FuncoesDB.AlterTable(db, "Clientes", "RGPD", "integer null");
            // Rows that existed before the column was added get RGPD 0 instead of NULL.
            FuncoesDB.ExecStatement(db, "Update Clientes Set RGPD=0 Where RGPD is Null");

            FuncoesDB.AlterTable(db, "ParamGeral_OutrosDados", "ClassificaRGPD", "integer null");
            FuncoesDB.ExecStatement(db, "Update ParamGeral_OutrosDados Set ClassificaRGPD=0 Where ClassificaRGPD is Null");

            FuncoesDB.AlterTable(db, "Tbc_Movimentos", "Code", "text null");

            FuncoesDB.AlterTable(db, "MovCliente", "QRCode", "text null");
            FuncoesDB.AlterTable(db, "MovCliente", "NumDocAT", "text null");
            FuncoesDB.AlterTable(db, "MovEnc", "QRCode", "text null");
            FuncoesDB.AlterTable(db, "MovEnc", "NumDocAT", "text null");

            FuncoesDB.ExecStatement(db, "Update MovCliente Set QRCode='' Where QRCode is Null");
            // Builds the value from the row's own fields; for Tipo "FT", Ano 5 and Numero 15 the
            // result is "FT 5/15". Rows that already have NumDocAT are skipped.
            FuncoesDB.ExecStatement(db, "Update MovCliente Set NumDocAT=Tipo||' '||Ano||'/'||Numero Where NumDocAT is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set QRCode='' Where QRCode is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set NumDocAT=Tipo||' '||Ano||'/'||Numero Where NumDocAT is Null");


            // COLLATE NOCASE makes equality and sorting on ATCUD ignore ASCII letter case.
            FuncoesDB.AlterTable(db, "MovCliente", "ATCUD", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovEnc", "ATCUD", "text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db, "Update MovCliente set ATCUD='' Where ATCUD Is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc set ATCUD='' Where ATCUD Is Null");

            FuncoesDB.AlterTable(db, "ProdutosImpostos", "UltValorComIVA", "real null");
            FuncoesDB.AlterTable(db, "ImpostosMovProduto", "UltValorComIVA", "real null");
            // Unlike the two real columns above, this one is text, so its back-fill below uses ''
            // and not 0.
            FuncoesDB.AlterTable(db, "ImpDocImpostosMovProduto", "UltValorComIVA", "text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db, "Update ProdutosImpostos Set UltValorComIVA=0 Where UltValorComIVA is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovProduto Set UltValorComIVA=0 Where UltValorComIVA is Null");
            FuncoesDB.ExecStatement(db, "Update ImpDocImpostosMovProduto Set UltValorComIVA='' Where UltValorComIVA is Null");

            // Adds a fifth and sixth group of value, discount and tax columns to MovCliente; every
            // one of these twenty columns is back-filled in the block that follows.
            FuncoesDB.AlterTable(db, "MovCliente", "Valor5", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto5", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "ValIva5", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "TaxIva5", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Tabiva5", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovCliente", "IvaIntra5", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "TabIva5MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto5_1", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto5_2", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto5_3", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Valor6", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto6", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "ValIva6", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "TaxIva6", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Tabiva6", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovCliente", "IvaIntra6", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "TabIva6MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto6_1", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto6_2", "real null");
            FuncoesDB.AlterTable(db, "MovCliente", "Desconto6_3", "real null");

            // Numeric columns become 0 and the text columns Tabiva5 and TabIva5MotivoIse become
            // '', matching their declared types.
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Valor5=0 Where Valor5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto5=0 Where Desconto5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set ValIva5=0 Where ValIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set TaxIva5=0 Where TaxIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Tabiva5='' Where Tabiva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set IvaIntra5=0 Where IvaIntra5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set TabIva5MotivoIse='' Where TabIva5MotivoIse is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto5_1=0 Where Desconto5_1 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto5_2=0 Where Desconto5_2 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto5_3=0 Where Desconto5_3 is Null");

            FuncoesDB.ExecStatement(db, "Update MovCliente Set Valor6=0 Where Valor6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto6=0 Where Desconto6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set ValIva6=0 Where ValIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set TaxIva6=0 Where TaxIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Tabiva6='' Where Tabiva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set IvaIntra6=0 Where IvaIntra6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set TabIva6MotivoIse='' Where TabIva6MotivoIse is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto6_1=0 Where Desconto6_1 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto6_2=0 Where Desconto6_2 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCliente Set Desconto6_3=0 Where Desconto6_3 is Null");

            // MovEnc gets a smaller set than MovCliente, with no IvaIntra or Desconto5_n/6_n
            // columns, and the back-fills below cover exactly these twelve.
            FuncoesDB.AlterTable(db, "MovEnc", "Valor5", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "Desconto5", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "ValIva5", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "TaxIva5", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "TabIva5", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovEnc", "TabIva5MotivoIse", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovEnc", "Valor6", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "Desconto6", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "ValIva6", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "TaxIva6", "real null");
            FuncoesDB.AlterTable(db, "MovEnc", "TabIva6", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovEnc", "TabIva6MotivoIse", "text null COLLATE NOCASE");

            FuncoesDB.ExecStatement(db, "Update MovEnc Set Valor5=0 Where Valor5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set Desconto5=0 Where Desconto5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set ValIva5=0 Where ValIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set TaxIva5=0 Where TaxIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva5='' Where TabIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva5MotivoIse='' Where TabIva5MotivoIse is Null");

            FuncoesDB.ExecStatement(db, "Update MovEnc Set Valor6=0 Where Valor6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set Desconto6=0 Where Desconto6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set ValIva6=0 Where ValIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set TaxIva6=0 Where TaxIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva6='' Where TabIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovEnc Set TabIva6MotivoIse='' Where TabIva6MotivoIse is Null");

            // MovCaixa gets twelve columns, including IvaIntra5/6 but no motive columns; each is
            // back-filled right after.
            FuncoesDB.AlterTable(db, "MovCaixa", "Valor5", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "Desconto5", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "ValIva5", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "TaxIva5", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "Tabiva5", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovCaixa", "IvaIntra5", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "Valor6", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "Desconto6", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "ValIva6", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "TaxIva6", "real null");
            FuncoesDB.AlterTable(db, "MovCaixa", "Tabiva6", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovCaixa", "IvaIntra6", "real null");

            FuncoesDB.ExecStatement(db, "Update MovCaixa Set Valor5=0 Where Valor5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set Desconto5=0 Where Desconto5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set ValIva5=0 Where ValIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set TaxIva5=0 Where TaxIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set Tabiva5='' Where Tabiva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set IvaIntra5=0 Where IvaIntra5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set Valor6=0 Where Valor6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set Desconto6=0 Where Desconto6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set ValIva6=0 Where ValIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set TaxIva6=0 Where TaxIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set Tabiva6='' Where Tabiva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set IvaIntra6=0 Where IvaIntra6 is Null");

            // MovBanco gets ten columns, without IvaIntra; the back-fills that follow match them
            // one to one.
            FuncoesDB.AlterTable(db, "MovBanco", "Valor5", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "Desconto5", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "ValIva5", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "TaxIva5", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "Tabiva5", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "MovBanco", "Valor6", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "Desconto6", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "ValIva6", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "TaxIva6", "real null");
            FuncoesDB.AlterTable(db, "MovBanco", "Tabiva6", "text null COLLATE NOCASE");

            FuncoesDB.ExecStatement(db, "Update MovBanco Set Valor5=0 Where Valor5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set Desconto5=0 Where Desconto5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set ValIva5=0 Where ValIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set TaxIva5=0 Where TaxIva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set Tabiva5='' Where Tabiva5 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set Valor6=0 Where Valor6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set Desconto6=0 Where Desconto6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set ValIva6=0 Where ValIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set TaxIva6=0 Where TaxIva6 is Null");
            FuncoesDB.ExecStatement(db, "Update MovBanco Set Tabiva6='' Where Tabiva6 is Null");

            // This table uses its own names (IncidIVA, TaxaIVA); numeric ones are back-filled with
            // 0 and TabIVA5/6 with ''.
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "IncidIVA5", "real null");
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "ValIVA5", "real null");
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "TaxaIVA5", "real null");
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "TabIVA5", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "IncidIVA6", "real null");
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "ValIVA6", "real null");
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "TaxaIVA6", "real null");
            FuncoesDB.AlterTable(db, "ImpostosMovTerceiro", "TabIVA6", "text null COLLATE NOCASE");

            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set IncidIVA5=0 Where IncidIVA5 is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set ValIVA5=0 Where ValIVA5 is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TaxaIVA5=0 Where TaxaIVA5 is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TabIVA5='' Where TabIVA5 is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set IncidIVA6=0 Where IncidIVA6 is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set ValIVA6=0 Where ValIVA6 is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TaxaIVA6=0 Where TaxaIVA6 is Null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovTerceiro Set TabIVA6='' Where TabIVA6 is Null");

            // Existing order lines get an empty NumObra rather than NULL.
            FuncoesDB.AlterTable(db, "MovEncLin", "NumObra", "text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db, "Update MovEncLin Set NumObra='' Where NumObra is Null");

            // Creates the table and then adds every column through the same add path used for
            // older tables; no back-fill follows, so these columns start NULL in any row.
            FuncoesDB.CreateTable(db, "ECU4_EPagamentos_Transactions");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Transactions", "Tipo", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Transactions", "Numero", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Transactions", "Ano", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Transactions", "TransactionID", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Transactions", "Entidade", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Transactions", "Referencia", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Transactions", "Valor", "real null");

            FuncoesDB.CreateTable(db, "ECU4_EPagamentos_Configura");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Configura", "Chave", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Configura", "Lista_PagaComo", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Configura", "Lista_TipoMov", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ECU4_EPagamentos_Configura", "DevolucaoNaEliminacao", "integer null");

            FuncoesDB.CreateTable(db, "TabDescProQuant");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "ChaveDescricao", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "TipoReg", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "Agrup", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "Produto", "text null COLLATE NOCASE");
            // SQLite gives a decimal(18,4) declaration NUMERIC affinity; no precision or scale is
            // enforced.
            FuncoesDB.AlterTable(db, "TabDescProQuant", "QuantIni", "decimal(18,4) null");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "QuantFim", "decimal(18,4) null");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "PerDesc1", "decimal(18,4) null");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "PerDesc2", "decimal(18,4) null");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "PerDesc3", "decimal(18,4) null");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "DataSys", "datetime null");
            FuncoesDB.AlterTable(db, "TabDescProQuant", "Utilizador", "text null COLLATE NOCASE");

            // Date bounds here are stored as text columns, so comparisons on DataIni and DataFim
            // are text comparisons.
            FuncoesDB.CreateTable(db, "ParamGeral_LimRetFonte");
            FuncoesDB.AlterTable(db, "ParamGeral_LimRetFonte", "TipoRetencao", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ParamGeral_LimRetFonte", "DataIni", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ParamGeral_LimRetFonte", "DataFim", "text null COLLATE NOCASE");
            FuncoesDB.AlterTable(db, "ParamGeral_LimRetFonte", "ValMinimo", "real null");
            FuncoesDB.AlterTable(db, "ParamGeral_LimRetFonte", "DataSys", "datetime null");
            FuncoesDB.AlterTable(db, "ParamGeral_LimRetFonte", "Utilizador", "text null COLLATE NOCASE");

            FuncoesDB.AlterTable(db, "Clientes", "DocVencDocs_NA", "integer null");
            // Copies from DocVencVPronto_NA rather than a constant, so existing clients keep their
            // current setting; that source column must already exist in Clientes.
            FuncoesDB.ExecStatement(db, "Update Clientes Set  DocVencDocs_NA = DocVencVPronto_NA Where DocVencDocs_NA is Null");

            // ExclusaoNoMov and, further below, ImpTotal default to 0 for existing ImpostosConfig
            // rows.
            FuncoesDB.AlterTable(db, "ImpostosConfig", "ExclusaoNoMov", "integer null");
            FuncoesDB.ExecStatement(db, "Update ImpostosConfig Set  ExclusaoNoMov = 0 Where ExclusaoNoMov is Null");

            FuncoesDB.AlterTable(db, "ImpostosMovProduto", "Quantidade", "real null");
            FuncoesDB.ExecStatement(db, "Update ImpostosMovProduto Set  Quantidade = 0 Where Quantidade is Null");

            FuncoesDB.AlterTable(db, "ImpostosConfig", "ImpTotal", "integer null");
            FuncoesDB.ExecStatement(db, "Update ImpostosConfig Set  ImpTotal = 0 Where ImpTotal is Null");

            FuncoesDB.AlterTable(db, "MovCaixa", "ValeID", "text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db, "Update MovCaixa Set  ValeID = '' Where ValeID is Null");

            // Existing works get an empty Utilizadores text rather than NULL.
            FuncoesDB.AlterTable(db, "Obras", "Utilizadores", "text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db, "Update Obras Set  Utilizadores = '' Where Utilizadores is Null");
        }


        /**
         * Ignores oldVersion and newVersion, so an upgrade from any earlier version re-runs the
         * full routine, relying on its NULL-only back-fills to keep existing data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            CreateAlterTables(db);
        }

    }


}
