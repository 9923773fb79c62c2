/*
 * Runs inserts, updates, deletes, counts, raw statements and queries on the database a
 * DatabaseManager provides, fetching a writable handle on every call. When keepOpen is false each
 * method closes that handle, and any cursor, in finally. When it is true the handle stays open in
 * the shared database field until closeResources is called. Write, count and execute methods print
 * exceptions and return 0 or nothing; queryOne and queryList let exceptions reach the caller.
 */
package com.norrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TableAccessor {
	protected String idColumn = "_id";
	private boolean keepOpen = false;
	private SQLiteDatabase database = null;
	private DatabaseManager manager;

	private TableAccessor() {

	}

	private TableAccessor(DatabaseManager manager, boolean keepOpen) {
		this.manager = manager;
		this.keepOpen = keepOpen;
	}

	public static TableAccessor create(DatabaseManager manager,
			boolean keepOpen) {
		return new TableAccessor(manager, keepOpen);
	}

	public int update(String tablename, ContentValues data,
			String condition, String[] args) {
		try {
			database = manager.getWritableDatabase();
			return database.update(tablename, data, condition, args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(null);
			}
		}
		return 0;
	}

	public int updateById(String tablename, String id, ContentValues data) {
		int count = 0;
		try {
			database = manager.getWritableDatabase();
			// Matches rows whose idColumn, by default _id, equals id; id is bound as an argument,
			// not spliced into the SQL.
			count = database.update(tablename, data, idColumn + "=?",
					new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(null);
			}
		}
		return count;
	}

	public int deleteById(String tablename, String id) {
		int count = 0;
		try {
			database = manager.getWritableDatabase();
			count = database.delete(tablename, idColumn + "=?",
					new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(null);
			}
		}
		return count;
	}

	public int deleteByColumn(String tablename, String column, String id) {
		int count = 0;
		try {
			database = manager.getWritableDatabase();
			// The column name is spliced into the SQL text and only the value is bound, so column
			// must be a fixed column name.
			count = database.delete(tablename, column + "=?",
					new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(null);
			}
		}
		return count;
	}

	public int delete(String tablename, String where, String[] whereArgs) {
		int count = 0;
		try {
			database = manager.getWritableDatabase();
			count = database.delete(tablename, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(null);
			}
		}
		return count;
	}

	public long insert(String tablename, ContentValues args) {
		// Stays 0 if an exception is thrown; SQLiteDatabase.insert itself reports a failed insert
		// as -1.
		long id = 0;
		try {
			database = manager.getWritableDatabase();
			id = database.insert(tablename, null, args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(null);
			}
		}
		return id;
	}

	public Integer count(String sql, String[] args) {
		Cursor cursor = null;
		try {
			database = manager.getWritableDatabase();
			// Wraps the query as a subquery, so the same args still bind. Example: select * from t
			// where a=? becomes select count(*) from (select * from t where a=?), which yields one
			// row holding the count.
			cursor = database.rawQuery("select count(*) from (" + sql + ")",
					args);
			// Returns on the first row, so the loop body runs at most once.
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(cursor);
			}
		}
		return 0;
	}

	public Object queryOne(RowMapper rowMapper, String sql, String[] args) {
		Cursor cursor = null;
		Object object = null;
		try {
			database = manager.getWritableDatabase();
			cursor = database.rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				// Only the first row is mapped, and the second argument is the cursor's total row
				// count, not a row index; with no rows the result is null.
				object = rowMapper.mapRow(cursor, cursor.getCount());
			}
		} finally {
			if (!keepOpen) {
				closeResources(cursor);
			}
		}
		return object;
	}

	/**
	 * With keepOpen true, this is how the handle left open by earlier calls gets closed.
	 */
	public void closeResources(Cursor cursor) {
		if (database != null) {
			database.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Runs one SQL statement that returns no rows; errors are printed and swallowed.
	 */
	public void execute(String sql) {
		try {
			database = manager.getWritableDatabase();
			database.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!keepOpen) {
				closeResources(null);
			}
		}
	}

	public List queryList(RowMapper rowMapper, String sql, String[] args) {
		Cursor cursor = null;
		try {
			database = manager.getWritableDatabase();
			cursor = database.rawQuery(sql, args);
			List objects = new ArrayList();
			while (cursor.moveToNext()) {
				// Passes the zero-based row position, so rows map in cursor order with indices 0,
				// 1, 2 and onward; no rows give an empty list.
				objects.add(rowMapper.mapRow(cursor, cursor.getPosition()));
			}
			return objects;
		} finally {
			if (!keepOpen) {
				closeResources(cursor);
			}
		}
	}
}
