/*
 * Caches table definitions on disk as repeated groups of three lines: table name, size and column
 * definition text. The constructor loads the file named at construction, found under the server
 * base path, into the tables list. Callers in the package edit that list through addTable and
 * clear, then call save to rewrite the file in the same layout.
 */
package app.cache.list;

import app.util.Services;
import app.util.StringUtils;
import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public final class SchemaCache {
	//
	// Class Members
	//
	private ArrayList<TableDef> tables;
	private String fileName = "";

	//
	// Constructors
	//
	public SchemaCache(String inFileName) {
		fileName = inFileName;
		load();
	}

	private void addTableFromLines(String tableName, String sizeString, String defString) {
		// A group is kept only when all three lines exist and the size is a digit string; a
		// truncated last group, such as a name with no lines after it, is dropped.
		if (tableName != null && sizeString != null && defString != null && sizeString.length() > 0 && StringUtils.isDigits(sizeString)) {
			tables.add(new TableDef(tableName, Integer.parseInt(sizeString), defString));
		}
	}

	private File getFile() {
		return new File(Services.serverUrl.getBaseUrl() + fileName);
	}

	private void load() {

		tables = new ArrayList<TableDef>();

		if (getFile().exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(getFile()));

				String tableName, sizeString, defString;
				// If the first line is all numeric, skip past it.
				
				tableName = br.readLine();
				if (tableName != null) {
					// Only the very first line is tested as an all-digit leading count; later
					// groups are read strictly in threes.
					if (StringUtils.isDigits(tableName)) {
						tableName = br.readLine();
					}
					
					sizeString = br.readLine();
					defString = br.readLine();
					
					addTableFromLines(tableName, sizeString, defString);
							
					while ((tableName = br.readLine()) != null) {
						sizeString = br.readLine();
						defString = br.readLine();
						
						addTableFromLines(tableName, sizeString, defString);
					}
				}
			} catch (Exception ex) {
				// Tables read before a failure stay in the list; groups after it are not loaded.
				AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading DBSchema cached data.  %s", ex.toString());
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	public void delete() {
		getFile().delete();
	}

	protected TableDef[] getTables() {
		// Returns a new array, so changing its slots does not alter the cached list.
		TableDef[] result = new TableDef[tables.size()];
		tables.toArray(result);
		return result;
	}

	public String getFileName() {
		return fileName;
	}
	
	protected void save() {
		BufferedWriter bw = null;

		try {
			// Written without the optional leading count line, which load accepts either way.
			bw = new BufferedWriter(new FileWriter(getFile(), false));
			for(TableDef tableDef : tables) {
				//Each name, size, and def is separated by a newline
				bw.write(tableDef.getName());
				bw.newLine();
				bw.write(Integer.toString(tableDef.getSize()));
				bw.newLine();
				bw.write(tableDef.getDefinition());
				bw.newLine();
			}
		} catch (Exception ex) {
			AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing DBSchema cached data.  %s", ex.toString());
		} finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	protected void addTable(TableDef inTableDef) {
		tables.add(inTableDef);
	}

	protected void clear() {
		tables.clear();
	}
}
