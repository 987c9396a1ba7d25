// Stand-in for SQLCipher for Android: net.sqlcipher.database.SQLiteDatabase. It hands on to the platform
// android.database.sqlite.SQLiteDatabase on plain (unencrypted) files: passwords are accepted and unused,
// PRAGMA key/rekey/cipher_* do nothing, ATTACH ... KEY '..' attaches without the key, and
// SELECT sqlcipher_export('x') copies the schema and rows of main into the attached database x.
// A file opened with a key is marked as keyed (in its header's application_id), and openDatabase with an
// empty key then refuses it, as SQLCipher refuses an encrypted file.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
	public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

	private static final Pattern NO_OP = Pattern.compile("^\\s*PRAGMA\\s+(\\w+\\.)?(key|rekey|cipher\\w*)\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern EXPORT = Pattern.compile("^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTACH_KEY = Pattern.compile("^(\\s*ATTACH\\b.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CREATE = Pattern.compile("^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)", Pattern.CASE_INSENSITIVE);

	public interface CursorFactory {
	}

	/** The header's application_id of a file opened with a key. */
	private static final int KEYED = 0x53514c43;

	final android.database.sqlite.SQLiteDatabase db;
	private boolean chaveada;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** Platform SQL errors reach the callers as the SQLCipher exception type. */
	static <T> T call(Supplier<T> s) {
		try {
			return s.get();
		} catch (android.database.SQLException e) {
			throw e instanceof net.sqlcipher.SQLException ? e : new SQLiteException(e.getMessage(), e);
		}
	}

	/**
	 * Empty in this stub, whereas SQLCipher's loadLibs loads its native libraries, which the
	 * platform database used here does not need.
	 */
	public static void loadLibs(Context ctx) {
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		SQLiteDatabase d = call(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags)));
		// Any non-empty password opens the file, even one other than the key it was marked with,
		// and an unmarked plain file is then marked; SQLCipher refuses a wrong key, and it refuses
		// a plain file opened with a key.
		if (password == null || password.isEmpty()) {
			if (call(() -> DatabaseUtils.longForQuery(d.db, "PRAGMA application_id", null)) == KEYED) {
				d.close();
				throw new SQLiteException("file is not a database");
			}
		} else d.chave();
		return d;
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
		SQLiteDatabase d = call(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null)));
		if (password != null && !password.isEmpty()) d.chave();
		// Both hook methods run after the file has been marked, one straight after the other,
		// whereas SQLCipher calls preKey before it applies the key and postKey after.
		if (hook != null) {
			hook.preKey(d);
			hook.postKey(d);
		}
		return d;
	}

	/** Marks the file as keyed, once per connection (a read-only one is left as it is). */
	void chave() {
		if (chaveada || db.isReadOnly()) return;
		chaveada = true;
		call(() -> {
			if (DatabaseUtils.longForQuery(db, "PRAGMA application_id", null) != KEYED) db.execSQL("PRAGMA application_id = " + KEYED);
			return null;
		});
	}

	public void rawExecSQL(String sql) {
		exec(sql, null);
	}

	public void execSQL(String sql) {
		exec(sql, null);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		exec(sql, bindArgs);
	}

	private void exec(String sql, Object[] args) {
		if (NO_OP.matcher(sql).find()) return;
		Matcher m = EXPORT.matcher(sql);
		// Only a statement made of a single sqlcipher_export call with one quoted name takes this
		// path; any other use of that function goes to the platform database, which does not
		// define it.
		if (m.find()) {
			export(m.group(1));
			return;
		}
		m = ATTACH_KEY.matcher(sql);
		String s = m.find() ? m.group(1) : sql;
		call(() -> {
			if (args == null) db.execSQL(s);
			else db.execSQL(s, args);
			return null;
		});
	}

	/** sqlcipher_export: tables with their rows, the AUTOINCREMENT counters, then indexes, views and triggers, and user_version. */
	private void export(String schema) {
		String to = quote(schema);
		List<String[]> objs = new ArrayList<>();
		try (android.database.Cursor c = call(() -> db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
				+ " WHERE sql NOT NULL AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' ORDER BY rowid", null))) {
			while (c.moveToNext()) objs.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
		}
		call(() -> {
			db.beginTransaction();
			try {
				for (String[] o : objs) {
					if (!o[0].equals("table")) continue;
					db.execSQL(CREATE.matcher(o[2]).replaceFirst("$1" + Matcher.quoteReplacement(to + ".")));
					db.execSQL("INSERT INTO " + to + "." + quote(o[1]) + " SELECT * FROM main." + quote(o[1]));
				}
				if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + to + ".sqlite_master WHERE name = ?", new String[]{"sqlite_sequence"}) > 0) {
					db.execSQL("DELETE FROM " + to + ".sqlite_sequence");
					db.execSQL("INSERT INTO " + to + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
				}
				for (String[] o : objs) {
					if (!o[0].equals("table")) db.execSQL(CREATE.matcher(o[2]).replaceFirst("$1" + Matcher.quoteReplacement(to + ".")));
				}
				db.execSQL("PRAGMA " + to + ".user_version = " + db.getVersion());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return null;
		});
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public int getVersion() {
		return call(db::getVersion);
	}

	public void setVersion(int version) {
		call(() -> {
			db.setVersion(version);
			return null;
		});
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return call(() -> new CipherCursor(db.rawQuery(sql, selectionArgs)));
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return call(() -> new CipherCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return call(() -> db.insert(table, nullColumnHack, values));
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return call(() -> db.insertOrThrow(table, nullColumnHack, values));
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return call(() -> db.update(table, values, whereClause, whereArgs));
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return call(() -> db.delete(table, whereClause, whereArgs));
	}

	public void beginTransaction() {
		call(() -> {
			db.beginTransaction();
			return null;
		});
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		call(() -> {
			db.endTransaction();
			return null;
		});
	}

	public boolean inTransaction() {
		return db.inTransaction();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	// Column names are looked up without regard to case: the app's reads rely on it (Tabiva1 for TabIva1).
	private static class CipherCursor extends CursorWrapper implements Cursor {
		CipherCursor(android.database.Cursor c) {
			super(c);
		}

		@Override
		public int getColumnIndex(String name) {
			int i = super.getColumnIndex(name);
			if (i >= 0 || name == null) return i;
			String[] cols = getColumnNames();
			for (i = 0; i < cols.length; i++) if (cols[i].equalsIgnoreCase(name)) return i;
			return -1;
		}

		@Override
		public int getColumnIndexOrThrow(String name) {
			int i = getColumnIndex(name);
			if (i < 0) throw new IllegalArgumentException("column '" + name + "' does not exist");
			return i;
		}
	}
}
