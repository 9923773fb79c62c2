/*
 * Opens or creates a SQLite database and brings it to the version a subclass asks for.
 * getWritableDatabase reuses the cached handle if it is open and writable. Otherwise it opens the
 * file, or an in-memory database when the name is null. For a fresh database it runs onCreate, for
 * any other stored version onUpgrade, both inside one transaction, then stamps the new version and
 * calls onOpen. The handle is cached only when every step succeeds; a failed open closes the new
 * handle.
 */
package com.norrenor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.norrenor.R;

import java.io.File;

public abstract class DatabaseHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private final Context context;
	private final String name;
	private final SQLiteDatabase.CursorFactory factory;
	private final int version;

	private SQLiteDatabase database = null;
	private boolean isOpening = false;

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// Version 0 marks a database with no schema yet, so a target below 1 could never trigger
		// onCreate.
		if (version < 1)
			throw new IllegalArgumentException(
					"Version must be >= 1, was "
							+ version);

		this.context = context;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			return database; // The database is already opened for business
		}

		// Catches a subclass callback such as onCreate calling back into this method during the
		// first open; the synchronized lock alone would let the same thread re-enter.
		if (isOpening) {
			throw new IllegalStateException(
					"getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			isOpening = true;

			if (name == null) {
				db = SQLiteDatabase.create(null);
			} else {
				db = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(name)
						.getPath(), factory);
			}

			// Example: a new file reports 0, so onCreate runs and the version becomes
			// this.version. A file at 1 with target 2 calls onUpgrade(db, 1, 2). A stored version
			// above the target also takes the onUpgrade path.
			int version = db.getVersion();
			if (version != this.version) {
				db.beginTransaction();
				try {
					if (version == 0)
						onCreate(db);
					else
						onUpgrade(db, version, this.version);
					// Set inside the transaction, so a throwing onCreate or onUpgrade rolls back
					// the schema and the version together.
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			onOpen(db);
			success = true;
			return db;
		} catch (Exception e) {
			e.printStackTrace();
			// on failure the new database is closed below and the exception reaches the caller
			throw e;
		} finally {
			isOpening = false;

			// An earlier cached handle, for example a closed or read-only one, is closed before
			// the new one replaces it; errors from that close are ignored.
			if (success) {
				if (this.database != null) {
					try {
						this.database.close();
					} catch (Exception e) {
					}
				}
				this.database = db;
			} else {
				if (db != null)
					db.close();
			}
		}
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);

	public void onOpen(SQLiteDatabase db) {
	}

	/**
	 * The directory on external storage is created when it is mounted; otherwise the file lies in
	 * the app's own files directory.
	 */
	public File getDatabaseFile(String dbfile) {
		// Example: with storage unmounted the result is the files directory, a slash and dbfile;
		// when mounted it is the external root followed by the dir and db_dir strings, a slash and
		// dbfile.
		String sdcardPath = context.getFilesDir().getAbsolutePath() + "/";
		String filePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String dir = context.getString(R.string.dir);
			String sub = context.getString(R.string.db_dir);
			filePath = dir + sub + "/";
			sdcardPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + filePath;
			File dirFile = new File(sdcardPath);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
		}
		return new File(sdcardPath + dbfile);
	}
}
