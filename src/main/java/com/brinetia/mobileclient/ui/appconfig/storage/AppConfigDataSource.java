/*
 * Keeps app configuration in a local SQLite database and turns it back into setting controls for
 * the UI. Item definitions and values are first buffered in memory through addConfigItem,
 * addConfigValue or saveUserOverrides. They reach the ConfigItems and ConfigValues tables only
 * when the matching save method flushes the buffer in one transaction and then clears it. On the
 * read side, getConfigControls selects the visible items and asks getConfigValue for each value,
 * which weighs override rows, falls back to the item default and evaluates the result as a
 * formula. Version rows in ConfigValuesVersion let callers decide whether stored data must be
 * rebuilt, and every public method opens and closes the single shared database handle itself.
 */
package com.brinetia.mobileclient.ui.appconfig.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.formula.Value;
import app.cache.list.SessionTracer;
import app.login.ClientSession;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.models.ColorSetting;
import com.brinetia.mobileclient.ui.appconfig.models.ConfigItem;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownOption;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownSetting;
import com.brinetia.mobileclient.ui.appconfig.models.FontSetting;
import com.brinetia.mobileclient.ui.appconfig.models.SliderSetting;
import com.brinetia.mobileclient.ui.appconfig.models.SwitchSetting;
import com.brinetia.mobileclient.ui.appconfig.models.TextSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method works on the same database field and the same buffers. A save method must therefore
 * follow the add calls whose data it should write, and a buffer holds only what was added since
 * the last save emptied it.
 */
public class AppConfigDataSource {
    /**
     * getConfigControls compares each enum constant's toString() with the ControlType text of a
     * row, so the constant names must match the stored strings exactly, case included.
     * RepositorySelector has no branch there, so rows of that type, and rows whose type matches no
     * constant, produce no control.
     */
    private enum ControlType {
        Switch,
        Slider,
        ColorPicker,
		Text,
		RepositorySelector,
        FontSelector,
        Dropdown
    }

    /**
     * openDatabase sets this field and closeDatabase sets it back to null. getConfigValue checks
     * for null to tell whether a caller already holds the database open, in which case it must not
     * close it.
     */
    private SQLiteDatabase database;
    Context context;
    ConfigDatabaseHelper contextDbHelper =  new ConfigDatabaseHelper(context);

	/**
	 * These fragments carry their own surrounding spaces, so queries are built by plain appending
	 * with no extra separators.
	 */
	private String fromClause = " FROM ";
    private String whereClause = " WHERE ";
	private String andClause = " AND ";
	private String deleteKeyword = "DELETE ";
    private String equalsOperator = " = ";
    private String quoteMark = "'";
    /**
     * ConfigItems rows under this AppID are shared by all apps. getConfigControls returns them
     * next to the requested app's rows, and getDefaultValue accepts them whatever the environment
     * or promo level.
     */
    private String globalElementsAppId = "*GlobalElements";
	/**
	 * Global values use this AppID both in ConfigItems and ConfigValues. getConfigValue reads rows
	 * stored under it for every app, and needNewGlobalValues keeps its version under the same id.
	 */
	private String globalValuesAppId = "*GlobalValues";
    private String orOperator = " OR ";
    /**
     * Stays null until the first addConfigItem call. saveConfigItems empties it after each save
     * attempt, whether the save succeeded or not.
     */
    private List<ConfigItemData> configItems = null;
    /**
     * Filled by addConfigValue and saveUserOverrides, and emptied by saveConfigValues or
     * saveOverrides. removeDuplicateOverrides reads it without clearing it, so saveOverrides still
     * sees the same entries afterwards.
     */
    private List<ConfigValueData> configValues = null;
    /**
     * Rebuilt as a new list on every getConfigControls call and returned directly. A caller
     * holding an earlier result keeps its old list.
     */
    private List<ConfigItem> configControls;

    /**
     * Built from AppMain.context when the instance is created. Each openDatabase call borrows a
     * writable database from this helper.
     */
    private ConfigDatabaseHelper appDbHelper = new ConfigDatabaseHelper(AppMain.context);

    /**
     * Nearly every public method calls this and then closeDatabase in a finally block. Because of
     * that, a handle seldom outlives one operation.
     */
    public void openDatabase() {
        logMessage("Opening  DB : "+ appDbHelper.getDatabaseName(), null);
        database = appDbHelper.getWritableDatabase();
        logMessage("DB Opened Successfully : " + database.isOpen(), null);
    }
	
	/**
	 * The field is cleared after the helper closes. getConfigValue can then see that nothing is
	 * open and open the database itself.
	 */
	public void closeDatabase() {
		appDbHelper.close();
        database = null;
		logMessage("Closing   DB : "+ appDbHelper.getDatabaseName(),null);       
	}

    /**
     * Writes every buffered item in one transaction. INSERT OR REPLACE overwrites a row whose key
     * already exists instead of failing. A null or empty buffer means nothing is opened or
     * written. appId is used only in log text, so the rows keep the AppID that was given to
     * addConfigItem.
     */
    public void saveConfigItems(String appId) {
        if (configItems != null && configItems.size() > 0) {
            logMessage(" Saving Config Items for App *** " + appId, null);
            // The column order here sets placeholder positions 1 to 21, which the bind calls below
            // follow by index. A column added or moved must change the VALUES count and every
            // later bind index together.
            StringBuffer insertClause = new StringBuffer(" INSERT OR REPLACE INTO ");
            insertClause.append("ConfigItems");
            insertClause.append("(");
            insertClause.append("ConfigID");
            insertClause.append(",");
            insertClause.append("Description");
            insertClause.append(",");
            insertClause.append("HelpText");
            insertClause.append(",");
            insertClause.append("Environment");
            insertClause.append(",");
            insertClause.append("EnvSpecific");
            insertClause.append(",");
            insertClause.append("AppID");
            insertClause.append(",");
            insertClause.append("ControlType");
            insertClause.append(",");
            insertClause.append("CategoryName");
            insertClause.append(",");
            insertClause.append("CategorySequence");
            insertClause.append(",");
            insertClause.append("ItemSequence");
            insertClause.append(",");
            insertClause.append("MinValue");
            insertClause.append(",");
            insertClause.append("MaxValue");
            insertClause.append(",");
            insertClause.append("Increment");
            insertClause.append(",");
            insertClause.append("DefaultValue");
            insertClause.append(",");
            insertClause.append("AccessLevel");
            insertClause.append(",");
            insertClause.append("AppVersion");
            insertClause.append(",");
            insertClause.append("UserConfigurable");
            insertClause.append(",");
            insertClause.append("OnText");
            insertClause.append(",");
            insertClause.append("OffText");
            insertClause.append(",");
            insertClause.append("PromoLevel");
            insertClause.append(",");
            insertClause.append("Options");
            insertClause.append(")");
            insertClause.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            try {
                openDatabase();
                // The statement is compiled once and bound again for each item. Each new set of
                // bindings replaces the previous item's values before execute.
                SQLiteStatement insertStmt = database.compileStatement(insertClause.toString());
                database.beginTransaction();
                    for (ConfigItemData configItem : configItems) {
                        // Android's bindString throws IllegalArgumentException for a null
                        // argument. One item with a null text field therefore aborts the loop, and
                        // the catch below then leaves the transaction unmarked, so it rolls back.
                        insertStmt.bindString(1, configItem.getConfigId());
                        insertStmt.bindString(2, configItem.getDescription());
                        insertStmt.bindString(3, configItem.getHelpText());
                        insertStmt.bindString(4, configItem.getEnvironment());
                        // Booleans are stored as 1 or 0. getConfigControls filters on
                        // UserConfigurable = '1' and enables a control when EnvSpecific reads back
                        // as 1.
                        insertStmt.bindLong(5, configItem.isEnvSpecific() ? 1: 0);
                        insertStmt.bindString(6, configItem.getAppId());
                        insertStmt.bindString(7, configItem.getControlType());
                        insertStmt.bindString(8, configItem.getCategoryName());
                        insertStmt.bindString(9, configItem.getCategorySequence());
                        insertStmt.bindLong(10, configItem.getItemSequence());
                        insertStmt.bindLong(11, configItem.getMinValue());
                        insertStmt.bindLong(12, configItem.getMaxValue());
                        insertStmt.bindLong(13, configItem.getIncrement());
                        insertStmt.bindString(14, configItem.getDefaultValue());
                        insertStmt.bindString(15, configItem.getAccessLevel());
                        // AppVersion is stored as a real number. getConfigControls matches it
                        // exactly against String.valueOf of its double argument.
                        insertStmt.bindDouble(16, configItem.getAppVersion());
                        insertStmt.bindLong(17,configItem.isUserConfigurable() ?  1 : 0);
                        insertStmt.bindString(18,configItem.getOnText());
                        insertStmt.bindString(19,configItem.getOffText());
                        insertStmt.bindString(20,configItem.getPromoLevel());
                        insertStmt.bindString(21,configItem.getOptions());
                        insertStmt.execute();
                        logMessage(insertClause.toString() + configItem.toString(), null);
                    }
                    // Without this mark, endTransaction in the finally block rolls back every
                    // insert made in this call.
                    database.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                logMessage("Failed to Save Config Items  for App " + appId, e);
            }
            finally
            {
                // The buffer is cleared whether the save succeeded or not, so items from a failed
                // save are not retried by a later call.
                configItems.clear();
                database.endTransaction();
                closeDatabase();
            }
        }
    }
		  

    /**
     * Only builds a ConfigItemData and buffers it, so nothing reaches the database until
     * saveConfigItems runs. Both the int promoLevel and the String promoLevelId go into the data
     * object.
     */
    public void addConfigItem(String configId, String controlType, String helpText, String description, boolean isEnvSpecific, String environment, String appId, String category, String categorySequence, String accessLevel, int itemSequence, int minValue, int maxValue, int increment, int promoLevel, String defaultValue, double appVersion, String onText, String offText, boolean isUserConfigurable, String promoLevelId, String options )
    {
        if (configItems == null)
            configItems = new ArrayList<>();

        ConfigItemData configItem = new ConfigItemData(configId, controlType, helpText, description, isEnvSpecific, environment, appId, category, categorySequence, accessLevel, itemSequence, minValue, maxValue, increment, promoLevel, defaultValue, appVersion, onText, offText, isUserConfigurable, promoLevelId, options);
        configItems.add(configItem);
    }

	
	/**
	 * Buffers one value row in memory. saveConfigValues writes it later.
	 */
	public void addConfigValue(String orgUnit,  String userId, String configId, String value, String environment,String appId, String overrideUser )
	{
		if (configValues == null)
			configValues = new ArrayList<ConfigValueData>();
		
		ConfigValueData configValue = new ConfigValueData(orgUnit,userId,configId,value,environment, appId, overrideUser);
        configValues.add(configValue);		
	}
	/**
	 * Flushes the value buffer in one transaction, following the same pattern as saveConfigItems.
	 * Nothing happens when the buffer is null or empty, and the buffer is cleared afterwards in
	 * every case.
	 */
	public void saveConfigValues(String appId) {
		if (configValues != null && configValues.size() > 0) {
			logMessage(" Saving Config Values for App *** " + appId, null);
			StringBuffer insertClause = new StringBuffer(" INSERT OR REPLACE INTO ");
			insertClause.append("ConfigValues");
			insertClause.append("(");

			insertClause.append("OrgUnit");
			insertClause.append(",");
			insertClause.append("UserID");
			insertClause.append(",");
			insertClause.append("ConfigID");	
			insertClause.append(",");
			insertClause.append("Value");
			insertClause.append(",");
			insertClause.append("Environment");
			insertClause.append(",");
			insertClause.append("AppID");
			insertClause.append(",");
			insertClause.append("OverrideUser");
			insertClause.append(")");			
			// Seven placeholders, filled by index in the bind calls below. Each bindString index
			// decides which ConfigValueData getter lands in which listed column.
			insertClause.append(" VALUES (?,?,?,?,?,?,?)");
			
			try {
				openDatabase();
				SQLiteStatement insertStmt = database.compileStatement(insertClause.toString());
				database.beginTransaction();
				for (ConfigValueData configValue : configValues) {
					insertStmt.bindString(1, configValue.getConfigId());
					insertStmt.bindString(2, configValue.getAppId());    
					insertStmt.bindString(3, configValue.getUserId());
					insertStmt.bindString(4, configValue.getEnvironment());
					insertStmt.bindString(5,configValue.getOrgUnit() );
					insertStmt.bindString(6,configValue.getValue() );
					// Position 7 matches OverrideUser in the column list and is always empty here.
					// Rows saved by this method are therefore the non-override rows that
					// deleteOldConfigValues removes.
					insertStmt.bindString(7,"" );
					insertStmt.execute();
					logMessage(insertClause.toString() + configValue.toString(), null);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				logMessage("Failed to Save Config Values  for App " + appId, e);
			} finally {
				configValues.clear();
				database.endTransaction();
				closeDatabase();
			}
		}
	}

    /**
     * Only items whose isModified() is true are buffered. For example, with A modified and
     * enabled, B modified but disabled and C unchanged, A is stored with the given environment, B
     * with an empty environment, and C is skipped. An empty Environment matches any environment in
     * getConfigValue, so B's value applies everywhere. The configItems parameter hides the field
     * of the same name.
     */
    public void saveUserOverrides(List<ConfigItem> configItems, String orgUnit, String appId, String environment) {
        try {
                if (configValues == null) {
                    configValues = new ArrayList<ConfigValueData>();
                }
                String configId = "";
                for (int i = 0; i < configItems.size(); i++) {
                    configId = configItems.get(i).getKey();
                    if (configItems.get(i).isModified()) {
                        // isEnabled comes from the EnvSpecific column in getConfigControls. Only
                        // environment-specific settings keep the current environment in their
                        // override.
                        String overrideEnvironment = configItems.get(i).isEnabled() ? environment : "";
                        ConfigValueData configValue = new ConfigValueData(configId, appId, orgUnit, configItems.get(i).getValue(), overrideEnvironment);
                        configValues.add(configValue);
                    }
                }
                // Writing happens in saveOverrides, which also clears the value buffer. Any
                // exception there or in the loop is logged, and no exception leaves this method.
                saveOverrides(orgUnit, appId );

        } catch (Exception e) {
            logMessage("Error Saving User-Overrides for App " + appId, e);
            e.printStackTrace();
        }
    }

	/**
	 * Stores or replaces one version row per AppID. insertWithOnConflict returns -1 on failure,
	 * which is logged, not thrown. The version is kept as text, and needToParseConfigFile later
	 * reads it back with getDouble.
	 */
	public void saveConfigValuesVersion(String appId, String version)
    {
        logMessage("Saving Config Values version for App " + appId, null);
        ContentValues updateValues = new ContentValues();
        updateValues.put("AppID", appId);
        updateValues.put("Version", version);
        try
        {
            openDatabase();
            if (database.insertWithOnConflict("ConfigValuesVersion", null, updateValues, SQLiteDatabase.CONFLICT_REPLACE) == -1)
            {
                logMessage("DB error happened in Inserting Config Value Version for App" + appId, null);
            }
        }
        catch (Exception e)
        {
            logMessage("Error Saving Config Values version for App " + appId, e);
        }
        finally
        {
            closeDatabase();
        }
    }

    /**
     * Lists the controls a user may edit for an app, built from ConfigItems rows of that app or of
     * the global elements. Rows must match the environment, or have an empty one, and must match
     * the app version and promo level exactly. They come back sorted by category and then by item
     * sequence. The category argument takes no part in the query. An empty result returns an empty
     * list, and any exception returns the controls built so far.
     */
    public   List<ConfigItem> getConfigControls( ClientSession session, String appId , String env, double appVersion, String category, String orgUnit, String promoLevel)
    {
		AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations , "AppConfigDataSourceGetting Config Controls  for App " + appId );
		configControls = new ArrayList<>();
		StringBuilder selectSql = new StringBuilder("SELECT ");
		selectSql.append(" * ");
		selectSql.append(fromClause);
		selectSql.append("ConfigItems");
		selectSql.append(whereClause);
		selectSql.append("( ");
		selectSql.append("AppID");
		selectSql.append(equalsOperator);
        selectSql.append("?");
        selectSql.append(orOperator);
		selectSql.append("AppID");
        selectSql.append(equalsOperator);
        selectSql.append(quoteMark);
        selectSql.append(globalElementsAppId);
        selectSql.append(quoteMark);
		selectSql.append(") ");
		selectSql.append(andClause);
		selectSql.append("( ");
        selectSql.append("Environment");
        selectSql.append(equalsOperator);
        selectSql.append("?");
        selectSql.append(orOperator);
        selectSql.append("Environment");
        selectSql.append(" = '' ");
        selectSql.append(") ");
        selectSql.append(andClause);
        selectSql.append("AppVersion");
        selectSql.append(equalsOperator);
        selectSql.append("?");
        selectSql.append(andClause);
        selectSql.append("PromoLevel");
        selectSql.append(equalsOperator);
        selectSql.append("?");
        selectSql.append(andClause);
        selectSql.append("UserConfigurable");
        selectSql.append(" = '1' ORDER BY CategorySequence ASC, ItemSequence ASC");
        // The four values bind in order to the four ? placeholders, which are AppID, Environment,
        // AppVersion and PromoLevel. String.valueOf turns a null argument into the text "null",
        // which then has to match literally.
        String[] selectArgs = {String.valueOf(appId), String.valueOf(env), String.valueOf(appVersion), String.valueOf(promoLevel)};
        Cursor queryCurson = null;
        try
        {
            openDatabase();
            logMessage(selectSql.toString(), null);
            queryCurson  = database.rawQuery(selectSql.toString(), selectArgs);
            // The early return still runs the finally block, so the cursor and the database are
            // closed.
            if (queryCurson.getCount() == 0 ) {
                return configControls;
            }
            logMessage(queryCurson.getCount() + " ConfigItmes found for appID" +appId,null);
            String defaultValue = "";
            ConfigItem item = null;
            while (queryCurson.moveToNext()) {
                item = null;
				// ConfigID, CategoryName, HelpText, Description, OnText, OffText and dropdown
				// option texts go through FormulaParser.evaluateText. ControlType and Options are
				// read as stored.
				String configId =FormulaParser.evaluateText(session, queryCurson.getString(queryCurson.getColumnIndex("ConfigID")));
				// The database is already open here, so getConfigValue reuses the handle and does
				// not close it. Because of this, the loop's cursor stays usable for the next row.
				defaultValue = getConfigValue( session, appId, env, configId, orgUnit, promoLevel );
				String categoryName =FormulaParser.evaluateText(session, queryCurson.getString(queryCurson.getColumnIndex("CategoryName")));
				String controlType =queryCurson.getString(queryCurson.getColumnIndex("ControlType")) ;
				String helpText = FormulaParser.evaluateText(session, queryCurson.getString(queryCurson.getColumnIndex("HelpText")));
				String description = FormulaParser.evaluateText(session, queryCurson.getString(queryCurson.getColumnIndex("Description")));
                String options = queryCurson.getString(queryCurson.getColumnIndex("Options"));
				if (controlType.equals(ControlType.Slider.toString())) {
					int minValue = queryCurson.getInt(queryCurson.getColumnIndex("MinValue"));
					int maxValue =  queryCurson.getInt(queryCurson.getColumnIndex("MaxValue"));
					int increment =  queryCurson.getInt(queryCurson.getColumnIndex("Increment")); 	
                	// The resolved value is parsed as a double and then cut to an int, so "7.9"
                	// gives 7. A value that is not a number throws NumberFormatException. The
                	// outer catch then ends the loop, and only the controls already built are
                	// returned.
                	item = new SliderSetting( configId,helpText,categoryName, minValue,maxValue, (int) Double.parseDouble(defaultValue), increment );
                } else if (controlType.equals(ControlType.Switch.toString())) {
                	String onText =  FormulaParser.evaluateText(session, queryCurson.getString(queryCurson.getColumnIndex("OnText")));
                	String offText =  FormulaParser.evaluateText(session, queryCurson.getString(queryCurson.getColumnIndex("OffText")));
                	// The switch starts on only when the resolved value equals the evaluated
                	// OnText exactly. Any other value, including the OffText, starts it off.
                	item = new SwitchSetting(configId, helpText, categoryName, onText, offText, onText.equals(defaultValue) ); 	
                }  else if (controlType.equals(ControlType.ColorPicker.toString())) {
                	// Only colour values go through StringUtils.trimChar with a double-quote
                	// character before reaching the ColorSetting.
                	defaultValue = StringUtils.trimChar(defaultValue, '\"');
                	item = new ColorSetting(configId, helpText, categoryName, defaultValue);
    			} else if (controlType.equals(ControlType.FontSelector.toString())) {
					item= new FontSetting(configId, helpText, categoryName, defaultValue);
    			} else if (controlType.equals(ControlType.Text.toString())) {
    				item= new TextSetting(configId, helpText, categoryName, defaultValue);
    			}  else if (controlType.equals(ControlType.Dropdown.toString())) {
                    // The option list is built from the raw Options column, and each part of it is
                    // evaluated inside parseDropdownOptions.
                    item= new DropdownSetting(configId, helpText, categoryName, parseDropdownOptions(session,options), defaultValue);
                }
				// Rows whose control type matched no branch leave item null and are skipped, so
				// they never reach the returned list.
				if (item == null)
					continue;
				item.setSummary(description);
				// Only an EnvSpecific value of 1 enables the item. Otherwise the item keeps
				// whatever enabled state its constructor gave it. saveUserOverrides reads this
				// flag to decide whether an override keeps the environment.
				if (queryCurson.getInt(queryCurson.getColumnIndex("EnvSpecific")) == 1 )
					item.setEnabled(true);
				configControls.add(item);
            }
        }
        catch (Exception e)
        {
            logMessage("Error : Getting Config Controls  for App " + appId ,e);
            e.printStackTrace();
        }
        finally
        {
            if (queryCurson != null)
                queryCurson.close();
            closeDatabase();
        }
        return configControls;
    }

    /**
     * Returns null, not an empty map, when there are no controls. The LinkedHashMap keeps keys in
     * first-seen order, which follows the query's sort. Groups are keyed by each item's
     * getCategory().
     */
    public   Map<String,List<ConfigItem>> getConfigControlsByCategory( ClientSession session, String appId , String env, double appVersion, String category , String orgUnit, String promoLevel)
    {
         
    	// getConfigControls never returns null, so the size check below is enough to pick between
    	// null and a map.
    	List<ConfigItem> list =getConfigControls(session, appId,  env,   appVersion,  category ,  orgUnit,  promoLevel);
    	Map<String,List<ConfigItem>> map = null;

    	if (list.size() > 0) {
    		map = new LinkedHashMap<>();
    		for (ConfigItem item : list) {
    			List<ConfigItem> categoryItems; 
    			String categoryName =item.getCategory();
    			if (map.containsKey(categoryName)) {
    				categoryItems = map.get(categoryName);
    			} else {
    				categoryItems = new ArrayList<>();
    			}
    			categoryItems.add(item);
    			// Putting the list again is harmless for an existing key, because it is the same
    			// list object that was just added to.
    			map.put(categoryName, categoryItems);
    		}
    	}
        return map;
    }

    /**
     * Splits the Options text on '~' into entries, then splits each entry on ';', taking the value
     * first and the title second. Both parts go through AppDefinition.unquote and then
     * FormulaParser.evaluateText. For example, "a;Alpha~b;Beta" yields two options, value a with
     * title Alpha and value b with title Beta, in that order.
     */
    private List<DropdownOption> parseDropdownOptions(ClientSession session, String options) {
        List<DropdownOption> optionsList = new ArrayList<DropdownOption>();
        ArrayList<String> resultArray = new ArrayList<>();
        StringUtils.splitIntoList(options,'~',resultArray);
        for(String option : resultArray){
            String [] optionArray = StringUtils.splitByChar(option,';');
            String value = FormulaParser.evaluateText(session, AppDefinition.unquote(optionArray[0]));
            String title = FormulaParser.evaluateText(session, AppDefinition.unquote(optionArray[1]));
            optionsList.add(new DropdownOption(title,value));
        }
        return optionsList;
    }

    /**
     * Returns false only when a stored global-elements version exists and equals the given text
     * exactly. A missing row, a different version or any exception leaves the result true. Unlike
     * needNewGlobalValues, this method deletes nothing.
     */
    public boolean needNewGlobalElements(String version) {

        boolean needToInsert = true;
        try {
            logMessage("Checking to see If we need new  Global Elements ", null);
            openDatabase();

            StringBuilder selectSql = new StringBuilder("SELECT Version");
            selectSql.append(fromClause);
            selectSql.append("ConfigValuesVersion");
            selectSql.append(whereClause);
            selectSql.append("AppID");
            selectSql.append(equalsOperator);
            selectSql.append(quoteMark);
            selectSql.append(globalElementsAppId);
            selectSql.append(quoteMark);
            Cursor versionCursor = database.rawQuery(selectSql.toString(), null);
            // On an empty cursor moveToFirst just returns false. The count check that follows
            // handles that case before any column is read.
            versionCursor.moveToFirst();
            if (versionCursor.getCount() == 0) {
                needToInsert = true;
            } else {
                String storedVersion = versionCursor.getString(versionCursor.getColumnIndex("Version"));
                needToInsert = !storedVersion.equals(version);
            }
            versionCursor.close();
        } catch (Exception ex) {
            logMessage("Error in needNewGlobalElements ", ex);
        } finally {
            closeDatabase();
        }
        return needToInsert;
    }

    /**
     * Removes every ConfigItems row under the global-elements AppID, whatever its environment or
     * version. There is no try/finally, so an exception from execSQL reaches the caller.
     */
    public void deleteGlobalElements(){
        logMessage("Deleting Global Elements from ConfigItems ", null);
        openDatabase();
        String deleteGlbalElementsSql =   "delete from ConfigItems where AppID = '"+globalElementsAppId+"'";
        logMessage(deleteGlbalElementsSql, null);
        database.execSQL(deleteGlbalElementsSql);
        closeDatabase();
    }

    /**
     * Updates the global-elements version row and inserts it only when no row was updated. A first
     * call therefore creates the row, and later calls change it in place.
     */
    public void saveGlobalElementsVersion(String version){
        try{
            ContentValues updateValues = new ContentValues();
            updateValues.put("Version",version);
            String whereClause = "AppID" + "= ?";
            String[] whereArgs = new String[]{globalElementsAppId};
            logMessage("Setting Global Elements version to :" + version, null);
            openDatabase();
            int affectedRows = database.update("ConfigValuesVersion", updateValues,
                    whereClause, whereArgs);
            if (affectedRows <= 0){
                // inserting a new Version
                updateValues.put("AppID",globalElementsAppId);
                database.insertWithOnConflict("ConfigValuesVersion", null,
                        updateValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }catch (Exception e){
            logMessage("Error in setting the global elements version ",e);
        }
        finally {
            closeDatabase();
        }
    }

    /**
     * Flushes the value buffer as override rows. removeDuplicateOverrides runs first, opening and
     * closing the database on its own before this method opens it again. It leaves the buffer
     * untouched, so the same entries are inserted here. The buffer is cleared at the end whether
     * the inserts succeeded or not.
     */
    private void saveOverrides(String appId, String orgUnit  )
    {
        if ( configValues != null  && configValues.size() > 0 ) {
            logMessage(" Saving Overrides for App " + orgUnit +" For User " + appId , null);
            removeDuplicateOverrides( appId,  orgUnit );
            StringBuffer insertClause = new StringBuffer(" INSERT OR REPLACE INTO ");
            insertClause.append("ConfigValues");
            insertClause.append("(");
            insertClause.append("ConfigID");
            insertClause.append(",");
            insertClause.append("UserID");
            insertClause.append(",");
            insertClause.append("AppID");
            insertClause.append(",");
            insertClause.append("Value");
            insertClause.append(",");
            insertClause.append("Environment");
            insertClause.append(",");
            insertClause.append("OverrideUser");
            insertClause.append(",");
            insertClause.append("OrgUnit");
            insertClause.append(")");
            // As in saveConfigValues, the placeholders take their values by index from the bind
            // calls below. The column named at each position receives whatever getter is bound
            // there.
            insertClause.append(" VALUES (?,?,?,?,?,?,?)");

            try {
                openDatabase();
                SQLiteStatement insertStmt = database.compileStatement(insertClause.toString());
                database.beginTransaction();
                for (ConfigValueData configValue : configValues) {
                    insertStmt.bindString(1, configValue.getUserId());
                    insertStmt.bindString(2, configValue.getAppId());
                    insertStmt.bindString(3, configValue.getValue());
                    insertStmt.bindString(4, configValue.getEnvironment());
                    insertStmt.bindString(5, configValue.getOrgUnit());
                    insertStmt.bindString(6, configValue.getAppId());
                    insertStmt.bindString(7, configValue.getConfigId());
                    insertStmt.execute();

                    logMessage(insertClause.toString() + configValue.toString(), null);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                logMessage("Failed to Save Overrides for App " + orgUnit + " For User " + appId, e);
            } finally {
                configValues.clear();
                database.endTransaction();
                closeDatabase();
            }
        }
    }
    /**
     * Compares the stored global-values version with the given number using exact double equality.
     * For example, a stored 3.0 against 3.0 returns false. A stored 3.0 against 3.1 deletes the
     * non-override global values and returns true. A missing row, or an exception, also returns
     * true.
     */
    public boolean needNewGlobalValues( double globalElementsVersion)
    {
    	boolean needToInsert = true;
    	try
        {
    		logMessage("Checking to see If we need new  Global Values ", null);
    		openDatabase();

    		StringBuilder selectSql = new StringBuilder("SELECT Version");
    		selectSql.append(fromClause);
    		selectSql.append("ConfigValuesVersion");
    		selectSql.append(whereClause);
    		selectSql.append("AppID");
    		selectSql.append(equalsOperator);
    		selectSql.append(quoteMark);
    		selectSql.append(globalValuesAppId);
    		selectSql.append(quoteMark);    		
    		Cursor version = database.rawQuery(selectSql.toString(), null);    
    		version.moveToFirst();
    		if (version.getCount() == 0 )
    		{
    			version.close();
    			needToInsert = true;
    		}
    		else
    		{
    			double storedVersion = version.getDouble(version.getColumnIndex("Version"));  
    			version.close();
    			if (storedVersion == globalElementsVersion)
    			{
    				needToInsert = false;
    			} else {
    				// deleteOldConfigValues opens and closes the database itself. The cursor was
    				// closed just before, and the finally block's closeDatabase then runs on an
    				// already cleared handle.
    				deleteOldConfigValues(globalValuesAppId);
    			}
    		}
        }
        catch (Exception ex )
        {
        	logMessage("Error in needNewGlobalValues ", ex);  
        }
    	finally
        {
            closeDatabase();
        }
        return needToInsert;
    }

    
    /**
     * Deletes an app's value rows whose OverrideUser is empty, so rows written by saveOverrides
     * with a non-empty OverrideUser survive. No exception is caught here, so any failure
     * propagates to the caller.
     */
    public void deleteOldConfigValues(String appId) {
        logMessage("Deleting  Old values from ConfigValues ", null);
        openDatabase();
        StringBuilder deleteSql = new StringBuilder(deleteKeyword);
        deleteSql.append(fromClause);
        deleteSql.append("ConfigValues");                        
        deleteSql.append(whereClause);
        deleteSql.append("AppID");
        deleteSql.append(equalsOperator);
        deleteSql.append("?");
        deleteSql.append(andClause);      
        deleteSql.append("OverrideUser");
        deleteSql.append(equalsOperator);
        deleteSql.append("''");
        logMessage(deleteSql.toString(), null);
        database.execSQL(deleteSql.toString(), new Object[]{String.valueOf(appId)});
        closeDatabase();

    }

    /**
     * Removes value rows of the app whose Environment is empty or equals env, and whose
     * OverrideUser equals the third argument. For example, with env "PROD", rows for "PROD" and
     * rows with a blank environment go, while rows for another environment stay. Errors are only
     * logged.
     */
    public void deleteUserOverrides(String appId, String env, String orgUnit) {
        try {
            logMessage("Deleting User Overrides from ConfigValues ", null);
            openDatabase();
            StringBuilder deleteSql = new StringBuilder(deleteKeyword);

            deleteSql.append(fromClause);
            deleteSql.append("ConfigValues");
            deleteSql.append(whereClause);
            deleteSql.append("AppID");
            deleteSql.append(equalsOperator);
            deleteSql.append("?");
            deleteSql.append(andClause);
            deleteSql.append("(");
            deleteSql.append("Environment");
            deleteSql.append(" IS '' OR ");
            deleteSql.append("Environment");
            deleteSql.append(equalsOperator);
            deleteSql.append("?");
            deleteSql.append(")");
            deleteSql.append(andClause);
            deleteSql.append("OverrideUser");
            deleteSql.append(equalsOperator);
            deleteSql.append("?");
            database.execSQL(deleteSql.toString(), new Object[]{String.valueOf(appId), String.valueOf(env), String.valueOf(orgUnit)});

        } catch (Exception ex) {
            logMessage("Error in deleteUserOverrides ", ex);
        } finally {
            closeDatabase();
        }
    }

    /**
     * Maps each global-values ConfigID to a value. The value comes from the first ConfigValues row
     * with that ConfigID from any app, or from the item's DefaultValue when there is none. Values
     * are returned raw, without resolveValue. The result is null when there are no such items or
     * when the query itself fails.
     */
    public Map<String,String> getGlobalConfigurableValues()
    {
    	Map<String,String> globalLocalConfigValuesMap = null;
    	 try
         {
             logMessage("Getting Global Configurable Values ", null);
             openDatabase();

             StringBuilder selectSql = new StringBuilder("SELECT *");
             selectSql.append(fromClause);
             selectSql.append("ConfigItems");
             selectSql.append(whereClause);
             selectSql.append("AppID");
             selectSql.append(equalsOperator);
             selectSql.append(quoteMark);
             selectSql.append(globalValuesAppId);
             selectSql.append(quoteMark);

             StringBuilder valueSql;
             Cursor configItems = database.rawQuery(selectSql.toString(), null);
             Cursor configValues;
             String configId;
             // The map exists only when at least one row was found. With zero rows the loop below
             // never runs, so put is never reached on a null map.
             if (configItems.moveToFirst() )
             {
            	 globalLocalConfigValuesMap = new HashMap<>();
             }
             for (int i = 0; i < configItems.getCount(); i++ )
             {
                 configItems.moveToPosition(i);
                 configId = configItems.getString(configItems.getColumnIndex("ConfigID"));

                 valueSql = new StringBuilder("SELECT ");
                 valueSql.append("Value");
                 valueSql.append(fromClause);
                 valueSql.append("ConfigValues");
                 valueSql.append(whereClause);
                 valueSql.append("ConfigID");
                 valueSql.append(equalsOperator);
                 valueSql.append("?");

                 // This lookup filters on ConfigID alone. With several matching rows, the first
                 // row the cursor returns is the one used.
                 configValues = database.rawQuery(valueSql.toString(), new String[]{String.valueOf(configId)});
                 configValues.moveToFirst();
                 String value;
                 if (configValues.getCount() == 0 )
                 {
                	 value =  configItems.getString(configItems.getColumnIndex("DefaultValue"));
                 }
                 else
                 {
                	 value = configValues.getString(configValues.getColumnIndex("Value"));
                 }

                 configValues.close();
                 globalLocalConfigValuesMap.put(configId, value);
             }
             configItems.close();
         }
         catch (Exception ex )
         {
         	logMessage("Error in getGlobalConfigurableValues ", ex);
         }
         finally
         {
             closeDatabase();
         }
     	
         return globalLocalConfigValuesMap;
    }

    /**
     * Resolves one setting's value for the current user. It gathers candidate rows for the app or
     * the global values where each of the org unit, environment, UserID and OverrideUser columns
     * is empty or matches. One row is used directly, and several are ranked by compareOverrides.
     * An empty result falls back to the item default, and the final text is evaluated by
     * resolveValue. The orgUnit argument is bound for both UserID and OverrideUser.
     */
    public String getConfigValue(ClientSession session, String appId, String env, String configId, String orgUnit, String serviceLevelCode)
	{
		List<ConfigOverrideKey> configOverrideList = new ArrayList<>();
		// The list is built as an ArrayList, which keeps the cast in the comparator below valid.
		// It also fixes the positions that compareOverrides uses when breaking ties.
		List<String> orgUnitList  = new ArrayList<>(session.getCurrentUser().getOrganizationalUnits());		
		boolean needToCloseDB = false;
		// This opens the database only when no caller already has it open. needToCloseDB then
		// makes sure only a handle opened here gets closed. The method has no try/finally, so an
		// exception leaves an opened handle as it is.
		if (database == null) {
			openDatabase();
			needToCloseDB = true;
		}
		List<String> selectArgs = new ArrayList<>();
		StringBuilder selectSql = new StringBuilder("SELECT ");
		selectSql.append("*");
		selectSql.append(fromClause);
		selectSql.append("ConfigValues");
		selectSql.append(whereClause);
		selectSql.append("(");
		selectSql.append("AppID");
		selectSql.append(" = ?");
		selectArgs.add(String.valueOf(appId));
		selectSql.append(" OR ");
		selectSql.append("AppID");
		selectSql.append(" = '");
		selectSql.append(globalValuesAppId);
		selectSql.append("'");
		selectSql.append(")");
		selectSql.append(" AND ");
		selectSql.append("ConfigID");
		selectSql.append(" = ?");
		selectArgs.add(String.valueOf(configId));
		selectSql.append(" AND ");
		selectSql.append("(");
		// Each org unit adds "OrgUnit = ? OR". The trailing "OrgUnit = ''" then closes the group.
		// With units [A, B] the group reads (OrgUnit = ? OR OrgUnit = ? OR OrgUnit = ''), and with
		// no units it is just (OrgUnit = ''). Blank-org rows therefore always qualify.
		if (orgUnitList.size() > 0)
		{
			for (String s : orgUnitList)
			{
				selectSql.append("OrgUnit");
				selectSql.append(" = ?");
				selectArgs.add(String.valueOf(s));
				selectSql.append(" OR ");			
			}
		}
		selectSql.append("OrgUnit");
		selectSql.append(" = '')");
		selectSql.append(" AND ");
		selectSql.append("(");
		selectSql.append("Environment");
		selectSql.append(" = '");
		selectSql.append("' OR ");
		selectSql.append("Environment");
		selectSql.append(" = ?");
		selectArgs.add(String.valueOf(env));
		selectSql.append(" ");
		selectSql.append(")");
		selectSql.append(" AND ");
		selectSql.append("(");
		selectSql.append("UserID");
		selectSql.append(" = '");
		selectSql.append("' OR ");
		selectSql.append("UserID");
		selectSql.append(" = ?");
		// Bind arguments are added in the same order their placeholders appear: app id, config id,
		// each org unit, env, then orgUnit twice.
		selectArgs.add(String.valueOf(orgUnit));
		selectSql.append(")");
		selectSql.append(" AND ");
		selectSql.append("(");
		selectSql.append("OverrideUser");
		selectSql.append(" = '");
		selectSql.append("' OR ");
		selectSql.append("OverrideUser");
		selectSql.append(" = ?");
		selectArgs.add(String.valueOf(orgUnit));
		selectSql.append(")");

        logMessage(selectSql.toString(), null);
        Cursor queryCursor  = database.rawQuery(selectSql.toString(), selectArgs.toArray(new String[0]));
        String value = "";

        if (queryCursor.getCount() > 0 )
        {
            // A single matching row is used as is, with no ranking.
            if (queryCursor.getCount() == 1 )
            {
                queryCursor.moveToNext();
                value = queryCursor.getString(queryCursor.getColumnIndex("Value"));
            } else {
                while (queryCursor.moveToNext()) {
                    // compareOverrides and the configId read below depend on these column-to-field
                    // assignments, so change them together.
                    ConfigOverrideKey confKey = new ConfigOverrideKey();
                    confKey.setConfigId(queryCursor.getString(queryCursor.getColumnIndex("Value")));
                    confKey.setAppId(queryCursor.getString(queryCursor.getColumnIndex("UserID")));
                    // The row's Environment is kept apart from the env parameter, so the
                    // getDefaultValue call below receives the caller's environment.
                    confKey.setEnvironment(queryCursor.getString(queryCursor.getColumnIndex("Environment")));
                    confKey.setOrgUnit(queryCursor.getString(queryCursor.getColumnIndex("OrgUnit")));
                    confKey.setUserId(queryCursor.getString(queryCursor.getColumnIndex("OverrideUser")));
                    configOverrideList.add(confKey);     			
                }
                // Arrays.sort on objects is stable, so rows that compareOverrides ranks equal keep
                // their cursor order. The first element after sorting is the winning value.
                ConfigOverrideKey[] configOverrideKeys = configOverrideList.toArray(new ConfigOverrideKey[configOverrideList.size()]);
                 Arrays.sort(configOverrideKeys, new Comparator<ConfigOverrideKey>() {
                     @Override
                     public int compare(ConfigOverrideKey override1, ConfigOverrideKey override2) {
                         return compareOverrides(override1, override2, (ArrayList<String>) orgUnitList);
                     }
                 });            		 
                if (configOverrideKeys.length > 0 )
                value = configOverrideKeys[0].configId;
                
            }
        }
        queryCursor.close();
        // An empty winning value, including no matching rows at all, falls back to the item's
        // default. serviceLevelCode is passed on as the promo level for that lookup.
        if (StringUtils.isEmpty(value))
        {
            logMessage(String.format("Value is empty for %s . So getting Default Value", configId), null);
            value = getDefaultValue(appId, env, configId, serviceLevelCode);
        }
    	logMessage(String.format(" Value for %s is %s", configId, value), null);
		if (needToCloseDB)
		{
			closeDatabase();
		}
    	// Both stored and default values are evaluated as formulas before being returned.
    	return resolveValue(session, value);
	}
	
	/**
	 * Takes the default from a global-elements item with this ConfigID, whatever its environment
	 * or promo level. Otherwise it takes it from the app's own item only when environment and
	 * promo level both match. The first row wins, and no match gives an empty string. This method
	 * does not open the database, so the caller must already hold it open.
	 */
	private String getDefaultValue(String appId, String env, String configId, String promoLevel )
	{
		StringBuilder selectSql = new StringBuilder("SELECT ");
		selectSql.append("DefaultValue");
		selectSql.append(fromClause);
		selectSql.append("ConfigItems");
		selectSql.append(whereClause);
        selectSql.append("ConfigID" + equalsOperator + "?");
        selectSql.append(andClause);
        selectSql.append("(");
        selectSql.append("AppID"+equalsOperator+quoteMark +  globalElementsAppId+ quoteMark);
        selectSql.append(orOperator);
        selectSql.append("(");
        selectSql.append("AppID"+equalsOperator+"?");
        selectSql.append(andClause);
        selectSql.append("Environment"+equalsOperator+"?");
        selectSql.append(andClause);
        selectSql.append("PromoLevel"+equalsOperator+"?");
        selectSql.append(")");
        selectSql.append(")");
		String[] selectArgs = {String.valueOf(configId), String.valueOf(appId), String.valueOf(env), String.valueOf(promoLevel)};
		
		logMessage(selectSql.toString(), null);
		Cursor queryCurson  = database.rawQuery(selectSql.toString(), selectArgs);			
		String defaultValue = queryCurson.moveToFirst()? queryCurson.getString(queryCurson.getColumnIndex("DefaultValue")):"";
		queryCurson.close();
		return defaultValue;
	}
	
	/**
	 * Parses the text as a formula against the session's app definition. A parse result of 1 gives
	 * an empty string. A result of 0 calculates the formula, then uses its text, or its number cut
	 * to an int so that 12.7 becomes "12". Any other outcome returns the input unchanged.
	 */
	private String resolveValue( ClientSession clientSession, String defaultValue)
	{
		ItemHolder ih = new ItemHolder();
        PageHolder ph = new PageHolder();     
        int result = FormulaParser.parse(clientSession.appDefinition, defaultValue, null, ih);
        if (result == 1)
        {
        	defaultValue = "";
        }
        if (result == 0) 
        {
        	result = ih.item.calculate(clientSession, ph);
            if (result == 0)
            {
            	Value value = ph.page;
            	// type 1 holds text, type 2 holds a number
            	if (value.type == 1) {
            		defaultValue = value.text;
            	} else if (value.type == 2) {
            		defaultValue = String.valueOf((int)value.number);
            	}
            }
        }
        return defaultValue;
	}
	/**
	 * Ranks two candidate overrides for sorting, where a negative result puts override1 first. At
	 * each level, a non-null field beats a null one, checked in order for userId, orgUnit and
	 * configId. Equal or both-null environments tie. Otherwise a null environment ranks last.
	 * Empty strings count as non-null, so only SQL NULLs read through getString are demoted.
	 */
	private int compareOverrides(ConfigOverrideKey override1, ConfigOverrideKey override2, ArrayList<String> orgUnitList) {
        // Note that order is very important in the levels of this comparison.
        if (override1.userId == null) {
            if (override2.userId != null) {
                return 1;
            }
        } else {
            if (override2.userId == null) {
                return -1;
            }
        }
        // This level is reached only when both userId fields are null or both are non-null. The
        // same holds for each later level.
        if (override1.orgUnit == null) {
            if (override2.orgUnit != null) {
                return 1;
            }
        } else {
            if (override2.orgUnit == null) {
                return -1;
            }
        }
        if (override1.configId == null) {
            if (override2.configId != null) {
                return 1;
            }
        } else {
            if (override2.configId == null) {
                return -1;
            }
        }
        // Environments that are equal, or both null, end the comparison with a tie, whatever their
        // position in the list.
        if ((override1.environment != null && override1.environment.equals(override2.environment)) || (override1.environment == null && override2.environment == null)) {
            return 0;
        } else if (override1.environment == null) {
            return 1;
        } else if (override2.environment == null) {
            return -1;
        }



        // Remaining ties are broken by where each environment string sits in orgUnitList, with a
        // lower index ranking first. A string missing from the list gets -1 and so ranks ahead of
        // any listed one. For example, with list [X, Y], "Y" against "Q" compares 1 with -1, so
        // "Q" comes first.
        int override1Index = orgUnitList.indexOf(override1.environment);
        int override2Index = orgUnitList.indexOf(override2.environment);

        if (override1Index == override2Index) {
            return 0;
        } else if (override1Index < override2Index) {
            return -1;
        } else {
            return 1;
        }



    }

    /**
     * Runs one parameterised DELETE for each buffered value inside a single transaction and logs
     * how many rows each one removed. It opens and closes the database itself. On any failure the
     * whole set of deletes rolls back. The buffer is read here but never cleared.
     */
    private void removeDuplicateOverrides( String appId, String orgUnit  )
    {
        StringBuffer deleteClause = new StringBuffer(" DELETE  FROM ");
        deleteClause.append("ConfigValues");
        deleteClause.append(whereClause);
        deleteClause.append("ConfigID");
        deleteClause.append(equalsOperator);
        deleteClause.append("?");
        deleteClause.append(andClause);
        deleteClause.append("UserID");
        deleteClause.append(equalsOperator);
        deleteClause.append("?");
        deleteClause.append(andClause);
        deleteClause.append("AppID");
        deleteClause.append(equalsOperator);
        deleteClause.append("?");
        deleteClause.append(andClause);
        deleteClause.append("Environment");
        deleteClause.append(equalsOperator);
        deleteClause.append("?");
        deleteClause.append(andClause);
        deleteClause.append("OverrideUser");
        deleteClause.append(equalsOperator);
        deleteClause.append("?");
        deleteClause.append(andClause);
        deleteClause.append("OrgUnit");
        deleteClause.append(equalsOperator);
        deleteClause.append("?");
        try {
            openDatabase();
            SQLiteStatement deleteStmt = database.compileStatement(deleteClause.toString());
            int rowCount = 0;
            database.beginTransaction();
            // The same compiled statement is bound again for each entry. The bind calls follow
            // placeholder position, not the column names in the clause above.
            for (ConfigValueData configValue : configValues) {
                deleteStmt.bindString(1,configValue.getUserId() );
                deleteStmt.bindString(2,configValue.getAppId() );
                deleteStmt.bindString(3,configValue.getValue() );
                deleteStmt.bindString(4,configValue.getOrgUnit() );
                deleteStmt.bindString(5,configValue.getAppId() );
                deleteStmt.bindString(6,configValue.getConfigId() );
                rowCount = deleteStmt.executeUpdateDelete();
                if(rowCount > 0) {
                    logMessage("Removed " + rowCount + " duplicate for " + configValue.toString() , null);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            logMessage("Failed to removeDuplicateOverrides for App " + orgUnit + " For User " + appId, ex);
        } finally {
            database.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Returns true when no version is stored for appId. When the versions differ, it deletes the
     * app's non-override values before returning true. The stored version is read with getDouble.
     */
    public boolean needToParseConfigFile(String appId, double appVersion)
    {
        boolean needToParse = true;
        try
        {
            logMessage("Checking to see If we need to parse config file ", null);
            openDatabase();

            StringBuilder selectSql = new StringBuilder("SELECT Version");
            selectSql.append(fromClause);
            selectSql.append("ConfigValuesVersion");
            selectSql.append(whereClause);
            selectSql.append("AppID");
            selectSql.append(equalsOperator);
            selectSql.append("?");
            Cursor version = database.rawQuery(selectSql.toString(), new String[]{String.valueOf(appId)});
            // The early return still goes through the finally block, which closes the database.
            if (version.getCount() <= 0) {
                version.close();
                return needToParse;
            } else {
                version.moveToFirst();
                double storedVersion = version.getDouble(version.getColumnIndex("Version"));
                version.close();
                // The comparison uses exact double equality. A stored "2.5" read back as 2.5
                // matches 2.5, and any other number triggers the delete below.
                if (storedVersion == appVersion) {
                    needToParse = false;
                } else {
                    // Only the app's non-override value rows are deleted. The user overrides are
                    // kept.
                    deleteOldConfigValues(appId);
                }
            }
        }
        catch (Exception ex )
        {
            logMessage("Error in needToParseConfigFile ", ex);
        }
        finally
        {
            closeDatabase();
        }
        return needToParse;

    }

    /**
     * Sends every message to the session tracer with an "AppConfigDataSource:" prefix. The same
     * text also goes to fileOptions.logError, at level 1 with the exception when there is one and
     * at level 2 otherwise. A null message skips the prefix and is passed on as null.
     */
    private void logMessage(String logMessage, Exception error )
    {
        String messageText =logMessage;
    	if (messageText != null) {
            messageText = String.format("%s: %s", "AppConfigDataSource", messageText );  	
        }

		AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations , messageText );
        if ( error != null )
        {
            Services.fileOptions.logError(1, messageText, error);
            AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations , error.toString() );
            error.printStackTrace();
        } else {
            Services.fileOptions.logError(2, messageText,error);
        }
    }
}
