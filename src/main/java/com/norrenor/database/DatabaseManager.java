/*
 * Process-wide singleton that builds a new AppDatabaseHelper on every getWritableDatabase call.
 * The first context passed is kept, but each getInstance call overwrites the name. Example:
 * getInstance(c, "a") then getInstance(c, "b") makes every holder open "b".
 */
package com.norrenor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

	private static DatabaseManager instance = null;

	private String databaseName;

	private int version = 1;

	private Context context = null;

	private DatabaseManager(Context context) {
		this.context = context;
	}

	public static DatabaseManager getInstance(Context context, String name) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		instance.databaseName = name;

		return instance;
	}

	public SQLiteDatabase getWritableDatabase() {
		return createHelper().getWritableDatabase();
	}

	public AppDatabaseHelper createHelper() {
		return new AppDatabaseHelper(context, databaseName,
				null, version);
	}
}
