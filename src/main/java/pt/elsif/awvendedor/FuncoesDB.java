/*
 * Static helpers for the app's SQLite and SQLCipher databases: dropping, copying and checking
 * tables, closing the company database, reading cursor columns by name, creating tables and adding
 * columns. getDatabaseState, decryptDB and encryptDB work on a file under the app's databases
 * directory. The two converters export its contents into a temporary file with sqlcipher_export,
 * copy the schema version across and swap the file in place through substituiPelaCopia. Table and
 * column names are concatenated into SQL, so callers must pass valid identifiers.
 */
package pt.elsif.awvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class FuncoesDB {
    
	/**
	 * Set at the start of decryptDB and encryptDB and cleared in their finally blocks, so it is
	 * false again after any exit.
	 */
	public static boolean isEncrypting_Decrypting=false;

	/**
	 * Written only by getDatabaseState, when opening with an empty password fails.
	 */
	public static String lastError="";
	
	/**
	 * A failed drop, such as one on a missing table, only prints the stack trace; the caller is
	 * not told.
	 */
	public static void DropTabela(DB_Obras dbo,String strTabela){
	    try{
			dbo.Database().execSQL("DROP TABLE " +strTabela);
		}catch (SQLException e){
			e.printStackTrace();
		}
	}
	public static void DropTabela(DB_Empresa db,String strTabela){
	    try{
			db.Database().execSQL("DROP TABLE " +strTabela);
		}catch (SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies every row of strTabela from the company database into the same table of dbo, in
	 * NumRegisto order. NumRegisto is removed from each row so the destination assigns its own
	 * numbers; with blnApagaDest false, the rows are appended to those already there. A failing
	 * delete or query propagates to the caller.
	 */
	public static void CopiaTabela(DB_Empresa dbe,DB_Obras dbo,String strTabela, boolean blnApagaDest){
		
			if(blnApagaDest){
				dbo.Database().execSQL("Delete from "+strTabela);
			}
			
			// The source table must have a NumRegisto column, since the query orders by it.
			Cursor c=dbe.Database().rawQuery("SELECT * FROM "+strTabela+" ORDER BY NumRegisto",null);
			if(c!=null){
				while(c.moveToNext()){
					ContentValues vals=new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, vals);
					vals.remove("NumRegisto");
					try{
						dbo.Database().insert(strTabela, null, vals);
					}catch(android.database.SQLException e){
						e.printStackTrace();
					}
				}
				c.close();
			}

	}
	
	/**
	 * Counts the sqlite_master rows of type 'table' with the given name, with both values bound as
	 * parameters; returns true for a count above zero.
	 */
	public static boolean Table_Exists(DB_Empresa dbe,String table){
		
		//Procurar texto
		String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
		
	  	String[] sqlArgs=new String[]{"table",table};
	  	Cursor c=dbe.Database().rawQuery(sql, sqlArgs);
	  	
	  	if (c.moveToFirst()==false){
	  		c.close();
	  		return false;
	  	}else{
	  		int count=c.getInt(0);
	  		c.close();
	  		return (count>0);
	  	}
		
	}
	
	/**
	 * Returns true when the database is null, not open, or closed without error, and false only if
	 * closing throws.
	 */
	public static boolean DbEmp_Close(DB_Empresa m_DatabaseEmp){
		try{
			if(m_DatabaseEmp!=null && m_DatabaseEmp.Database().isOpen()){
				m_DatabaseEmp.close();
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Database State (0:Decrypted 1:Encrypted -1:NonExistant) 
	 */
	public static int getDatabaseState(Context ctx,String DBNAME){
		
		// The file is probed by opening it read-only with an empty password and reading its
		// version. Any exception is taken to mean encrypted, and its message is kept in lastError;
		// a readable file gives 0 and a missing file -1.
		File oldDB = new File(ctx.getApplicationInfo().dataDir + "/databases/" + DBNAME);
	    
	    if (oldDB.exists()) {
	        SQLiteDatabase dbwrapper = null;
	        try {
	        	dbwrapper = SQLiteDatabase.openDatabase(oldDB.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READONLY);
	            dbwrapper.getVersion();
	        } catch (Exception e) {
	        	lastError=e.getMessage();
	            return 1;
	        }finally{
	        	if(dbwrapper!=null){
	        		dbwrapper.close();
	        	}
	        }
	        return 0;
	    } else {
	        return -1;
	    }
	}
    
	/**
	 * Decrypt the database, replacing it with a non encrypted copy
	 * 
	 * @param currentPassword the current password
	 * @return false if an I/O error occurs
	 */
	public static boolean decryptDB(Context ctx,String DBNAME, String currentPassword) {
		
		// Exports to a plaintext temp file, then replaces the original with it. Only an
		// IOException returns false; other exceptions propagate after the flag is reset.
		boolean blnRet=true;
		try{
		
		isEncrypting_Decrypting=true;
		
		SQLiteDatabase.loadLibs(ctx);

		File oldDB = new File(ctx.getApplicationInfo().dataDir + "/databases/" + DBNAME);
		
		// If the file does not exist, nothing is done and true is returned.
		if (oldDB.exists()) {
			 File newDB = new File(ctx.getApplicationInfo().dataDir + "/databases/" + DBNAME);
			SQLiteDatabase dbwrapper = null;
			try {
				File temp = File.createTempFile("sqlcipherutils", "tmp", ctx.getCacheDir());
				// Opens the original with currentPassword, then attaches an empty temp file with
				// an empty key and exports into it, which gives an unencrypted copy.
				dbwrapper = SQLiteDatabase.openDatabase(oldDB.getAbsolutePath(), currentPassword,
						null, SQLiteDatabase.OPEN_READWRITE);
				String strAttachDB="ATTACH DATABASE '"+temp.getAbsolutePath().toString()+"' AS "+"plaintext"+" KEY ''";

				dbwrapper.rawExecSQL(strAttachDB);
				dbwrapper.rawExecSQL("SELECT sqlcipher_export('plaintext')");
				dbwrapper.rawExecSQL("DETACH DATABASE plaintext");
				
				// The schema version is read from the source and set on the copy before the copy
				// replaces the original.
				int version = dbwrapper.getVersion();
				dbwrapper.close();
				
				dbwrapper = SQLiteDatabase.openDatabase(temp.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
				dbwrapper.setVersion(version);
				
				dbwrapper.close();
				substituiPelaCopia(temp, oldDB);
			} catch (IOException e) {
				blnRet= false;
			} finally {
				if (dbwrapper != null && dbwrapper.isOpen()) {
					dbwrapper.close();
				}
			}
		}
		
		}finally{
		isEncrypting_Decrypting=false;
		}
		return blnRet;
	}

	/**
	 * Replaces oldDB with temp. The copy is written beside the original first, so the original is
	 * removed only once the copy is complete.
	 */
	private static void substituiPelaCopia(File temp, File oldDB) throws IOException {
		// The staged file is the original path with "-tmp" appended; the temp file in the cache
		// directory is deleted at the end.
		File staged = new File(oldDB.getAbsolutePath() + "-tmp");
		Funcoes.fileCopy(temp, staged);
		oldDB.delete();
		staged.renameTo(oldDB);
		temp.delete();
	}

	/**
	 * Encrypt the database with the given password, replacing it with an encrypted copy
	 * 
	 * @param newPassword the password to set
	 */
	public static void encryptDB(Context ctx,String DBNAME, String newPassword) throws IOException {
		
		// Any failure is rethrown as RuntimeException. The flag is reset on every exit.
		isEncrypting_Decrypting=true;
		
		try{
			
			SQLiteDatabase.loadLibs(ctx);

			File oldDB = new File(ctx.getApplicationInfo().dataDir + "/databases/" + DBNAME);
			
			if (oldDB.exists()) {
				File newDB = new File(ctx.getApplicationInfo().dataDir + "/databases/" + DBNAME);
				
				File temp = File.createTempFile("sqlcipherutils", "tmp", ctx.getCacheDir());
				// The source is opened with an empty password, so it must currently be
				// unencrypted.
				SQLiteDatabase dbwrapper = SQLiteDatabase.openDatabase(oldDB.getAbsolutePath(), "",
						null, SQLiteDatabase.OPEN_READWRITE);
				//Plicas na password sao duplicadas para o literal SQL
				String strAttachDB="ATTACH DATABASE '"+temp.getAbsolutePath().toString()+"' AS "+"encrypted"+" KEY '"+newPassword.replace("'", "''")+"'";
				
				dbwrapper.rawExecSQL(strAttachDB);
				dbwrapper.rawExecSQL("SELECT sqlcipher_export('encrypted')");
				dbwrapper.rawExecSQL("DETACH DATABASE encrypted");
				int version = dbwrapper.getVersion();
				dbwrapper.close();
				
				// The copy is reopened with the new password to set the same schema version before
				// it replaces the original.
				dbwrapper = SQLiteDatabase.openDatabase(temp.getAbsolutePath(), newPassword, null, SQLiteDatabase.OPEN_READWRITE);
				dbwrapper.setVersion(version);
				
				dbwrapper.close();
				substituiPelaCopia(temp, oldDB);
			}
			
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			isEncrypting_Decrypting=false;
		}
		
		
	}
	
	/**
	 * These four read a column by name from the cursor's current row; the name must be in the
	 * cursor's projection, since getColumnIndex returns -1 otherwise.
	 */
	public static String cs(Cursor cCursor,String column){
		return cCursor.getString(cCursor.getColumnIndex(column));
		
	}
	
	public static double cd(Cursor cCursor,String column){
		return cCursor.getDouble(cCursor.getColumnIndex(column));
	}
	
	public static int ci(Cursor cCursor,String column){
		return cCursor.getInt(cCursor.getColumnIndex(column));
	}
	
	public static long cl(Cursor cCursor,String column){
		return cCursor.getLong(cCursor.getColumnIndex(column));
		
	}
	
	/**
	 * Funcao para criar uma tabela com a coluna NumRegisto e a Chave Primaria 
	 */
	public static boolean CreateTable(SQLiteDatabase db,String tablename){
		// Creates a table whose only column is the autoincrement key NumRegisto; other columns are
		// added with AlterTable. Returns false on any exception, for example when the table
		// already exists.
		try{
			db.execSQL("create table "+tablename+"(NumRegisto integer primary key autoincrement)");
			return true;
		}catch(SQLiteException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Funcao para adicionar uma coluna a uma tabela
	 */
	public static boolean AlterTable(SQLiteDatabase db,String tablename,String colname,String coltype){
		// Every added column gets COLLATE NOCASE, so text comparisons on it ignore case;
		// AlterTable(db, "Clientes", "Nome", "TEXT") runs "Alter Table Clientes Add Column Nome
		// TEXT COLLATE NOCASE".
		try{
			db.execSQL("Alter Table "+tablename+" Add Column "+colname+" "+coltype+" COLLATE NOCASE");
			return true;
		}catch(SQLiteException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Runs one statement; any exception is printed and reported as false.
	 */
	public static boolean ExecStatement(SQLiteDatabase db,String stmt){
		try{
			db.execSQL(stmt);
			return true;
		}catch(SQLiteException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Funcao para criar uma tabela com a coluna NumRegisto e a Chave Primaria 
	 */
	public static boolean CreateTable(android.database.sqlite.SQLiteDatabase db, String tablename){
		// These three repeat the SQLCipher versions for the framework SQLiteDatabase; its
		// exceptions reach the generic catch, because the first catch names the SQLCipher
		// exception type.
		try{
			db.execSQL("create table "+tablename+"(NumRegisto integer primary key autoincrement)");
			return true;
		}catch(SQLiteException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Funcao para adicionar uma coluna a uma tabela
	 */
	public static boolean AlterTable(android.database.sqlite.SQLiteDatabase db,String tablename,String colname,String coltype){
		try{
			db.execSQL("Alter Table "+tablename+" Add Column "+colname+" "+coltype+" COLLATE NOCASE");
			return true;
		}catch(SQLiteException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean ExecStatement(android.database.sqlite.SQLiteDatabase db,String stmt){
		try{
			db.execSQL(stmt);
			return true;
		}catch(SQLiteException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
}
