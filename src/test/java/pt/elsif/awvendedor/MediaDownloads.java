/*
 * Backs Downloads with an in-memory SQLite table for the rows and a cache-folder file per row for
 * the bytes. insert stores the values and returns a Downloads uri ending in the new row id, and
 * openFile maps that id back to the file "media-<id>". query runs directly on the table whatever
 * the uri, while update and delete change nothing and report 0 rows.
 */
package pt.elsif.awvendedor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric lacks: the
 * rows of Downloads in a table, each file's bytes in the cache folder. RELATIVE_PATH ends in "/" as
 * the system stores it.
 */
public class MediaDownloads extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so rows live only as long as this provider
		// instance.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table files (_id integer primary key, _display_name text, mime_type text, relative_path text)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		String p = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
		// For example, "Download/AW" is stored as "Download/AW/", so a selection comparing
		// relative_path with a trailing slash finds the row.
		if (p != null && !p.endsWith("/")) v.put(MediaStore.MediaColumns.RELATIVE_PATH, p + "/");
		return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, db.insert("files", null, v));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query("files", projection, selection, args, null, null, order);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The id is the one insert returned, e.g. ".../7" opens "media-7". A write mode creates
		// the file, while a read of an id never written throws FileNotFoundException.
		File f = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
