/*
 * Abstract reader over rows and columns. moveToRow reports success as a boolean. The typed reads
 * take a column index and return boxed values, which can hold null.
 */
package app.session;

public abstract class ColumnReader {
   public abstract Boolean readBoolean(int column);

   public abstract void close();

   public abstract int getRowCount();

   public abstract Double readDouble(int column);

   public abstract int getColumnCount();

   public abstract Integer readInteger(int column);

   public abstract String readString(int column);

   public abstract boolean isEmpty();

   public abstract boolean moveToRow(int row);
}
