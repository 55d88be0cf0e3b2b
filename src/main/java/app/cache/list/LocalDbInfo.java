/*
 * Keeps settings for each local SQLite database in memory and persists them to one text file named
 * after the server base URL. The settings are a password string, a default sync value, keyed sync
 * rules and per-table version numbers. The public constructor loads that file. The setters and
 * rule methods change only the in-memory map, and nothing reaches disk until save is called, which
 * rewrites the whole file or deletes it when no records remain. The protected constructor instead
 * builds records from colon-separated key rows and saves them at once. Each record is one line,
 * parsed by DbRecord.parse and produced by DbRecord.write.
 */
package app.cache.list;

import app.device.CryptoHelper;
import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalDbInfo {
	
	/**
	 * Filled by load, by the row constructor, or lazily by recordFor.
	 */
	private HashMap<String,DbRecord> records = new HashMap<String,DbRecord>();  //  name -> DbRecord mappings
	
	/**
	 * A missing or unreadable file leaves the map empty rather than failing construction.
	 */
	public LocalDbInfo(ClientSession context) {
		load(context);
	}

	/**
	 * Creates and registers an empty record when none exists, so even getPassword adds an entry
	 * that a later save will write; a new record has an empty password and default sync.
	 */
	private DbRecord recordFor(String name) {
		DbRecord result = records.get(name);
		if (result == null) {
			result = new DbRecord(name);
			records.put(name, result);
		}
		return result;
	}

	/**
	 * Deletes the file as well, so a later load starts empty instead of restoring old records.
	 */
	public void reset() {
		records.clear();
		File f = metaFile();
		if (f.exists())
			f.delete();
	}

	/**
	 * Returns "" for a database never set, and registers that database as a side effect.
	 */
	public String getPassword(String dbName) {
		DbRecord info = recordFor(dbName);
		return info.password;
	}
	
	public void setPassword(String dbName, String password) {
		DbRecord info = recordFor(dbName);
		info.password = password;
	}
	
	/**
	 * Replaces rather than merges the versions; text is "table version" pairs separated by commas,
	 * e.g. "orders 3,items 7".
	 */
	public void setTableVersions(String dbName, String text) {
		DbRecord info = recordFor(dbName);
		info.parseTableVersions(text);
	}

	public void setDefaultSync(String dbName, String syncValue) {
		DbRecord info = recordFor(dbName);
		info.defaultSync = syncValue;
	}

	/**
	 * Returns null when no record exists for dbName, and an empty array when the record has no
	 * versions; the order follows HashMap iteration and is unspecified.
	 */
	public TableVersion[] getTableVersions(String dbName) {
		// get set of TableVersions for the specified db
		TableVersion[] result = null;
		DbRecord rec = records.get(dbName);
		if (rec != null) {
			result = new TableVersion[rec.tableVersions.size()];
			int i = 0;
			for (Map.Entry<String, Integer> me : rec.tableVersions.entrySet()) {
				result[i] = new TableVersion(me.getKey(), me.getValue()); 
				i++;
			}
		}
		return result;
	}

	/**
	 * Produces the comma form that setTableVersions parses, e.g. {orders=3, items=7} gives "orders
	 * 3,items 7" in map order; returns null rather than "" when there are no versions.
	 */
	public String formatTableVersions(String dbName) {
		String result = null;
		TableVersion[] info = getTableVersions(dbName);
		if (info != null && info.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < info.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(info[i].tableName);
				sb.append(' ');
				sb.append(info[i].version);
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Builds records from rows like "KIND+db[+column+value]:text". Rows that do not split into
	 * exactly two colon parts, or whose key has fewer than two '+' parts, are skipped. The file is
	 * not read first, and it is overwritten only if at least one record was built.
	 */
	protected LocalDbInfo(String[] rows, ClientSession context) {
		String[] cols = new String[2];
		for (int irow = 0; irow < rows.length; irow++) {
			if (StringUtils.splitIntoArray(rows[irow], ':', cols) != cols.length)
				continue;
			String[] itemParts = StringUtils.splitByChar(cols[0], '+');
			if (itemParts.length < 2)
				continue;
			
			// The second '+' part is the database name; the record is created even when the kind
			// is not recognised.
			DbRecord rec = recordFor(itemParts[1]);
			if ("LOCALDB_ENCPWD".equals(itemParts[0]))
				rec.password = cols[1];
			else if ("DBSYNC".equals(itemParts[0])) {
				// Example: "DBSYNC+db+col+42:A" adds a rule for column col and value 42 with
				// target A, while "DBSYNC+db:B", or any part count other than four, sets the
				// default sync to B.
				if (itemParts.length == 4)
					rec.syncRules.add(new SyncRule(itemParts[2], itemParts[3], cols[1]));
				else
					rec.defaultSync = cols[1];
			} else if ("TABLE_VERS".equals(itemParts[0]))
				rec.parseTableVersions(cols[1]);
		}
		if (records.size() > 0)
			save(context);
	}
	
	/**
	 * The path is the base URL string with the file name appended directly, with no separator
	 * added.
	 */
	private File metaFile() {
		return new File(Services.serverUrl.getBaseUrl() + "LocalDbInfo.txt");
	}
	
	/**
	 * Returns null for an unknown database; otherwise it returns the default, or the target of the
	 * first rule in list order whose column and value match exactly. Example: default "A" and rule
	 * (col, 42 to "B") give "B" for ("col","42") and "A" for ("col","43").
	 */
	public String getSyncValue(String dbName, String column, String keyValue) {
		String result = null;
		DbRecord info = records.get(dbName);
		if (info != null) {
			result = info.defaultSync;
			for (SyncRule rule : info.syncRules) {
				if (rule.matches(column, keyValue)) {
					result = rule.target;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Each non-empty line becomes one record; lines parse rejects are skipped, and a repeated name
	 * replaces the earlier record. An exception stops reading, keeps the records read so far, and
	 * is traced only if a tracer exists.
	 */
	private void load(ClientSession context) {
		File f = metaFile();
		if (!f.exists())
			return;
		BufferedReader br = null;
		try {
			String k = CryptoHelper.getSecretKey();
			br = new BufferedReader(new FileReader(f));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() > 0) {
					DbRecord rec = DbRecord.parse(line, k);
					if (rec != null)
						records.put(rec.name, rec);
				}
			}
		} catch (Exception ex) {
			if (context.tracer != null)
				context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading SQLite database meta-info.  %s", ex.toString());
		} finally {
		    if (br != null) {
		        try {
		            br.close();
		        } catch (Exception ioe) {
		            ioe.printStackTrace();
		        }
		    }
		}
	}

	/**
	 * Updates the target of the first rule with the same key name and value, otherwise appends, so
	 * a pair normally appears once; a null name or value never matches and always appends.
	 */
	public void putSyncRule(String dbName, String keyName, String keyValue, String target) {
		DbRecord info = recordFor(dbName);
		boolean done = false;
		for (SyncRule rule : info.syncRules) {
			if (rule.matches(keyName, keyValue)) {
				done = true;
				rule.target = target;
				break;
			}
		}
		if (!done)
			info.syncRules.add(new SyncRule(keyName, keyValue, target));
	}

	/**
	 * regexKey is a Java regular expression that must match the whole key name; rules with a null
	 * key name are kept, and an unknown database is ignored.
	 */
	public void removeSyncRules(String dbName, String regexKey) {
		DbRecord info = records.get(dbName);
		if (info != null) {
			for (Iterator<SyncRule> iter = info.syncRules.iterator(); iter.hasNext();) {
				SyncRule rule = iter.next();
				if (rule.keyName != null && rule.keyName.matches(regexKey))
					iter.remove();
			}
		}
	}

	/**
	 * Clears only the sync settings; the password and table versions stay.
	 */
	public void clearRecord(String dbName) {
		DbRecord info = records.get(dbName);
		if (info != null) {
			info.defaultSync = "";
			info.syncRules.clear();
		}
	}

	/**
	 * Writes one line per record with append disabled, so the old content is replaced; an empty
	 * map deletes the file instead. Errors are traced and not thrown.
	 */
	public void save(ClientSession context) {
		File f = metaFile();
		
		if (records.size() > 0) {
			BufferedWriter bw = null;
			try {
				String k = CryptoHelper.getSecretKey();
				bw = new BufferedWriter(new FileWriter(f, false));
				for (Map.Entry<String, DbRecord> me : records.entrySet()) {
					me.getValue().write(bw, k);
					bw.newLine();
				}
			} catch (Exception ex) {
				context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error saving SQLite database meta-info.  %s", ex.toString());
			} finally {
			    if (bw != null) {
			        try {
			        	bw.close();
			        } catch (Exception ioe) {
			        	ioe.printStackTrace();
			        }
			    }
			}
		} else {
			f.delete();
		}
	}

	
	/**
	 * One database's settings; write emits the fields in the same order parse reads them.
	 */
	private static final class DbRecord {
		private String name;
		private String password = "";
		private String defaultSync = "";
		private ArrayList<SyncRule> syncRules = new ArrayList<SyncRule>();
		private HashMap<String,Integer> tableVersions = new HashMap<String,Integer>();
		
		DbRecord(String name) {
			this.name = name;
		}
		
		/**
		 * Accepts only a line that splits into exactly five char-29 fields with a non-empty name,
		 * and returns null otherwise. Empty fields keep the defaults. Rule rows whose third column
		 * is null are skipped, and version rows with a non-numeric number are dropped.
		 */
		private static DbRecord parse(String line, String secretKey) {
			DbRecord rec = null;
			String fields[] = new String[5];
			if (StringUtils.splitIntoArray(line, (char)29, fields) == fields.length && fields[0].length() > 0) {
				rec = new DbRecord(fields[0]);
				if (fields[1].length() > 0)
					rec.password = fields[1];
				if (fields[2].length() > 0)
					rec.defaultSync = fields[2];
				if (fields[3].length() > 0) {
					String[][] rows = splitRows(fields[3], 3);
					for (int i = 0; i < rows.length; i++) {
						if (rows[i][2] != null)
							rec.syncRules.add(new SyncRule(rows[i]));
					}
				}
				if (fields[4].length() > 0) {
					String[][] rows = splitRows(fields[4], 2);
					for (int i = 0; i < rows.length; i++) {
						if (rows[i][0] != null && rows[i][1] != null) {
							try {
								int verNum = Integer.parseInt(rows[i][1]);
								rec.tableVersions.put(rows[i][0], verNum);
							} catch (Exception ex) {
							}
						}
					}
				}
			}
			return rec;
		}
		
		/**
		 * Splits on char 30 into rows, then each row on char 31 into a new array of width columns.
		 */
		private static String[][] splitRows(String rows, int width) {
			String[] list = StringUtils.splitByChar(rows, (char)30);
			String[][] result = new String[list.length][];
			for (int i = 0; i < list.length; i++) {
				result[i] = new String[width];
				StringUtils.splitIntoArray(list[i], (char)31, result[i]);
			}
			return result;
		}
		
		/**
		 * Tokens that do not split into exactly two space-separated parts, or whose second part is
		 * not an integer, are skipped; e.g. "orders 3,items x" keeps only orders=3.
		 */
		private void parseTableVersions(String text) {
			this.tableVersions.clear();
			String[] tokens = StringUtils.splitByChar(text, ',');
			String[] parts = new String[2];
			for (int i = 0; i < tokens.length; i++) {
				// expecting each token in the form <table> <version_number>
				if (StringUtils.splitIntoArray(tokens[i], ' ', parts) == parts.length) {
					try {
						int version = Integer.parseInt(parts[1]);
						this.tableVersions.put(parts[0], version);
					} catch (Exception ex) {
					}
				}
			}
		}
		
		/**
		 * Fields are separated by char 29. Each rule is key name, key value and target joined by
		 * char 31 and ended by char 30, with null parts written as "". Version entries use the
		 * same row and column characters, and save adds the line break.
		 */
		private void write(BufferedWriter bw, String secretKey) throws IOException {
			bw.write(name);
			bw.write((char)29);
			bw.write(password);
			bw.write((char)29);
			bw.write(defaultSync);
			bw.write((char)29);
			for (SyncRule rule : syncRules) {
				bw.write((rule.keyName == null ? "" : rule.keyName));
				bw.write((char)31);
				bw.write((rule.keyValue == null ? "" : rule.keyValue));
				bw.write((char)31);
				bw.write((rule.target == null ? "" : rule.target));
				bw.write((char)30);
			}
			bw.write((char)29);
			for (Map.Entry<String,Integer> me : tableVersions.entrySet()) {
				bw.write(me.getKey());
				bw.write((char)31);
				bw.write(me.getValue().toString());
				bw.write((char)30);
			}
		}
	}
	
	/**
	 * Maps one exact column and value pair to a sync target.
	 */
	public static class SyncRule {
		private String keyName;
		private String keyValue;
		private String target;
		
		private SyncRule(String keyName, String keyValue, String target) {
			this.keyName = keyName;
			this.keyValue = keyValue;
			this.target = target;
		}
		
		/**
		 * Requires exact, case-sensitive equality of both parts; null fields never match.
		 */
		private boolean matches(String colName, String value) {
			return (this.keyName != null && this.keyName.equals(colName) && this.keyValue != null && this.keyValue.equals(value));
		}
		
		/**
		 * Takes the first three entries of a row from splitRows.
		 */
		private SyncRule(String[] fields) {
			this(fields[0], fields[1], fields[2]);
		}
	}
	
	/**
	 * Read-only pair of a table name and version, returned by getTableVersions.
	 */
	public static class TableVersion {
		private String tableName;
		private int version;
		
		private TableVersion(String tableName, int version) {
			this.tableName = tableName;
			this.version = version;
		}

		public String getTableName() {
			return tableName;
		}
		
		public int getVersion() {
			return version;
		}
	}
}
