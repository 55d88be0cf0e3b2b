/*
 * Adapts an Android Cursor to ColumnReader, mapping SQL NULL columns to null in the boxed readers.
 */
package app.device;

import android.database.Cursor;

import app.session.ColumnReader;

public class CursorWrapper extends ColumnReader {

	Cursor cursor;

	public CursorWrapper(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public void close() {
		cursor.close();
	}

	@Override
	public int getRowCount() {
		return cursor.getCount();
	}

	@Override
	public int getColumnCount() {
		return cursor.getColumnCount();
	}

	@Override
	public String readString(int columnIndex) {
		return cursor.getString(columnIndex);
	}

	@Override
	public boolean moveToRow(int rowIndex) {
		return cursor.moveToPosition(rowIndex);
	}

	public boolean isColumnNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	/**
	 * Only the stored string "1" reads as true; "0", "true" or any other text reads as false.
	 */
	@Override
	public Boolean readBoolean(int columnIndex) {
		if (isColumnNull(columnIndex) == false) {
			return "1".equals(cursor.getString(columnIndex));
		} else {
			return null;
		}
	}

	@Override
	public Double readDouble(int columnIndex) {
		if (isColumnNull(columnIndex) == false) {
			return cursor.getDouble(columnIndex);
		} else {
			return null;
		}
	}

	@Override
	public Integer readInteger(int columnIndex) {
		if (isColumnNull(columnIndex) == false) {
			return cursor.getInt(columnIndex);
		} else {
			return null;
		}
	}

	/**
	 * Moves the cursor to the first row as a side effect, so call it before reading rows rather
	 * than between them.
	 */
	@Override
	public boolean isEmpty() {
		return !cursor.moveToFirst();
	}

}
