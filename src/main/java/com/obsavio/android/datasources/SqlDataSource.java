/*
 * Runs one SQL statement against an SQLite database in a background AsyncTask and keeps SELECT
 * results as rows of string maps. execute records the container, refuses storeAsData and starts a
 * QueryTask with the query as the database source and the filter as the SQL text. The task
 * resolves the source to a file path, opens the database, and either turns a SELECT cursor into
 * rows or runs the statement in a transaction; onPostExecute then installs the rows and notifies
 * the context. Readers use zero-based getValuesMap or one-based getIndexedProperty, both writing
 * count and index keys into the stored row.
 */
package com.obsavio.android.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.obsavio.android.container.RootView;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SqlDataSource extends AbstractDataSourceProvider {
	
	/**
	 * Null until the first SELECT completes; each row maps column names to string values and the
	 * whole list is replaced by setRows.
	 */
	private List<Map<String,String>> rows = null;
	private com.obsavio.android.container.RootView container;
	
	public SqlDataSource (DataSource context) {
		super(context);
	}

	@Override
	public int getResultCount() {
		return rows == null ? 0 : rows.size();
	}
	
	@Override
	public List<Object> getResults() {
		// A new list holding the same row maps, so callers can iterate it while rows is replaced;
		// empty, not null, when nothing is loaded.
		List<Object> retVal = new ArrayList<Object>();
		if (rows == null || rows.isEmpty())
		{
			return retVal;
		}
		synchronized (rows) {
			for (Map<String, String> row : rows)
			{
				retVal.add(row);
			}
		}
		return retVal;
	}

	@Override
	public void refresh() {
		// Intentionally empty.
	}

	@Override
	public void setQuery(String newQuery) {
	}

	@Override
	public void setAttribute(String attribute, String value) {
	}
	
	@Override
	public void execute(RootView container, String query, String filter) {
		execute(container, query, filter, false);
	}
	
	@Override
	public void execute(RootView container, String query, String filter, boolean storeAsData)
	{
		this.container = container;
		if (storeAsData)
		{
			// Thrown before any task starts, though the container has already been recorded.
			throw new UnsupportedOperationException("SQLite data sources do not support setting the 'data' attribute.");
		}
		// The task's source is the query argument and the SQL text is the filter; the second
		// constructor argument is not stored.
		new QueryTask(query, false).execute(filter);
	}
	
	@Override
	public Map<String, String> getValuesMap(int index)
	{
		// Index is zero-based here, unlike getIndexedProperty.
		if (index >= rows.size())
		{
			return null;
		}
		Map<String,String> retVal = rows.get(index);
		// These keys go into the stored row itself, so they remain in later reads and in
		// getResults.
		retVal.put("dataSourceResultCount", String.valueOf(getResultCount()));
		retVal.put("dataSourceIndex", String.valueOf(index+1));
		return retVal;
	}
	
	@Override
	public String getIndexedProperty(String field, int index)
	{
		// Reading rows once and locking on that snapshot keeps setRows from swapping the list
		// mid-call; the inner check rereads the field.
		List<Map<String,String>> currentRows = rows;
		if (currentRows == null)
		{
			return null;
		}
		synchronized(currentRows)
		{
			if (rows == null)
			{
				return null;
			}
			// Valid indexes run from 1 to the row count: with 3 rows, index 3 reads rows.get(2)
			// and index 4 returns null.
			if (index < 1 || index > rows.size())
			{
				return null;
			}

			Map<String,String> row = rows.get(index-1); /* translate to a 1-based index */
			row.put("dataSourceResultCount", String.valueOf(getResultCount()));
			row.put("dataSourceIndex", String.valueOf(index));
			return row.get(field);
		}
	}
	
	public void setRows(List<Object> newRows)
	{
		// A fresh list replaces the old one, so a reader locked on the previous list keeps working
		// with it.
		rows = new ArrayList<Map<String,String>>();
		synchronized (rows)
		{
			@SuppressWarnings("rawtypes")
			Map map;
			for (Object o : newRows)
			{
				// Elements that are not maps are dropped, and inside a map only pairs whose key
				// and value are both strings are kept.
				if (o instanceof Map)
				{
					map = (Map)o;
					Object key, value;
					Map<String,String> newMap = new HashMap<String,String>();
					for (@SuppressWarnings("rawtypes") Iterator i = map.keySet().iterator(); i.hasNext();)
					{
						key = i.next();
						value = map.get(key);
						if (key instanceof String && value instanceof String)
						{
							newMap.put((String)key, (String)value);
						}
					}
					rows.add(newMap);
				}
			}
		}
	}
	
	List<Object> cursorToRows (Cursor cursor)
	{
		if (cursor == null)	return null;
		List<Object> retVal = new ArrayList<Object>();
		synchronized (retVal)
		{
			Map<String,String> row;
			// Walks from the first row until past the last, so an empty cursor yields an empty
			// list; every column is read as a string and the cursor is closed afterwards.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				row = new HashMap<String,String>();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				retVal.add(row);
			}
		}
		cursor.close();
		return retVal;
	}
	
	private class QueryTask extends AsyncTask<String,Void,List<Object>>
	{
		/**
		 * When null, doInBackground falls back to getContext().getSource().
		 */
		String sourcePath;
		
		public QueryTask (String source, boolean writable)
		{
			this.sourcePath = source;
		}
		
		private String resolvePath (String path) throws IOException
		{
			String retVal;
			if (path.startsWith("res://"))  // resources need to be copied out to the filesystem so SQLite can open them.
			{
				InputStream resStream = FileUtils.getInstance().openResourceStream(path, container);
				String copyDatabaseName = "res_database_" + FileUtils.toFileName(path);
				String copyDatabasePath = FileUtils.getInstance().getCacheDirectory().getAbsolutePath() + copyDatabaseName;
				File copyDatabaseFile = new File(copyDatabasePath);
				Long sourceLastModified = FileUtils.getInstance().getLastModified(path, container);
				Long copyLastModified = FileUtils.getInstance().getLastModified(copyDatabasePath, container);
				/* We will only overwrite the local copy if the copy doesn't exist, or if the
				 * resource is newer than the copy we made. */
				boolean newVersionAvailable = (sourceLastModified != null && copyLastModified != null && 
						sourceLastModified > copyLastModified);
				// If either timestamp is unknown the copy is not treated as stale, so an existing
				// copy is reused.
				if (!copyDatabaseFile.exists() || newVersionAvailable)
				{
					FileOutputStream copyDatabaseStream = new FileOutputStream(copyDatabaseFile);
					FileUtils.copyStream(resStream, copyDatabaseStream);
				}
				else
				{
					resStream.close();  // copyStream closes it when it copies
				}
				retVal = copyDatabasePath;  // return the full path to the copied file.
			}
			else if (path.startsWith("sql://"))
			{
				String dbname = path.substring(6);  // strip "sql://" prefix
				retVal = FileUtils.getInstance().getCacheDirectory().getAbsolutePath() + "/" + dbname;
			}
			else
			{
				// Any other path is taken as relative to the base path.
				retVal = FileUtils.getInstance().getBasePath() + path;
			}
			return retVal;
		}
		
		@Override
		protected List<Object> doInBackground(String ... queries)
		{
			// Only the first query that completes is run, since both branches return; a failed
			// query is reported and the loop moves to the next one.
			for (String q : queries)
			{
				Logger2.debug("SqlDataSourceProvider", String.format("Executing query %s on source %s.", q, sourcePath));
				SQLiteDatabase database = null;
				try
				{
					if (sourcePath == null)
					{
						sourcePath = getContext().getSource();
					}
					if (sourcePath == null)
					{
						return null;
					}
					int databaseOpenFlags = 0;
					// res sources open with NO_LOCALIZED_COLLATORS and sql sources may be created
					// if absent; other sources use flags 0, which opens read-write and needs the
					// file to exist.
					if (sourcePath.startsWith("res"))
					{
						databaseOpenFlags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
					}
					else if (sourcePath.startsWith("sql"))
					{
						databaseOpenFlags |= SQLiteDatabase.CREATE_IF_NECESSARY;
					}
					database = SQLiteDatabase.openDatabase(resolvePath(sourcePath), null, databaseOpenFlags);
					// The test is case-insensitive after trimming: " select * from t" takes the
					// cursor branch.
					boolean selectQuery = q.trim().toUpperCase().startsWith("SELECT");
					if (selectQuery)
					{
						Cursor cursor = database.rawQuery(q, new String[] {});
						Logger2.info("SqlDataSourceProvider", "Query " + q + " returned " + cursor.getCount() + " rows.");
						return cursorToRows(cursor);
					}
					else
					{
						// If execSQL throws, setTransactionSuccessful is skipped, so
						// endTransaction in the finally block rolls the statement back.
						database.beginTransaction();
						Logger2.verbose("SqlDataSourceProvider", "SQLite database " + sourcePath + " executing query " + q);
						database.execSQL(q);
						database.setTransactionSuccessful();
						return null;
					}
				}
				catch (FileNotFoundException fe)
				{
					String errorMessage = String.format(("Database file not found: %s"), sourcePath);
					Logger2.error("SqlDataSourceProvider", errorMessage, fe);
					context.notifyQueryError(errorMessage);
				}
				catch (SQLiteException se)
				{
					String errorMessage = String.format("SQLite exception while performing query on source %s: %s.", sourcePath, se.getMessage());
					Logger2.error("SqlDataSourceProvider", errorMessage, se);
					context.notifyQueryError(errorMessage);
				}
				catch (IOException io)
				{
					String errorMessage = String.format(("Couldn't find database source: %s.  Error: %s"), sourcePath, io.getMessage());
					Logger2.error("SqlDataSourceProvider", errorMessage, io);
					context.notifyQueryError(errorMessage);
				}
				finally
				{
					if (database != null)
					{
						// Repeats the SELECT test so endTransaction is only called after
						// beginTransaction; if opening failed, database is still null and cleanup
						// is skipped.
						if (q.trim().toUpperCase().startsWith("SELECT") == false)
						{
							try
							{
								database.endTransaction();
							}
							catch (Exception e)
							{
								Logger2.warn("SqlDataSourceProvider", "There was an error ending the transaction: " + e.getMessage()); 
							}
						}
						try
						{
							database.close();
						}
						catch (Exception e)
						{
							Logger2.warn("SqlDataSourceProvider", "There was also an error closing the database: " + e.getMessage());
						}
					}
				}
				
			}
			
			return null;
		}
		
		@Override 
		public void onPostExecute(List<Object> rows)
		{
			// Runs on the main thread; a null result, from a non-SELECT statement or an error,
			// leaves the previous rows in place, but completion is still notified.
			if (rows != null)
			{
				setRows(rows);
			}
			context.notifyQueryComplete();
		}
	}
}
