/*
 * onCreate builds the app's two tables: im_msg for chat messages and im_notice for notices, each
 * keyed by an autoincrement _id. onUpgrade does nothing, so a version change leaves the existing
 * tables and rows as they are.
 */
package com.norrenor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's database: chat history (im_msg) and notices (im_notice).
 */
public class AppDatabaseHelper extends DatabaseHelper {

	public AppDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE im_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_from TEXT, content TEXT, msg_time TEXT, msg_type INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE im_notice (_id INTEGER PRIMARY KEY AUTOINCREMENT, notice_type INTEGER, title TEXT, content TEXT, notice_from TEXT, notice_time TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
