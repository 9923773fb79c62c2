/*
 * Converts the cursor's current row into one object for TableAccessor's query methods.
 */
package com.norrenor.database;

import android.database.Cursor;

public interface RowMapper {
    public Object mapRow(Cursor cursor, int row);
}
