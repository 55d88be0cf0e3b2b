/*
 * Describes one cached table: its name, its size and a comma-separated definition that is turned
 * into typed column descriptions on first request.
 */
package app.cache.list;

import app.util.StringUtils;

import java.util.ArrayList;

public class TableDef {

	private String name;
	private int size;
	private String definition;
	private ColumnDef[] columns;
	
	public TableDef(String name, int size, String definition) {
		this.name = name;
		this.size = size;
		this.definition = definition;
		
		columns = null;
	}
	
	public ColumnDef[] getColumns() {
		// Parsed once and then cached; a null or empty definition gives an empty array.
		if (columns == null) {
			if (definition == null || definition.length() == 0) {
				columns = new ColumnDef[0];
			} else {
				ArrayList<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
				String[] parts = StringUtils.splitByChar(definition, ',');
				// Parts are read as name,type pairs, and a trailing unpaired part is ignored. For
				// example, "id,Integer,title,Text,extra" yields id as Integer and title as
				// VarChar.
				for (int i = 0; i < parts.length - 1; i = i + 2) {
					columnDefs.add(new ColumnDef(parts[i], ColumnType.fromName(parts[i + 1])));
				}
				
				columns = new ColumnDef[columnDefs.size()];
				columnDefs.toArray(columns);
			}
		}
		
		return columns;
	}
	
	protected String getDefinition() {
		return definition;
	}
	
	public String getName() {
		return name;
	}
	
	public int getSize() {
		return size;
	}
	
	public static class ColumnDef {
		private String name;
		private ColumnType type;
		
		public String getName() {
			return name;
		}
		
		public ColumnType getType() {
			return type;
		}
		
		private ColumnDef(String name, ColumnType type) {
			this.name = name;
			this.type = type;
		}
	}

	public static enum ColumnType {
		Char,
		VarChar,
		Integer,
		Bit,
		Decimal,
		DateTime;
		
		public static ColumnType fromName(String name) {
			// Names must match a constant exactly, including case; anything else, null included,
			// becomes VarChar.
			ColumnType result = ColumnType.VarChar;
			
			for (int i = 0; i < ColumnType.values().length; i++) {
				if (ColumnType.values()[i].name().equals(name)) {
					result = ColumnType.values()[i];
					break;
				}
			}
			
			return result;
		}
	}
}
