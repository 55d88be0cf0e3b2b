/*
 * Keeps a map from schema name to SchemaCache, seeded from a plain text list of names stored next
 * to the server base URL. Construction reads that list and adds a SchemaCache for each name to the
 * static map, which every instance and the static toggleSchema share. addEntry and getEntries pass
 * tables to and from the per-schema object. resetSchema saves one schema and then rewrites the
 * name list, while flushSchema only clears one in memory. File errors are traced through the
 * session when one is present and are otherwise ignored.
 */
package app.cache.list;

import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

public final class DbSchemaCache
{
    /**
     * Static, so schemas loaded or added by one instance are visible to all others; the
     * constructor adds to it without clearing, replacing any entry whose name appears in the file
     * again.
     */
    private static HashMap<String, SchemaCache> schemas;
    private ClientSession context;
    
    static {
        schemas = (HashMap)new HashMap<String, SchemaCache>();
    }
    
    public DbSchemaCache(final ClientSession context) {
        this.context = context;
        this.loadSchemas();
    }
    
    /**
     * The file name is appended to the base URL string as is, with no separator inserted between
     * them.
     */
    private File cacheFile() {
        return new File(String.valueOf(Services.serverUrl.getBaseUrl()) + "DBSchemaList.txt");
    }
    
    private void loadSchemas() {
        // Names are gathered here first and are put into the map only after the reader is closed,
        // so names read before a failure are still registered.
        final ArrayList<String> list = new ArrayList<String>();
        final File cacheFile = this.cacheFile();
        if (!cacheFile.exists()) {
            if (this.context != null) {
                this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "No cached data for DBSchema .  %s", cacheFile.getAbsolutePath());
            }
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(this.cacheFile()));
            String line = reader.readLine();
            if (line != null) {
                // a numeric first line is not taken as a schema name
                if (line.length() > 0 && !StringUtils.isDigits(line)) {
                    list.add(line);
                }
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Blank lines are skipped, and later lines are kept even if they are digits,
                    // unlike the first line.
                    if (line.length() > 0) {
                        list.add(line);
                    }
                }
            }
        }
        catch (Exception ex) {
            if (this.context != null) {
                this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading ScriptList cached data.  %s", ex.toString());
            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception closeEx) {}
            }
        }
        for (final String key : list) {
            DbSchemaCache.schemas.put(key, new SchemaCache(key));
        }
    }
    
    private void saveSchemas() {
        BufferedWriter writer = null;
        try {
            // Opens without append, so each save replaces the whole list with the names now in the
            // map. Names are written one per line in the map's unordered iteration order and come
            // from each SchemaCache's getFileName rather than from the map key.
            writer = new BufferedWriter(new FileWriter(this.cacheFile(), false));
            for (final SchemaCache schemaCache : DbSchemaCache.schemas.values()) {
                writer.write(schemaCache.getFileName());
                writer.newLine();
            }
        }
        catch (Exception ex) {
            if (this.context != null) {
                this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing DBSchema cached data.  %s", ex.toString());
            }
        }
        finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch (Exception closeEx) {}
            }
        }
    }
    
    /**
     * Toggles a schema: a known one is removed and has delete and clear called on it, an
     * unknown one is added empty. The name list file is not rewritten.
     */
    public static void toggleSchema(final String s) {
        final SchemaCache schemaCache = DbSchemaCache.schemas.remove(s);
        if (schemaCache != null) {
            schemaCache.delete();
            schemaCache.clear();
        }
        else {
            final SchemaCache value = new SchemaCache(s);
            DbSchemaCache.schemas.put(s, value);
        }
    }
    
    /**
     * Creates and registers an empty SchemaCache for an unknown name before adding the table, so
     * the first table for a new schema also makes the schema known.
     */
    public void addEntry(final String s, final TableDef httpDataSourceProvider) {
        SchemaCache value;
        if ((value = DbSchemaCache.schemas.get(s)) == null) {
            value = new SchemaCache(s);
            DbSchemaCache.schemas.put(s, value);
        }
        value.addTable(httpDataSourceProvider);
    }
    
    /**
     * Returns null, not an empty array, when the schema name is not in the map.
     */
    public TableDef[] getEntries(final String s) {
        final SchemaCache schemaCache = DbSchemaCache.schemas.get(s);
        if (schemaCache != null) {
            return schemaCache.getTables();
        }
        return null;
    }
    
    /**
     * Saves the named schema and then rewrites the name list; an unknown name does nothing and
     * writes no file.
     */
    public void resetSchema(final String s) {
        final SchemaCache schemaCache = DbSchemaCache.schemas.get(s);
        if (schemaCache != null) {
            schemaCache.save();
            this.saveSchemas();
        }
    }
    
    /**
     * Clears the schema in memory but keeps it in the map and leaves both files alone.
     */
    public void flushSchema(final String s) {
        final SchemaCache schemaCache = DbSchemaCache.schemas.get(s);
        if (schemaCache != null) {
            schemaCache.clear();
        }
    }
}
