/*
 * On first use, copies a SQLite database bundled as the raw location resource to a fixed path
 * under the data directory, then opens it. open builds that path and keeps the handle for close.
 * close needs open to have run first, since database is null until then.
 */
package com.norrenor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.norrenor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseLoader {
	/**
	 * Prefixes the platform data directory with /data; for example, a data directory of /data
	 * gives /data/data/com.norrenor.
	 */
	public static final String DB_DIR = "/data"
			+ Environment.getDataDirectory().getAbsolutePath()
			+ "/com.norrenor";

	private Context context;
	private SQLiteDatabase database;
	private final int BUFFER_SIZE = 400000;

	public DatabaseLoader(Context context) {
		this.context = context;
	}

	/**
	 * The copy happens only when the target file is missing. The method returns null when the copy
	 * fails with an I/O error.
	 */
	private SQLiteDatabase openOrCopyDatabase(String dbfile) {
		SQLiteDatabase db = null;
		InputStream input = null;
		FileOutputStream output = null;

		try {
			if (!(new File(dbfile).exists())) {

				input = context.getResources()
						.openRawResource(R.raw.location);

				output = new FileOutputStream(dbfile);

				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// Copies in chunks of up to BUFFER_SIZE bytes until read returns -1 at end of
				// stream.
				while ((count = input.read(buffer)) > 0) {
					output.write(buffer, 0, count);
				}
			}

			db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);

		} catch (FileNotFoundException e) {
			Log.e("Database", "File not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Database", "IO exception");
			e.printStackTrace();
			// a partial copy would be taken for the database on the next start
			new File(dbfile).delete();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return db;
	}

	public void open() {
		String dbfile = DB_DIR + "/" + "location";

		database = openOrCopyDatabase(dbfile);
	}

	public void close() {
		database.close();
	}
}
