package jp.obririx.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's media store as the Android versions the app targets (below 10) keep it: one table
 * of images whose file path (_data) the caller sets. Robolectric's own media store is that of
 * Android 10 and later, which refuses a _data set by an app.
 */
public class LegacyMediaStore extends ContentProvider {
	/** Held here, as the resolver keeps only a weak reference to it. */
	private static LegacyMediaStore installed;
	private SQLiteDatabase db;

	/** Puts this store in place of the device's media store. */
	public static void install() {
		installed = Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT,"
				+ " datetaken INTEGER, mime_type TEXT, _data TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query("images", projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	/** Deletes the row the URI names (…/media/<id>). */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("images", "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
