/*
 * Keeps the client's persisted settings, each held in a typed Setting object that knows its key,
 * its default and how to parse and print its value. The constructor builds every setting with its
 * default, lists them in the settings array and calls load. Load reads the config file under the
 * server base path, in either the older fixed line order or the keyed format, and rewrites old
 * files in keyed form. Setters go through a setting's parse or setValue and raise the shared
 * changed flag only when the value really differs. Values live in memory between calls, so a
 * change reaches the file only when save is called while that flag is set.
 */
package app.cache.list;

import app.comm.status.ConnectionMode;
import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;
import com.brinetia.mobileclient.appmain.applist.AppIconSize;
import com.brinetia.mobileclient.appmain.applist.AppListMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public final class ConfigStore {

	//
	// Class Members
	//
	private StringSetting hostIp;
	private IntSetting hostPort;
	private IntSetting hostHttpPort;
	private IntSetting commTimeOut;
	private IntSetting commTimeOutShort;
	private StringSetting commType;
	private StringSetting httpCommType;
	private StringSetting lastInstance;
	private StringSetting fkeyShow;
	private StringSetting deviceName;
	private StringSetting memFileOpt;
	private StringSetting repositoryPath;
	private StringSetting audioPath;
	private StringSetting localFilePath;
	private StringSetting platformId;
	private StringSetting platformDetail;
	private StringSetting platformCategory;
	private BoolSetting inMemStorage;
	private StringSetting localDbPath;
	private EnumSetting<AppListMode> appMenuDefaultLayout;
	private EnumSetting<AppIconSize> appMenuDefaultTextSize;
	private EnumSetting<AppListMode> appMenuLayout;
	private EnumSetting<AppIconSize> appMenuTextSize;
	private StringSetting appFontName;
	private IntSetting appFontHeight;
	private IntSetting screenRows;
	private IntSetting screenCols;
	
	private StringSetting promoLevel;
	private StringSetting environment;
	private EnumSetting<ConnectionMode> deviceLicenseMode;
	private StringSetting lastNotifTime;
	
	/**
	 * Raised by the setters and by the device-name and upgrade paths. Load clears it after reading
	 * so freshly loaded values are not written back, and save writes nothing while it is false.
	 */
	private boolean changed = false;
	/**
	 * Changed only through setInitialized; loading never touches it.
	 */
	private boolean initialized = false;

	private boolean enabled = true;

	private ClientSession context;
	
	/**
	 * Holds the same objects as the fields above, so its order is the order save writes entries
	 * and the order loadEntries searches keys. A setting left out of it would still work in memory
	 * but would never be saved or read back from a keyed file.
	 */
	private Setting[] settings;

	//
	// Constructors
	//
	public ConfigStore(ClientSession context) {
		memFileOpt = new StringSetting("MEM_FILE_OPT", "");
		// The third argument is the minimum: parsed text below it falls back to the default, while
		// setValue clamps to it instead.
		commTimeOut = new IntSetting("COMM_TIME_OUT", 30, 1);
		commTimeOutShort = new IntSetting("COMM_TIME_OUT_SHORT", 5, 1);
		appFontName = new StringSetting("APP_FONT_NAME", "Default");
		appFontHeight = new IntSetting("APP_FONT_HEIGHT", 16, 1);
		screenRows = new IntSetting("SCREEN_ROWS", 16, 1);
		screenCols = new IntSetting("SCREEN_COLS", 30, 1);
		hostIp = new StringSetting("HOST_IP", "0.0.0.0");
		hostPort = new IntSetting("HOST_PORT", 4003, 1);
		hostHttpPort = new IntSetting("HOST_HTTP_PORT", 9003, 1);
		deviceName = new StringSetting("DEVICE_NAME", "");
		lastInstance = new StringSetting("LAST_INSTANCE", "");
		commType = new StringSetting("COMM_TYPE", "TCPIP");
		httpCommType = new StringSetting("HTTP_COMM_TYPE", "HTTP");

		fkeyShow = new StringSetting("FKEY_SHOW", "ND");
		repositoryPath = new StringSetting("REPOSITORY_PATH", "");
		audioPath = new StringSetting("AUDIO_PATH", "");
		localFilePath = new StringSetting("LOCALFILE_PATH", "");
		platformId = new StringSetting("PLATFORM_ID", "");
		platformDetail = new StringSetting("PLATFORM_DETAIL", "");
		platformCategory = new StringSetting("PLATFORM_CATEGORY", "");
		inMemStorage = new BoolSetting("IN_MEM_STORAGE", true);
		localDbPath = new StringSetting("LOCALDB_PATH", "");
		
		appMenuDefaultLayout = new EnumSetting<AppListMode>("APPMENU_DEFAULTLAYOUT", AppListMode.List);
		appMenuDefaultTextSize = new EnumSetting<AppIconSize>("APPMENU_DEFAULTTEXTSIZE", AppIconSize.Medium);
		appMenuLayout = new EnumSetting<AppListMode>("APPMENU_LAYOUT", AppListMode.Default);
		appMenuTextSize = new EnumSetting<AppIconSize>("APPMENU_TEXTSIZE", AppIconSize.Default);

		promoLevel = new StringSetting("PROMO_LEVEL", "");
		environment = new StringSetting("ENVIRONMENT", "");
		deviceLicenseMode = new EnumSetting<ConnectionMode>("DEVICE_LICENSE_MODE", ConnectionMode.None);
		lastNotifTime = new StringSetting("LAST_NOTIF_TIME", "");
		
		this.context = context;

		settings = new Setting[] {
				hostIp,
				hostPort,
				hostHttpPort,
				commTimeOut,
				commType,
				httpCommType,
				lastInstance,
				deviceName,
				appFontName,
				appFontHeight,
				screenRows,
				screenCols,
				fkeyShow,
				memFileOpt,
				repositoryPath,
				audioPath,
				localFilePath,
				platformId,
				platformDetail,
				platformCategory,
				inMemStorage,
				localDbPath,
				appMenuDefaultLayout,
				appMenuDefaultTextSize,
				appMenuLayout,
				appMenuTextSize,
				promoLevel,
				environment,
				deviceLicenseMode,
				lastNotifTime,
				commTimeOutShort,
		};
		
		// Load runs only after every setting exists and the array is filled, because both file
		// formats write straight into these objects.
		load();
		// A blank name, whether missing from the file or all spaces, is replaced by a generated
		// one. Changed is raised so the next save keeps it, but nothing is written here.
		if (deviceName.getValue().trim().length() == 0) {
			deviceName.parse(Services.fileOptions.createDeviceName());
			changed = true;
		}

	}

	private File getConfigFile() {
		// The file name is appended directly to the base URL string, so that string must end with
		// a path separator for the file to land inside the directory.
		return new File(Services.serverUrl.getBaseUrl() + "TCconfig.txt");
	}
	
	// Reads the old line-by-line config format.
	private void loadLinewise(String line, BufferedReader br) throws IOException {

		// Old files carry one value per line in a fixed order with no keys, so each readLine must
		// stay in step with that layout. Reading past the end yields null, which every setting's
		// parse turns into its default.
		hostIp.parse(line);
		hostPort.parse(br.readLine());
		hostHttpPort.parse(br.readLine());
		commTimeOut.parse(br.readLine());
		
		String lineVal = br.readLine();
		commType.parse(lineVal);

		lineVal = br.readLine();
		deviceName.parse(lineVal);

		// Both lines are discarded; dropping either read would shift every later value by one
		// line.
		br.readLine(); // Unused entry
		br.readLine();

		lineVal = br.readLine();
		fkeyShow.parse(lineVal);
		
		br.readLine(); // Unused entry

		lineVal = br.readLine();
		appFontName.parse(lineVal);

		lineVal = br.readLine();
		appFontHeight.parse(lineVal);
		
		lineVal = br.readLine();
		screenRows.parse(lineVal);

		lineVal = br.readLine();
		screenCols.parse(lineVal);

		lineVal = br.readLine();
		memFileOpt.parse(lineVal);

		lineVal = br.readLine();
		repositoryPath.parse(lineVal);
		// The repository list text is kept raw and handed to RepositoryList only after the whole
		// file has been read.
		String sRL = br.readLine();

		lineVal = br.readLine();
		audioPath.parse(lineVal);

		br.readLine(); // Unused entry
		br.readLine(); // Unused entry

		lineVal = br.readLine(); // This is the size of the local database info.
		// A missing or non-numeric count leaves size at 0, so no local database lines are
		// consumed. For example, a count of 2 makes the next two lines the entries of lN, and the
		// local file path is then read from the third line.
		int size = 0;
		try {
			size = Integer.parseInt(lineVal);
		} catch (Exception ex) {

		}

		// A negative count makes this allocation throw, which the catch in load traces.
		String[] lN = new String[size];
		for (int i = 0; i < size; i++) {
			lN[i] = br.readLine();
		}

		lineVal = br.readLine();
		localFilePath.parse(lineVal);

		lineVal = br.readLine();
		platformId.parse(lineVal);

		lineVal = br.readLine();
		inMemStorage.parse(lineVal);

		lineVal = br.readLine();
		localDbPath.parse(lineVal);

		lineVal = br.readLine(); // Unused entry
		
		// In shorter files these reads return null and the settings keep their defaults.
		// COMM_TIME_OUT_SHORT has no line in this format, so this method leaves it at its default.
		httpCommType.parse(br.readLine());
		appMenuDefaultLayout.parse(br.readLine());
		appMenuDefaultTextSize.parse(br.readLine());
		appMenuLayout.parse(br.readLine());
		appMenuTextSize.parse(br.readLine());
		
		promoLevel.parse(br.readLine());
		environment.parse(br.readLine());
		deviceLicenseMode.parse(br.readLine());
		lastInstance.parse(br.readLine());

		// The session is given new repository and local database objects built from the raw lines
		// collected above.
		context.setRepositoryList(new RepositoryList(sRL, context)); // repositories

		context.localDbInfo = new LocalDbInfo(lN, context);

	}

	private void loadEntries(String line, BufferedReader br) throws IOException {
		// All remaining lines are buffered first, including the one load already read to detect
		// the format.
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(line);
		while ((line = br.readLine()) != null) {
			lines.add(line);
		}
		
		String[] pair = new String[2];
		for (String l : lines) {
			// Only lines that split into exactly two parts around char 31 are applied; any other
			// count of parts is skipped. Each pair goes to the first setting whose key matches
			// exactly, and unknown keys are ignored. A key that appears on several lines ends up
			// with the value from its last line.
			if (StringUtils.splitIntoArray(l, (char)31, pair) == 2) {
				for (int i = 0; i < settings.length; i++) {
					if (settings[i].applyPair(pair)) {
						break;
					}
				}
			}
		}

	}
	
	private void load() {
		File file = getConfigFile();
		// With no file nothing is read, the client timeout is not pushed, and all settings keep
		// their constructor defaults.
		if (file.exists()) {
			boolean needUpgrade = false;
			BufferedReader br = null;

			try {
				br = new BufferedReader(new FileReader(file));
				String line = br.readLine();

				if (line != null) {
					
					// The first line decides the format. A keyed file starts with KEY, separator,
					// value, so a missing separator (-1) or one at position 0 marks the old
					// line-based layout.
					int pos = line.indexOf((char)31);
					
					// If we don't have an entry separator then assume the old format
					if (pos <= 0) {
						loadLinewise(line, br);
						needUpgrade = true;
					} else {
						loadEntries(line, br);
					}
				}

				// Parsing changes values, but the loaded values match the file, so the flag is
				// cleared here; the upgrade path sets it again below.
				changed = false;
				
				// The loaded timeout reaches the shared client only on a successful read; an
				// exception skips this line.
				Services.client.setTimeoutSeconds(commTimeOut.value);
			} catch (Exception ex) {
				context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading Config cached data.  %s", ex.toString());
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Runs even when reading failed, so an empty platform id is reset to its default
				// before use.
				if (platformId.value.length() == 0) {
					platformId.parse(platformId.defaultValue);
				}
				
				// needUpgrade is set only after loadLinewise finishes, so a partly read old file
				// is not rewritten. A fully read one is saved at once in keyed form.
				if (needUpgrade) {
					changed = true;
					save();
				}
			}
		}
	}

    /**
     * Returns whether the app is enabled or disabled
     */
    public boolean getEnabled() {
    	return enabled;
    }

	/**
	 * Returns whether data is stored in memory
	 */
	public boolean getInMemStorage() {
		return inMemStorage.value;
	}
	
	public boolean usesHttps() {
		// Exact, case-sensitive match against the text setHttpCommType stores; any other value
		// counts as plain HTTP.
		return httpCommType.value.equals("HTTPS");
	}
	
	public void save() {
		// Nothing is written unless some setting actually changed, so a call with no pending
		// change does no file work.
		if (changed) {
			File file = getConfigFile();

			File parent = file.getParentFile();
			// The config directory may not exist yet; mkdirs creates the whole chain.
			if (!parent.exists()) {
				parent.mkdirs();
			}

			BufferedWriter bw = null;

			try {
				// The file is truncated and rebuilt only from the settings array, so any key not
				// in the array is gone after a save.
				bw = new BufferedWriter(new FileWriter(file, false));
				for (int i = 0; i < settings.length; i++) {
					//Each entry is separated by a newline
					if (i > 0) {
						bw.newLine();
					}
					settings[i].writeTo(bw);
				}
			} catch (Exception ex) {
				context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing Config cached data.  %s", ex.toString());
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Sets the comm type to TCPIP or NONE.
	 */
	public void setCommType(boolean value) {
		// Passing false stores NONE; usesTcpIp then reports false, because only the exact text
		// TCPIP matches.
		String commType = (value ? "TCPIP" : "NONE");
		// The parse call sits before the || so the new value is always applied. With changed
		// first, the expression would short-circuit and skip the update once the flag was already
		// set. Every setter below follows this pattern.
		changed = this.commType.parse(commType) || changed;
	}

	/**
	 * Sets the TimeOut to use for the comm session.
	 */
	public void setCommTimeOut(int value) {
		// Goes through setValue, which clamps to the minimum of 1 instead of falling back to the
		// default. So setCommTimeOut(0) stores 1, whereas setCommTimeOut("0") stores 30.
		changed = commTimeOut.setValue(value) || changed;
	}

	/**
	 * Sets the short TimeOut to use for the comm session.
	 */
	public void setCommTimeOutShort(int value) {
		changed = commTimeOutShort.setValue(value) || changed;
	}

	/**
	 * Sets the Host listening port for the HTTP UA.
	 */
	public void setHostHttpPort(int value) {
		changed = hostHttpPort.setValue(value) || changed;
	}
	
	/**
	 * Sets the Host listening port for the TCP UA.
	 */
	public void setHostPort(int value) {
		changed = hostPort.setValue(value) || changed;
	}

	/**
	 * Gets the short TimeOut to use for the comm session.
	 */
	public int getCommTimeOutShort() {
		return commTimeOutShort.value;
	}

	/**
	 * Sets the number of rows of the user interface.
	 */
	public void setScreenRows(int value) {
		changed = screenRows.setValue(value) || changed;
	}
	
	/**
	 * Sets the device name.
	 * 
	 * @param value
	 *            the new value for the device name associated with this client.
	 */
	public void setDeviceName(String value) {
		changed = deviceName.parse(value) || changed;
	}

	public String getDeviceName() {
		return deviceName.value;
	}

	public void setHostIp(String value) {
		changed = hostIp.parse(value) || changed;
	}
	
	public void setHostHttpPort(String value) {
		changed = this.hostHttpPort.parse(value) || changed;
	}
	
	/**
	 * Gets the host address to use for the TCP comm session config.
	 */
	public String getHostIp() {
		return hostIp.value;
	}

	/**
	 * Gets the Host listening port for the HTTP UA.
	 */
	public int getHostHttpPort() {
		return hostHttpPort.value;
	}
	
	/**
	 * Gets the Host listening port for the TCP UA.
	 */
	public int getHostPort() {
		return hostPort.value;
	}

	public String getLastInstance() {
		return lastInstance.value;
	}

	/**
	 * Sets the local file path base.
	 */
	public void setLocalFilePath(String value) {
		changed = localFilePath.parse(value) || changed;
	}

	/**
	 * Sets the detail and the category of the platform chosen at log-on.
	 */
	public void setPlatformDetail(String value) {
		changed = platformDetail.parse(value) || changed;
	}

	public void setPlatformCategory(String value) {
		changed = platformCategory.parse(value) || changed;
	}

	/**
	 * Sets the Platform Identifier in use for this application instance.
	 */
	public void setPlatformId(String inValue) {
		// Null and empty input both fall back to the default, matching the check load makes after
		// reading.
		if (inValue == null || inValue.length() == 0) {
			inValue = platformId.defaultValue;
		}

		changed = platformId.parse(inValue) || changed;
	}

	/**
	 * Gets the local file path base.
	 */
	public String getLocalFilePath() {
		return localFilePath.value;
	}

	/**
	 * Sets the repository path.
	 * 
	 * @param inValue
	 *            the repository path.
	 */
	public void setRepositoryPath(String inValue) {
		changed = repositoryPath.parse(inValue) || changed;
	}

	/**
	 * Gets the Platform Identifier in use for this application instance.
	 */
	public String getPlatformId() {
		return platformId.value;
	}

	public String getPromoLevel() {
		return promoLevel.value;
	}

	/**
	 * Gets the repository path.
	 * 
	 * @return the repository path.
	 */
	public String getRepositoryPath() {
		return repositoryPath.value;
	}

	/**
	 * Gets the number of columns of the user interface.
	 */
	public int getScreenCols() {
		return screenCols.value;
	}

	/**
	 * Gets the number of rows of the user interface.
	 */
	public int getScreenRows() {
		return screenRows.value;
	}

	public boolean usesTcpIp() {
		return commType.value.equals("TCPIP");
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setDeviceLicenseMode(ConnectionMode value) {
		changed = deviceLicenseMode.setValue(value) || changed;
	}

	/**
	 * @return Returns the app menu text size.
	 */
	public AppIconSize getAppMenuTextSize() {
		return appMenuTextSize.value;
	}

	public void setAppFontName(String value) {
		changed = appFontName.parse(value) || changed;
	}
	
	public void setCommTimeOut(String value) {
		changed = commTimeOut.parse(value) || changed;
	}

	public void setHttpCommType(boolean value) {
		String commType = (value ? "HTTPS" : "HTTP");
		changed = this.httpCommType.parse(commType) || changed;	
	}

	public void setScreenCols(int value) {
		changed = screenCols.setValue(value) || changed;
	}

	public AppListMode getAppMenuDefaultLayout() {
		// Default is reported as List here; any other stored mode is returned as is.
		return appMenuDefaultLayout.value == AppListMode.Default ? AppListMode.List : appMenuDefaultLayout.value;
	}
	
	public ConnectionMode getDeviceLicenseMode() {
		return deviceLicenseMode.value;
	}
	
	public void setEnvironment(String value) {
		changed = environment.parse(value) || changed;
	}

	public String getEnvironment() {
		return environment.value;
	}

	public String getFkeyShow() {
		return fkeyShow.value;
	}

	public void setHostPort(String value) {
		changed = hostPort.parse(value) || changed;
	}

	public void setLastInstance(String value) {
		// The previous value is captured before parse replaces it.
		String lastInstance = this.lastInstance.value;
		if (this.lastInstance.parse(value)) {
			changed = true;
			// File storage is reset only when switching away from a non-empty instance. Setting a
			// value for the first time, after an empty one, keeps the stored state.
			if (lastInstance != null && lastInstance.length() > 0) {
				FileStorage.resetState(false);
			}
		}
	}
	
	public void setLastNotifTime(String value) {
		changed = this.lastNotifTime.parse(value) || changed;
	}
	
	public void setLocalDbPath(String value) {
		changed = localDbPath.parse(value) || changed;
	}

	public String getLastNotifTime() {
		return lastNotifTime.value;
	}

	public void setPromoLevel(String value) {
		changed = this.promoLevel.parse(value) || changed;
	}

	public String getMemFileOpt() {
		return memFileOpt.value;
	}

	public void setAppFontHeight(int i) {
		changed = appFontHeight.setValue(i) || changed;
	}

	public void setAppMenuTextSize(String value) {
		changed = this.appMenuTextSize.parse(value) || changed;
	}

	public int getAppFontHeight() {
		return appFontHeight.value;
	}

	/**
	 * Sets whether data is stored in memory
	 * @param value
	 */
	public void setInMemStorage(boolean value) {
		changed = inMemStorage.setValue(value) || changed;
	}

	/**
	 * @return the commTimeOut
	 */
	public int getCommTimeOut() {
		return commTimeOut.value;
	}

	public void setAppMenuDefaultLayout(String value) {
		changed = this.appMenuDefaultLayout.parse(value) || changed;
	}

	public AppListMode getValue() {
		// Returns the stored APPMENU_LAYOUT value unmapped, unlike getAppMenuDefaultLayout, which
		// turns Default into List.
		return appMenuLayout.value;
	}

	public void setInitialized(boolean b) {
		initialized = b;
	}

	public String getAppFontName() {
		return appFontName.value;
	}

	public void setCommTimeOutShort(String value) {
		changed = commTimeOutShort.parse(value) || changed;
	}

	public void setAppMenuDefaultTextSize(String value) {
		changed = this.appMenuDefaultTextSize.parse(value) || changed;
	}

	/**
	 * @return the localDb related paths
	 */
	public String getLocalDbPath() {
		return localDbPath.value;
	}
	
	public void parse(String value) {	
		// Sets APPMENU_LAYOUT from text; text matching no constant sets it to its default,
		// Default.
		changed = appMenuLayout.parse(value) || changed;
	}

	public void setEnabled(boolean b) {
    	enabled = b;
    }
	
	private abstract class Setting {
		/**
		 * The key written before the separator and matched case-sensitively by applyPair.
		 */
		private String key;
		
		void writeTo(BufferedWriter bw) throws IOException {
			// Values must not contain a newline or char 31, since loadEntries splits on both.
			bw.write(key);
			bw.write((char)31);
			bw.write(getValue());
		}
		
		boolean applyPair(String[] pair) {
			// Returns true on a key match even when the value did not change, which is what stops
			// the search loop in loadEntries; the parse result itself is dropped.
			if (key.equals(pair[0])) {
				parse(pair[1]);
				return true;
			}
			return false;
		}
		
		Setting(String key) {
			this.key = key;
		}

		/**
		 * Implementations return whether the stored value changed, falling back to their default
		 * on null or unusable text.
		 */
		abstract boolean parse(String value);
		
		abstract String getValue();
		
	}
	
	private class IntSetting extends Setting {
		private int defaultValue;
		private int value;
		
		private int minValue;
		
		IntSetting(String key, int defaultValue, int minValue) {
			super(key);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
			
			this.minValue = minValue;
		}

		@Override
		boolean parse(String value) {
			int oldValue = this.value;
			// The value is reset to the default first, so every path that does not yield a valid
			// number ends on the default. For COMM_TIME_OUT, "abc" and "0" both give 30, while
			// "45" gives 45.
			this.value = this.defaultValue;
			
			if (value != null) {
				try {
					this.value = Integer.parseInt(value);
					if (this.value < minValue) {
						this.value = this.defaultValue;
					}
				} catch (Exception ex) {
					this.value = this.defaultValue;
				}
			}
			
			// Change is judged against the value before the call, so parsing the same text again
			// returns false.
			return oldValue != this.value;
		}
		
		boolean setValue(int value) {
			int oldValue = this.value;
			// Unlike parse, an out-of-range number is raised to the minimum, not replaced by the
			// default.
			this.value = value < this.minValue ? this.minValue : value;
			return oldValue != this.value;
		}

		@Override
		String getValue() {
			return Integer.toString(value);
		}
	}
	
	private class StringSetting extends Setting { 
		private String defaultValue;
		private String value;
		
		StringSetting(String key, String defaultValue) {
			super(key);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}
		
		@Override
		boolean parse(String value) {
			String oldValue = this.value;
			// Null falls back to the default, while an empty string is kept as given.
			this.value = value == null ? this.defaultValue : value;
			
			// Compared by content, not by reference.
			return !oldValue.equals(this.value);
		}
		
		@Override
		String getValue() {
			return value;
		}
		
	}
	
	private class BoolSetting extends Setting  {
		private boolean defaultValue;
		private boolean value;
		
		BoolSetting(String key, boolean defaultValue) {
			super(key);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}
		
		@Override
		boolean parse(String value) {
			boolean oldValue = this.value;
			this.value = this.defaultValue;
			
			// Accepts Y or N in any case, otherwise any integer, where 0 means false and every
			// other number means true. For example, "1" or "-3" give true, and "yes" falls back to
			// the default.
			if (value != null) {
				if ("Y".equalsIgnoreCase(value)) {
					this.value = true;
				} else if ("N".equalsIgnoreCase(value)) {
					this.value = false;
				} else {
					try {
						this.value = Integer.parseInt(value) == 0 ? false : true;
					} catch (Exception ex) {
						this.value = this.defaultValue;
					}
				}
			}
			
			return oldValue == this.value ? false : true;
		}
		
		boolean setValue(boolean value) {
			if (value != this.value) {
				this.value = value;
				return true;
			} else {
				return false;
			}
		}

		@Override
		String getValue() {
			// Always written as Y or N, which parse checks first.
			return value ? "Y" : "N";

		}
	}
	
	private class EnumSetting<T extends Enum<T>> extends Setting {
		private T defaultValue;
		private T value;
		
		private Class<T> enumClass;

		public EnumSetting(String key, T defaultValue) {
			super(key);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
			
			// The enum class is taken from the default constant, so parse can list all constants
			// without a class argument.
			this.enumClass = (Class<T>) this.defaultValue.getClass();
		}

		@Override
		boolean parse(String value) {
			T oldValue = this.value;
			this.value = this.defaultValue;
			
			if (value != null) {
				// Matching compares toString without regard to case, the same text getValue
				// writes, so "list" and "LIST" both find List. When nothing matches, the default
				// set above remains.
				for (T t : enumClass.getEnumConstants()) {
					if (t.toString().equalsIgnoreCase(value)) {
						this.value = t;
						break;
					}
				}
			}
			
			// Enum constants are single instances, so reference comparison is enough to detect a
			// change.
			return oldValue != this.value ? true : false;
		}
		
		boolean setValue(T value) {
			if (this.value != value) {
				this.value = value;
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		String getValue() {
			return value.toString();
		}
	}
	
}
